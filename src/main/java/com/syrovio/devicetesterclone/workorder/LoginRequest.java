/*
 * Pairs a username with a password; both are set once in the constructor and have no getters.
 */
package com.syrovio.devicetesterclone.workorder;

public class LoginRequest {
    private String username;
    private String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
