/*
 * Retrofit endpoints for logging in with a request body and for checking whether an Authorization
 * header value is still accepted.
 */
package com.syrovio.devicetesterclone.workorder.api;

import com.syrovio.devicetesterclone.workorder.LoginRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthAPI {
    @POST("login")
    Call<ResponseBody> login(@Body LoginRequest request);

    @GET("valid")
    Call<ResponseBody> check(@Header("Authorization") String authHeader);
}
