/*
 * Starts the game's helpers, Google sign-in, billing and the FYData analytics SDK when the
 * activity is created, and ties FYData's session to resume and pause. Activity results are routed
 * by request code: the sign-in code goes to the shared GoogleAccount, and every other code goes to
 * BillingManager.
 */
package com.feimi.android.dreamcraft;

import android.content.Intent;
import android.os.Bundle;

import com.obdavex.android.api.FYData;
import com.obdavex.android.api.FYDataInitInfo;
import com.raldanex.dh.billing.BillingManager;

import org.cocos2dx.help.GoogleAccount;
import org.cocos2dx.help.HelpTool;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    /** The one GoogleAccount, used by the game's bridge and by onActivityResult. */
    public static GoogleAccount s_googleAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new HelpTool().init(this);
        s_googleAccount = new GoogleAccount();
        s_googleAccount.init(this);
        BillingManager.getInstance().init(this, "");

        FYDataInitInfo fyDataInitInfo = new FYDataInitInfo();
        // The three FYData values come from string resources; FYData.start rejects info that lacks
        // any of them, as FYDataTest checks.
        fyDataInitInfo.setAppId(getString(R.string.fydata_app_id));
        fyDataInitInfo.setAppKey(getString(R.string.fydata_app_key));
        fyDataInitInfo.setChannelId(getString(R.string.fydata_channel_id));
        FYData.getInstance().start(this, fyDataInitInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FYData.getInstance().doStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FYData.getInstance().doStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sign-in result is dropped here and never reaches billing.
        if (requestCode == GoogleAccount.MY_ACTIVITYS_AUTH_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                s_googleAccount.getAndUseAuthTokenInAsyncTask();
            }
        } else {
            BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        BillingManager.getInstance().onDestory();
        super.onDestroy();
    }
}
