// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// media adaptation details (MediaListener.mediaAdaptiveInfo). Media-only; this stand-in has no
// media engine, so it never reports one.
package com.solrofen.im;

public class AdaptiveInfo {
}
