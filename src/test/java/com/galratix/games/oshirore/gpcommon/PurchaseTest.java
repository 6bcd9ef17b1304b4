/*
 * Covers buying items through MainActivity and the server check that follows. Each test first
 * signs up a new account against a local server. The purchase helpers poll GetPurchaseResult until
 * it leaves PURCHASE_RESULT_UNKNOWN, and owned() queries the billing library for items still
 * unconsumed. The later tests build BillingManager with scripted executors to pin how server
 * statuses map to results, how retries use the new session, and when the result appears.
 */
package com.galratix.games.oshirore.gpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;
import com.galratix.games.oshirore.gpcommon.auth.AuthManager;
import com.galratix.games.oshirore.gpcommon.billing.BillingConstants;
import com.galratix.games.oshirore.gpcommon.billing.BillingManager;
import com.galratix.games.oshirore.gpcommon.billing.GetPurchaseItems;

import host.Device;
import host.GameServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.arnx.jsonic.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchases from MainActivity, checked by the game's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private GameServer server;
    private MainActivity activity;
    private final AuthDataManager account = AuthDataManager.getInstance();

    @Before
    public void signIn() throws Exception {
        server = GameServer.atAppEndpoint();
        account.clearAccount();
        activity = Device.start(MainActivity.class).get();
        activity.SignUp();
        // Every test starts with a signed-in account, since the purchase check sends its session
        // id.
        Device.await(() -> activity.GetUserAuthStatus() == AuthManager.USER_AUTH_SUCCESS);
    }

    @After
    public void stop() {
        server.stop();
    }

    private int purchase(MainActivity buyer, String sku) {
        buyer.StartPurchase(sku);
        // The result stays PURCHASE_RESULT_UNKNOWN until the flow and any server check finish.
        Device.await(() -> buyer.GetPurchaseResult() != BillingConstants.PURCHASE_RESULT_UNKNOWN);
        return buyer.GetPurchaseResult();
    }

    private List<Purchase> owned() {
        // A null API client is enough here, since only the billing library is queried.
        GetPurchaseItems query = new GetPurchaseItems(new BillingManager(activity, null));
        query.run();
        Device.await(query::isCompleted);
        return query.get();
    }

    @Test
    public void unpaidFlowEndsInCancel() {
        // Without acceptNextPurchase the flow is cancelled, and the server is never asked.
        assertEquals(BillingConstants.PURCHASE_RESULT_CANCEL, purchase(activity, "gem_100"));
        assertEquals(0, server.calls("purchase"));
    }

    @Test
    public void soldItemIsCheckedThenConsumed() {
        String session = account.getSessionId();
        // Makes the next purchase flow succeed; the server then checks it once, gives a new
        // session, and the item is consumed.
        BillingClient.acceptNextPurchase();
        assertEquals(BillingConstants.PURCHASE_RESULT_SUCCESS, purchase(activity, "gem_100"));
        assertEquals(1, server.calls("purchase"));
        assertNotEquals(session, account.getSessionId());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void itemLeftOwnedIsFinishedAtTheNextStartsQuery() {
        // A stale session makes the server ask for a retry: the result is ERROR_RETRY, the session
        // is kept, and the item is left owned.
        account.setSessionId("stale");
        BillingClient.acceptNextPurchase();
        assertEquals(BillingConstants.PURCHASE_RESULT_ERROR_RETRY, purchase(activity, "gem_500"));
        assertEquals("stale", account.getSessionId());
        assertEquals(1, owned().size());

        MainActivity restarted = Device.start(MainActivity.class).get();
        // Signing in again replaces the stale session; the owned item is then found by the query,
        // checked, and consumed.
        restarted.SignIn(0);
        Device.await(() -> !account.getSessionId().equals("stale"));
        restarted.StartGetPurchaseItems();
        Device.await(restarted::IsGetPurchaseItemsCompleted);
        Device.await(() -> restarted.GetPurchaseResult() != BillingConstants.PURCHASE_RESULT_UNKNOWN);
        assertEquals(BillingConstants.PURCHASE_RESULT_SUCCESS, restarted.GetPurchaseResult());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void failedConsumeLeavesTheResultFalse() {
        PurchaseCallback callback = new PurchaseCallback();
        callback.setBillingManager(new BillingManager(activity, null));
        // Success from the server with a token that is not owned makes the consume fail, so the
        // callback reports false.
        callback.run(BillingConstants.PURCHASE_STATUS_SUCCESS, "not-owned");
        Device.await(callback::isCompleted);
        assertFalse(callback.getResult());
    }

    /** A server that answers each purchase with the given status and a new session id. */
    private static OshiroApiExecutor answering(int status, List<String> sessionsSent, CountDownLatch open) {
        return request -> {
            try {
                open.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Map<String, Object> envelope = JSON.decode(request.getBody());
            Map<String, Object> sent = JSON.decode((String) envelope.get("request"));
            sessionsSent.add((String) sent.get("session_id"));
            String reply = JSON.encode(Collections.singletonMap("response", "{\"purchase_statuses\":[{\"gem\":" + status
                    + "}],\"session_id\":\"s" + sessionsSent.size() + "\"}"));
            return new ApiResponse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
        };
    }

    private static int check(MainActivity activity, int status, List<String> sessionsSent) {
        // A latch already at zero never blocks the reply.
        BillingManager manager = new BillingManager(activity, answering(status, sessionsSent, new CountDownLatch(0)));
        manager.processPurchaseItems(Collections.singletonList(new Purchase("{\"productId\":\"gem\",\"purchaseToken\":\"t\"}", "sig")));
        Device.await(() -> manager.getPurchaseResult() != BillingConstants.PURCHASE_RESULT_UNKNOWN);
        return manager.getPurchaseResult();
    }

    @Test
    public void serverStatusesMapToResultsAndRetryWithTheNewSession() {
        List<String> sessions = new ArrayList<>();
        account.setSessionId("s0");
        // Worked trace: the first call sends s0 and gets the retry status with s1; one retry sends
        // s1 and gets s2. The result is ERROR_RETRY, the account ends on s2, and two sessions were
        // sent.
        assertEquals(BillingConstants.PURCHASE_RESULT_ERROR_RETRY, check(activity, BillingConstants.PURCHASE_STATUS_ERROR_RETRY, sessions));
        assertEquals(List.of("s0", "s1"), sessions);
        assertEquals("s2", account.getSessionId());

        sessions.clear();
        assertEquals(BillingConstants.PURCHASE_RESULT_ERROR, check(activity, BillingConstants.PURCHASE_STATUS_ERROR, sessions));
        // The ERROR status is also retried once, so two calls are made.
        assertEquals(2, sessions.size());

        sessions.clear();
        assertEquals(BillingConstants.PURCHASE_RESULT_ERROR_GIVE, check(activity, BillingConstants.PURCHASE_STATUS_ERROR_GIVE, sessions));
        // ERROR_GIVE is not retried: one call only.
        assertEquals(1, sessions.size());
    }

    @Test
    public void resultStaysUnknownUntilTheTaskCompletes() {
        // The closed latch holds the server call, so the check cannot finish.
        CountDownLatch open = new CountDownLatch(1);
        BillingManager manager = new BillingManager(activity, answering(BillingConstants.PURCHASE_STATUS_SUCCESS, new ArrayList<>(), open));
        manager.processPurchaseItems(Collections.singletonList(new Purchase("{\"productId\":\"gem\",\"purchaseToken\":\"t\"}", "sig")));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main thread does not finish the check while the call is blocked; the result
        // is set only after the task completes.
        assertEquals(BillingConstants.PURCHASE_RESULT_UNKNOWN, manager.getPurchaseResult());
        open.countDown();
        Device.await(() -> manager.getPurchaseResult() != BillingConstants.PURCHASE_RESULT_UNKNOWN);
        assertEquals(BillingConstants.PURCHASE_RESULT_SUCCESS, manager.getPurchaseResult());
    }
}
