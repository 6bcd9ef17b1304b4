/*
 * Envelope for a server reply. JSONIC maps the JSON key "response" to one string, and the auth
 * tasks decode that string a second time as their own response type.
 */
package com.galratix.games.oshirore.gpcommon;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

public class OshiroResponse implements Serializable {
    private static final long serialVersionUID = -1247750769723183500L;

    private String response;

    @JSONHint(name = "response")
    public String getResponse() {
        return response;
    }

    @JSONHint(name = "response")
    public void setResponse(String response) {
        this.response = response;
    }
}
