/*
 * Retrofit builds the implementation of this one GET request, and get() returns a Call that the
 * caller runs with execute or enqueue.
 */
package me.torrenor.mobilecg.net.client;

import me.torrenor.mobilecg.net.protocol.CountryCodeResult;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CGCountryCodeClient {

    /**
     * The country code the server sees the client in.
     *
     * @return response
     */
    @GET("/api/user/countrycode")
    Call<CountryCodeResult> get();
}
