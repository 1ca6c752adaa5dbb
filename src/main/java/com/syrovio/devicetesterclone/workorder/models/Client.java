/*
 * Client record filled by Gson: the id comes from the JSON key client_id and the name from name.
 */
package com.syrovio.devicetesterclone.workorder.models;

import com.google.gson.annotations.SerializedName;

public class Client {
    @SerializedName("client_id")
    private int id;

    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
