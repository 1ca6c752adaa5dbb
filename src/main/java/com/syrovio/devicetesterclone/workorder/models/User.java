/*
 * User record filled by Gson: the id comes from the JSON key user_id and the role from role.
 */
package com.syrovio.devicetesterclone.workorder.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("user_id")
    private int id;

    private String role;

    public int getId() {
        return id;
    }

    public String getRole() {
        return role;
    }
}
