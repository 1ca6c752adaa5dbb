/*
 * Retrofit endpoints for the user's profile, work orders and clients. Each call takes the full
 * Authorization header value as its first argument, and callers build that value themselves.
 */
package com.syrovio.devicetesterclone.workorder.api;

import com.syrovio.devicetesterclone.workorder.models.Client;
import com.syrovio.devicetesterclone.workorder.models.User;
import com.syrovio.devicetesterclone.workorder.models.WorkOrder;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface UserAPI {
    @GET("user")
    Call<User> getUser(@Header("Authorization") String token);

    @GET("orders")
    Call<List<WorkOrder>> getWorkOrders(@Header("Authorization") String token);

    /**
     * Posts the given order as the JSON body and parses the response body as the created order.
     */
    @POST("orders")
    Call<WorkOrder> createWorkOrder(@Header("Authorization") String token,@Body WorkOrder workOrder);

    @GET("clients")
    Call<List<Client>> getClients(@Header("Authorization") String token);

}
