/*
 * Body of the sign-up call, carrying only the app version as app_version; SignUpTask sends it as a
 * string inside an OshiroRequest.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

public class SignUpRequest implements Serializable {
    private static final long serialVersionUID = 7930168994822902173L;

    private int appVersion;

    SignUpRequest() {}

    @JSONHint(name = "app_version")
    public int getAppVersion() {
        return appVersion;
    }

    @JSONHint(name = "app_version")
    public void setAppVersion(int value) {
        appVersion = value;
    }
}
