/*
 * Adds the app's standard headers to every outgoing request, taking session id and client version
 * from NetHandler and phone code and app id from ConfigHandler, then passes the rebuilt request
 * down the chain.
 */
package me.torrenor.mobilecg.net.client.interceptors;

import android.content.Context;

import java.io.IOException;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.util.Utils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CGHttpHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        Context cxt =  MainApp.getInstance();
        NetHandler netHandler = NetHandler.getInstance_(cxt);
        ConfigHandler config = ConfigHandler.getInstance_(cxt);

        // header() replaces any same-named header, so a Region-Code passed through a Retrofit
        // @Header parameter is overwritten by config.getPhoneCode(); OkHttp rejects null header
        // values, so each getter must return non-null.
        Request request = original.newBuilder()
                .header("User-Agent", Utils.getCustomUA())
                .header("Accept", "application/json")
                .header("client-session", netHandler.getSessionId())
                .header("client-version", netHandler.getClientVersion())
                .header("api-version", "2.0.0")
                .header("Connection", "Keep-Alive")
                .header("Region-Code", config.getPhoneCode())
                .header("app-id", config.getAppId())
                .build();

        return chain.proceed(request);
    }
}
