package me.torrenor.mobilecg.constant;

/**
 * Uri scheme prefixes of image and file paths; toString gives the prefix, e.g. "file://".
 * Resource uris are RES + "/" + id ("res:///123"), as Fresco reads them.
 */
public enum Scheme {
    FILE("file://"),
    ASSET("asset://"),
    RES("res://"),
    HTTP("http://"),
    HTTPS("https://");

    private final String prefix;

    Scheme(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        return prefix;
    }
}
