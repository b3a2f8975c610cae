package me.torrenor.mobilecg.handler.interfaces;

public interface IJsonHandler {
    <T> T fromJson(String json, Class<T> classOfT);

    String toJson(Object object);
}
