/*
 * Turns a Retrofit response body into the requested type: the raw text for String, null for Void,
 * and otherwise the result of JsonProxy.fromJson on that text.
 */
package me.torrenor.mobilecg.net.client.converters;

import com.galvanix.proxy.JsonProxy;

import java.io.IOException;

import me.torrenor.mobilecg.util.Utils;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class FastJsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {


    private Class<T> targetClass;

    public FastJsonResponseBodyConverter(Class<T> clazz) {
        this.targetClass = clazz;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // string() reads the whole body at once, so it is read a single time and reused below.
        String json = value.string();
        if (Utils.BUILD_CONFIG_DEBUG_MODE) {
            Utils.debugFormat("FastJsonResponseBodyConverter convert: %s class: %s", json, targetClass);
        }

        if (targetClass == String.class) {
            return (T) json;
        }

        if (targetClass == Void.class) {
            return null;
        }

        return JsonProxy.fromJson(json, targetClass);
    }
}
