/*
 * Retrofit asks this factory for one converter per declared type. Responses are read whole into a
 * string and parsed by fastjson, and requests are serialised to a JSON string.
 */
package me.torrenor.mobilecg.net.client.converters;

import com.alibaba.fastjson.JSON;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converters over fastjson: response bodies are parsed into the declared type (a plain
 * class through FastJsonResponseBodyConverter, a generic one such as CommonResult<BeautySetup>
 * with its type arguments), request bodies are written as JSON.
 */
public class FastJsonConverterFactory extends Converter.Factory {

    /**
     * The charset parameter makes RequestBody.create encode the JSON text as UTF-8.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=UTF-8");

    public static FastJsonConverterFactory creat() {
        return new FastJsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type instanceof Class) {
            return new FastJsonResponseBodyConverter<>((Class<?>) type);
        }
        // Generic types such as parameterised classes go to fastjson whole, so their type
        // arguments drive the parsing; the body is closed even when parsing throws.
        return value -> {
            try {
                return JSON.parseObject(value.string(), type);
            } finally {
                value.close();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Retrofit's built-in converters are asked first, so RequestBody parameters such as
        // multipart parts never reach this converter.
        return value -> RequestBody.create(MEDIA_TYPE_JSON, JSON.toJSONString(value));
    }
}
