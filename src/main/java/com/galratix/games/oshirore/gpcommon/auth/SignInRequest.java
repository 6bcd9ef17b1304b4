/*
 * Body of the sign-in call. JSONIC writes it with the keys app_version, user_name, password and
 * item_num, and SignInTask sends that JSON as a string inside an OshiroRequest. The
 * package-private constructor limits creation to the auth package: AuthManager passes the caller's
 * item number and SignUpTask passes 0.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

public class SignInRequest implements Serializable {
    private static final long serialVersionUID = -1309114970839109360L;

    private int appVersion;
    private String userName;
    private String password;
    private int itemNum;

    SignInRequest() {}

    @JSONHint(name = "app_version")
    public int getAppVersion() {
        return appVersion;
    }

    @JSONHint(name = "app_version")
    public void setAppVersion(int value) {
        appVersion = value;
    }

    @JSONHint(name = "user_name")
    public String getUserName() {
        return userName;
    }

    @JSONHint(name = "user_name")
    public void setUserName(String value) {
        userName = value;
    }

    @JSONHint(name = "password")
    public String getPassword() {
        return password;
    }

    @JSONHint(name = "password")
    public void setPassword(String value) {
        password = value;
    }

    @JSONHint(name = "item_num")
    public int getItemNum() {
        return itemNum;
    }

    @JSONHint(name = "item_num")
    public void setItemNum(int value) {
        itemNum = value;
    }
}
