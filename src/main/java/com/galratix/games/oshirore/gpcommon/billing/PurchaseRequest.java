/*
 * Body of the purchase verification call: PurchaseTask JSON-encodes it, wraps it in an
 * OshiroRequest and posts it to the purchase path. The JSONHint names give the snake_case keys the
 * server receives. BillingManager fills in version, user name, session id, signed purchase data
 * and signature; PurchaseTask sets retry_count before each attempt.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

public class PurchaseRequest implements Serializable {
    private static final long serialVersionUID = 3193826508917984227L;

    private int appVersion;
    private String userName;
    private String password;
    /**
     * PurchaseTask replaces this with the session id from a failed reply, so the retry carries the
     * server's newer session.
     */
    private String sessionId;
    /**
     * The purchase's original JSON from Play, sent unchanged; after the call PurchaseTask also
     * decodes purchaseToken from it.
     */
    private String signedData;
    private String signature;
    /**
     * Zero-based attempt number. PurchaseTask writes 0 and then 1, because its MAX_OF_RETRY is 2.
     */
    private int retryCount;

    /**
     * getAppVersion
     * @return appVersion
     */
    @JSONHint(name = "app_version")
    public int getAppVersion() {
        return appVersion;
    }

    /**
     * setAppVersion
     * @param appVersion int
     */
    @JSONHint(name = "app_version")
    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * getUserName
     * @return userName String
     */
    @JSONHint(name = "user_name")
    public String getUserName() {
        return userName;
    }

    /**
     * setUserName
     * @param userName String
     */
    @JSONHint(name = "user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * getSessionId
     * @return sessionId String
     */
    @JSONHint(name = "session_id")
    public String getSessionId() {
        return sessionId;
    }

    /**
     * setSessionId
     * @param sessionId String
     */
    @JSONHint(name = "session_id")
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * getSignedData
     * @return signedData String
     */
    @JSONHint(name = "signed_data")
    public String getSignedData() {
        return signedData;
    }

    /**
     * setSignedData
     * @param signedData String
     */
    @JSONHint(name = "signed_data")
    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    /**
     * getSignature
     * @return signature String
     */
    @JSONHint(name = "signature")
    public String getSignature() {
        return signature;
    }

    /**
     * setSignature
     * @param signature String
     */
    @JSONHint(name = "signature")
    public void setSignature(String signature){
        this.signature = signature;
    }

    /**
     * getRetryCount
     * @return retryCount
     */
    @JSONHint(name = "retry_count")
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * setRetryCount
     * @param retryCount
     */
    @JSONHint(name = "retry_count")
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
