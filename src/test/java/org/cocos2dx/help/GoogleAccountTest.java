/*
 * Tests, under Robolectric, the Google account helper that AppActivity exposes as s_googleAccount:
 * joining the Google account names, fetching a sign-in token behind a progress dialog, and passing
 * a failure's message to Lua. Each test launches its own AppActivity in start and destroys it in
 * stop. Lua's side is seen through Cocos2dxLuaJavaBridge.calls, a static list that grows over the
 * whole run, so a test notes its size before acting and awaitLua looks only past that point.
 */
package org.cocos2dx.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.provider.Settings;

import com.feimi.android.dreamcraft.AppActivity;
import com.feimi.android.dreamcraft.StandIns;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountTest {

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        controller = StandIns.launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private void addAccount(String name) {
        // Accounts go into Robolectric's shadow AccountManager with type "com.google", the type
        // that GoogleAuthUtil's check looks them up by.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
    }

    /** Waits for Lua to be given a value through this function, and returns it. */
    private String awaitLua(String functionName, int from) {
        // A one-slot array lets the lambda hand back what it found; if several matching calls
        // follow from, the last one wins.
        String[] value = new String[1];
        StandIns.await(() -> {
            for (String[] call : Cocos2dxLuaJavaBridge.calls.subList(from, Cocos2dxLuaJavaBridge.calls.size())) {
                if (call[0].equals(functionName)) {
                    value[0] = call[1];
                }
            }
            return value[0] != null;
        });
        return value[0];
    }

    @Test
    public void accountNamesAreJoinedOrTheAddAccountScreenOpens() {
        // With no account held, the names are "" and the add-account settings screen is started as
        // a side effect.
        assertEquals("", AppActivity.s_googleAccount.getAccountNames());
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction());

        addAccount("a@example.com");
        addAccount("b@example.com");
        // Names are joined with '#' in the order the accounts were added.
        assertEquals("a@example.com#b@example.com", AppActivity.s_googleAccount.getAccountNames());
        // The first check already consumed the earlier started activity, so null here means no new
        // add-account screen was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void heldAccountsTokenReachesLuaAndTheDialogCloses() {
        addAccount("a@example.com");
        int from = Cocos2dxLuaJavaBridge.calls.size();
        AppActivity.s_googleAccount.fetchToken("a@example.com");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Signing in with Google…", shadowOf(dialog).getMessage().toString());
        String token = awaitLua("bindGoogleCallBack", from);
        StandIns.await(() -> !dialog.isShowing());

        // the consent screen's result resumes the fetch through AppActivity
        from = Cocos2dxLuaJavaBridge.calls.size();
        shadowOf(activity).callOnActivityResult(GoogleAccount.MY_ACTIVITYS_AUTH_REQUEST_CODE, Activity.RESULT_OK, null);
        // The stub token depends only on the account name and scope, so the resumed fetch must
        // give Lua the same token as before.
        assertEquals(token, awaitLua("bindGoogleCallBack", from));
    }

    @Test
    public void unknownAccountSendsTheErrorToLua() {
        int from = Cocos2dxLuaJavaBridge.calls.size();
        AppActivity.s_googleAccount.fetchToken("nobody@example.com");
        // GoogleAuthUtil rejects an account that the AccountManager lacks, with a message naming
        // it, and that message reaches Lua through setGoogleTokenErrMsg.
        assertTrue(awaitLua("setGoogleTokenErrMsg", from).contains("nobody@example.com"));
    }
}
