/*
 * Wraps fastjson to convert between JSON text or byte streams and typed objects. Parse failures
 * are logged and returned as null rather than thrown, so callers must check for null.
 */
package com.galvanix.proxy;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import me.torrenor.mobilecg.util.Utils;

public class JsonProxy {

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            Utils.debugFormat("JsonConvertError %s %s", json, e.getMessage());
            Utils.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks, decodes it as UTF-8 and delegates to the
     * string overload. The loop ends when read returns 0 or -1. The stream is not closed here, so
     * the caller keeps ownership of it.
     */
    public static <T> T fromJson(InputStream is, Class<T> clazz) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n = is.read(buf);
            while (n > 0) {
                bos.write(buf, 0, n);
                n = is.read(buf);
            }
            String jsonString = new String(bos.toByteArray(), "UTF-8");
            return fromJson(jsonString, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bos.reset();
        }
        return null;
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
