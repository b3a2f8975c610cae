/*
 * OkHttp interceptor that rebuilds each outgoing request with a fixed set of headers and passes
 * the copy down the chain. The session, client version and region values come from the NetHandler
 * singleton and the app id from ConfigHandler. Both are fetched with the application context on
 * every call, so a changed value applies from the next request on.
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
        Request originalRequest = chain.request();

        Context context = MainApp.getInstance();
        NetHandler netHandler = NetHandler.getInstance_(context);
        ConfigHandler configHandler = ConfigHandler.getInstance_(context);
        // header() replaces any value already set under the same name, so these values override
        // headers the caller added instead of adding duplicates.
        Request requestWithUserAgent = originalRequest.newBuilder()
                .header("User-Agent", Utils.getCustomUA())
                .header("Accept", "application/json")
                .header("client-session", netHandler.getSessionId())
                .header("client-version", netHandler.getClientVersion())
                .header("api-version", "2.0.0")
                .header("Connection","Keep-Alive")
                .header("Region-Code", netHandler.getCountryCode())
                .header("app-id", configHandler.getAppId())
                .build();

        return chain.proceed(requestWithUserAgent);
    }
}
