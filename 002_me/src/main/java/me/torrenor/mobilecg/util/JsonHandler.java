/*
 * Single shared wrapper over JsonProxy: fromJson logs the input and returns null on any parse
 * exception, while toJson lets exceptions reach the caller.
 */
package me.torrenor.mobilecg.util;

import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.handler.interfaces.IJsonHandler;

public class JsonHandler implements IJsonHandler {
    
    private static JsonHandler instance_ = null;

    public static JsonHandler getInstance() {
        if (instance_ == null)
            return newInstance();
        else
            return instance_;
    }

    public static synchronized JsonHandler newInstance() {
        if (instance_ == null) {
            instance_ = new JsonHandler();
        }
        return instance_;
    }

    /**
     * A null result can mean either a failed parse or input that parsed to null.
     */
    public <T> T fromJson(String json, Class<T> cls) {
        try {
            return JsonProxy.fromJson(json, cls);
        } catch (Exception e) {
            Utils.debug("JsonHandler error:" + json);
            return null;
        }
    }

    public String toJson(Object obj) {
        return JsonProxy.toJson(obj);
    }
}
