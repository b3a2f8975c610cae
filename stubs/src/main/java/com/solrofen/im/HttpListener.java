// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// answer of a plain HTTP request. The SDK never makes one through the library (its HTTP calls
// go through its own client), so nothing is reported here.
package com.solrofen.im;

public interface HttpListener {
}
