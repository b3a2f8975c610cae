// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// progress of a download. The SDK never downloads through the library, so nothing is reported.
package com.solrofen.im;

public interface HttpDownloadListener {
}
