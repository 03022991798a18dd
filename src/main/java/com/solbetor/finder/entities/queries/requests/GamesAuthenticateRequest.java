/*
 * A login request for the games service with a login name, two password fields and an integer
 * login type, all write-only.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

public class GamesAuthenticateRequest extends GamesRequest {

    private String loginName;
    private String loginPassword;
    /**
     * A second password value sent alongside the first; both are stored exactly as passed, with no
     * hashing here.
     */
    private String loginPassword2;
    private int loginType;

    public GamesAuthenticateRequest(Context context) {
        super(context);
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public void setLoginPassword2(String loginPassword2) {
        this.loginPassword2 = loginPassword2;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
