/*
 * Decoded reply of the purchase verification call: PurchaseTask decodes the inner string of an
 * OshiroResponse into this class using the JSONHint key names. A missing or empty session_id makes
 * PurchaseTask stop without retrying. Otherwise the status in purchase_statuses decides whether to
 * stop or retry. When a reply is returned, onPostExecute stores its session_id in AuthDataManager.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.arnx.jsonic.JSONHint;

public class PurchaseResponse implements Serializable {
    private static final long serialVersionUID = 5484786612278276325L;

    /**
     * PurchaseTask reads only the first entry its iterator yields from the first map, taking the
     * value as a PURCHASE_STATUS_* code. An empty or missing list or map counts as ERROR_RETRY.
     */
    private ArrayList<HashMap<String, Integer>> purchaseStatuses;
    private String sessionId;
    private boolean clearTransaction;
    /**
     * Used only in PurchaseTask's log line for a failed attempt.
     */
    private String errorMessage;

    /**
     * getPurchaseStatuses
     * @return purchaseStatuses
     */
    @JSONHint(name = "purchase_statuses")
    ArrayList<HashMap<String, Integer>> getPurchaseStatuses() {
        return purchaseStatuses;
    }

    /**
     * setPurchaseStatuses
     * @param purchaseStatuses ArrayList<HashMap<String, Integer>>
     */
    @JSONHint(name = "purchase_statuses")
    public void setPurchaseStatuses(ArrayList<HashMap<String, Integer>> purchaseStatuses) {
        this.purchaseStatuses = purchaseStatuses;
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
     * getClearTransaction
     * @return clearTransaction boolean
     */
    @JSONHint(name = "clear_transaction")
    public boolean getClearTransaction() {
        return clearTransaction;
    }

    /**
     * setClearTransaction
     * @param clearTransaction boolean
     */
    @JSONHint(name = "clear_transaction")
    public void setClearTransaction(boolean clearTransaction) {
        this.clearTransaction = clearTransaction;
    }

    /**
     * getErrorMessage
     * @return errorMessage String
     */
    @JSONHint(name = "error_message")
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * setErrorMessage
     * @param errorMessage
     */

    @JSONHint(name = "error_message")
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
