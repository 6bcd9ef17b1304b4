/*
 * Sign-up reply, decoded by JSONIC from the string inside an OshiroResponse, with the keys result,
 * user_name, password and error_message. SignUpTask accepts it only when result is "1" and both
 * name and password are non-empty. It then saves those credentials through AuthDataManager and
 * sends them in the sign-in that follows.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

public class SignUpResponse implements Serializable {
    private static final long serialVersionUID = -6010976734527531232L;

    private String result;
    private String userName;
    private String password;
    private String errorMessage;

    @JSONHint(name = "result")
    public String getResult() {
        return result;
    }

    @JSONHint(name = "result")
    public void setResult(String result) {
        this.result = result;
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

    @JSONHint(name = "error_message")
    public String getErrorMessage() {
        return errorMessage;
    }

    @JSONHint(name = "error_message")
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
