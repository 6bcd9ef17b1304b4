package com.galratix.games.oshirore.gpcommon;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

/**
 * Envelope for every API call; the real payload is a JSON string in "request", the twin of
 * OshiroResponse.
 */
public class OshiroRequest implements Serializable {
    /**
     * Kept fixed so serialized envelopes stay compatible.
     */
    private static final long serialVersionUID = 5164530843915286231L;

    private String request;

    /**
     * Both accessors carry the hint, so encoding and decoding agree on the key "request".
     */
    @JSONHint(name = "request")
    public String getRequest() {
        return request;
    }

    @JSONHint(name = "request")
    public void setRequest(String request) {
        this.request = request;
    }
}
