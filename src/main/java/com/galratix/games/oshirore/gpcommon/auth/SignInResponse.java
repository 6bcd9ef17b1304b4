/*
 * Sign-in reply, decoded by JSONIC from the string inside an OshiroResponse through the public
 * setters for result, user_name, user_id, session_id, environment and error_message. When result
 * is "1", SignInTask copies the name, ids and environment into AuthDataManager through the
 * package-private getters. The user_name value goes to the plain-text name there, not to the
 * stored login name.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

public class SignInResponse implements Serializable {
    private static final long serialVersionUID = -7875902292128534204L;

    private String result;
    private String userName;
    private String userId;
    private String sessionId;
    private String environment;
    private String errorMessage;

    @JSONHint(name = "result")
    public String getResult() {
        return result;
    }

    @JSONHint(name = "result")
    public void setResult(String value) {
        result = value;
    }

    @JSONHint(name = "user_name")
    String getPlainTextUserName() {
        return userName;
    }

    @JSONHint(name = "user_name")
    public void setPlainTextUserName(String value) {
        userName = value;
    }

    @JSONHint(name = "user_id")
    String getUserId() {
        return userId;
    }

    @JSONHint(name = "user_id")
    public void setUserId(String value) {
        userId = value;
    }

    @JSONHint(name = "session_id")
    String getSessionId() {
        return sessionId;
    }

    @JSONHint(name = "session_id")
    public void setSessionId(String value) {
        sessionId = value;
    }

    @JSONHint(name = "environment")
    String getEnvironment() {
        return environment;
    }

    @JSONHint(name = "environment")
    public void setEnvironment(String value) {
        environment = value;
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
