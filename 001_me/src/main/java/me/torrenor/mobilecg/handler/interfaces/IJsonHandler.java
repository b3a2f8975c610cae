/*
 * Pairs a typed parse, which returns an instance of the given class, with toJson for the reverse.
 */
package me.torrenor.mobilecg.handler.interfaces;

/**
 * JSON to object and back; implemented by handler.JsonHandler and util.JsonHandler.
 */
public interface IJsonHandler {
    <T> T fromJson(String json, Class<T> classOfT);

    String toJson(Object object);
}
