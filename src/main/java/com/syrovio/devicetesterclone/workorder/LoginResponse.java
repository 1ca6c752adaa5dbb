/*
 * Plain holder for a token string, exposed only through getToken.
 */
package com.syrovio.devicetesterclone.workorder;

public class LoginResponse {
    private String token;

    public LoginResponse() {

    }

    public String getToken() {
        return token;
    }
}
