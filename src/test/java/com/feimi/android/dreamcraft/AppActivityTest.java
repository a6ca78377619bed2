/*
 * Launches AppActivity under Robolectric and checks that its start sends the analytics activation
 * and that a purchase opens the store screen for a result.
 */
package com.feimi.android.dreamcraft;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.raldanex.dh.billing.BillingManager;
import com.raldanex.dh.billing.BillingManager.PurchaseCallBack.PurchaseResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsAnalyticsAndBilling() {
        // The collection server is shared by all tests, so only requests from this index on count.
        int from = StandIns.collection.requests.size();
        ActivityController<AppActivity> controller = StandIns.launch();
        AppActivity activity = controller.get();

        Map<String, String> activation = StandIns.awaitRequest(StandIns.collection, from, "activity");
        assertEquals("dreamcraft", activation.get("app_id"));
        assertEquals("googleplay", activation.get("channel_id"));

        List<PurchaseResult> results = new ArrayList<>();
        BillingManager.getInstance().purchase(activity, "us_60", results::add);
        // There is no result yet because the purchase waits for onActivityResult; the store screen
        // was started with request code 10001.
        assertEquals(List.of(), results);
        assertEquals(10001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        controller.destroy();
    }
}
