// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// a group in a contact list answer (UserListener.contactsGetSuccess). Contact lists come from the
// SDK's own HTTP API here, so this stand-in never builds one.
package com.solrofen.im;

import java.io.Serializable;

public class GroupInfo implements Serializable {
}
