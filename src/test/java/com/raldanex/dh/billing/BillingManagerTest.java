/*
 * Runs purchases end to end against the game server. buy starts BillingManager's store screen and
 * answers it with RESULT_OK through AppActivity.onActivityResult, which hands the result to
 * billing. Tests then watch the callback results, IabHelper.owned and the game server's credited
 * list.
 */
package com.raldanex.dh.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.feimi.android.dreamcraft.AppActivity;
import com.feimi.android.dreamcraft.StandIns;
import com.raldanex.dh.LuaJavaBridge.LuaJavaBridge;
import com.raldanex.dh.billing.BillingManager.PurchaseCallBack.PurchaseResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final List<PurchaseResult> results = new ArrayList<>();
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        // Reset for every test, since one test points it at a socket that never answers.
        LuaJavaBridge.mPayURL = StandIns.game.url("/verify");
        controller = StandIns.launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Null when a test has already destroyed the activity itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** purchase, then the store's screen answers through AppActivity.onActivityResult. */
    private void buy(String sku) {
        BillingManager.getInstance().purchase(activity, sku, results::add);
        Intent storeScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult delivers the result to AppActivity.onActivityResult with the store
        // screen's request code, which routes it to BillingManager.
        shadowOf(activity).receiveResult(storeScreen, Activity.RESULT_OK, null);
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndCreditedOnce() {
        int credited = StandIns.game.credited.size();
        IabHelper.pay("us_300");
        buy("us_300");
        // The wait ends once the purchase is reported OK and us_300 has left IabHelper.owned.
        StandIns.await(() -> results.contains(PurchaseResult.RESULT_OK) && !IabHelper.owned.containsKey("us_300"));
        assertEquals(List.of(PurchaseResult.RESULT_OK), results);
        // The game server gets exactly one credit.
        assertEquals(credited + 1, StandIns.game.credited.size());
    }

    @Test
    public void unpaidPurchaseGivesNothing() throws Exception {
        buy("us_980");
        // Nothing is waited for here, so a short sleep gives background work time, and one await
        // round idles the main looper to run any queued callback before the asserts.
        Thread.sleep(200);
        StandIns.await(() -> true);
        assertEquals(List.of(), results);
        assertFalse(IabHelper.owned.containsKey("us_980"));
    }

    @Test
    public void unansweredVerificationIsRetriedByTheNextInventoryQuery() throws Exception {
        IabHelper.pay("us_1980");
        try (ServerSocket noAnswer = new ServerSocket(0)) {
            LuaJavaBridge.mPayURL = "http://127.0.0.1:" + noAnswer.getLocalPort() + "/verify";
            buy("us_1980");
            // Closing the connection without a reply makes the verification post fail, so the
            // purchase is neither confirmed nor consumed.
            noAnswer.accept().close();
        }
        LuaJavaBridge.mPayURL = StandIns.game.url("/verify");
        Thread.sleep(200);
        StandIns.await(() -> true);
        assertTrue(IabHelper.owned.containsKey("us_1980"));
        assertEquals(List.of(), results);

        int credited = StandIns.game.credited.size();
        buy("us_1980");
        // The second buy answers at once with RESULT_TRYAGAIN_LATER, while the still-owned
        // purchase is verified against the restored URL, consumed and credited once.
        assertEquals(List.of(PurchaseResult.RESULT_TRYAGAIN_LATER), results);
        StandIns.await(() -> !IabHelper.owned.containsKey("us_1980"));
        assertEquals(credited + 1, StandIns.game.credited.size());
    }

    @Test
    public void purchaseAfterDestroyIsUnsupported() {
        controller.destroy();
        BillingManager.getInstance().purchase(activity, "us_60", results::add);
        // After destroy, the manager reports unsupported synchronously.
        assertEquals(List.of(PurchaseResult.RESULT_UNSUPPORT_BLILING), results);
        // Cleared so that stop does not destroy the activity a second time.
        controller = null;
    }
}
