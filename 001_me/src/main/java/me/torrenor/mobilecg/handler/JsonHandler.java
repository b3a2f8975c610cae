/*
 * Wraps JsonProxy behind IJsonHandler as a lazily created singleton, turning parse failures into a
 * null result.
 */
package me.torrenor.mobilecg.handler;

import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.handler.interfaces.IJsonHandler;
import me.torrenor.mobilecg.util.Utils;

public class JsonHandler implements IJsonHandler
{

    private static JsonHandler instance_;
    public static JsonHandler getInstance() {
        if (instance_ == null) {
            return newInstance();
        }
        else
            return instance_;
    }
    public static synchronized JsonHandler newInstance() {
        if (instance_ == null) {
            instance_ = new JsonHandler();
        }
        return instance_;
    }

    @Override
    public <T>T fromJson(String json, Class<T> classOfT)
    {
        // Any parsing exception is logged with the offending input and turned into null. Callers
        // must null-check, because they cannot tell bad input from a null result.
        try
        {
            return JsonProxy.fromJson(json, classOfT);
        }
        catch (Exception e)
        {
            Utils.debug("JsonHandler error:"+json);
            return null;
        }
     }

    @Override
    public String toJson(Object object)
    {
        // Unlike fromJson, serialisation errors are not caught here and reach the caller.
        return JsonProxy.toJson(object);
    }
}
