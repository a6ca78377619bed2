/*
 * Lists the device's Google accounts and fetches an OAuth2 access token for a chosen account,
 * handing results to LuaJavaBridge. fetchToken records the email, shows a progress dialog on the
 * UI thread and starts an AsyncTask. That task runs getAndUseAuthTokenBlocking off the main
 * thread, which passes either the token or an error message to the bridge and then dismisses the
 * dialog. If consent is needed, it launches the user-recovery intent instead. init must run first,
 * because every method reads the static activity it stores.
 */
package org.cocos2dx.help;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.raldanex.dh.LuaJavaBridge.LuaJavaBridge;
import com.feimi.android.dreamcraft.AppActivity;
import com.feimi.android.dreamcraft.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class GoogleAccount {

    /**
     * Request code sent with the consent intent so the activity's result callback can tell that
     * result apart from others.
     */
    public static final int MY_ACTIVITYS_AUTH_REQUEST_CODE = 1000;

    /**
     * Static, so it is shared by all instances; it stays null until init runs, and every other
     * method dereferences it.
     */
    private static AppActivity s_activity = null;

    public void init(AppActivity context)
    {
        s_activity = context;
    }

    /**
     * Joins the names of accounts of type "com.google" with '#', e.g. accounts a@x and b@y give
     * "a@x#b@y"; with one account there is no separator.
     */
    public String getAccountNames() {
        StringBuffer strBuf = new StringBuffer();
        AccountManager accountManager = AccountManager.get(s_activity);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (int i = 0; i < accounts.length; i++) {
            // The separator goes only before the second and later names, so the result never
            // starts or ends with '#'.
            if( strBuf.length() > 0 ) {
                strBuf.append("#");
                strBuf.append(accounts[i].name);
            }else {
                strBuf.append(accounts[i].name);
            }
        }
        Log.v("GOOGLE", "google accounts:" + strBuf.toString());
        // With no accounts it opens the system add-account screen but still returns the empty
        // string, so the caller gets no name from this call.
        if(strBuf.length() == 0)
        {
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            s_activity.startActivity(intent);
        }
        return strBuf.toString();
    }

    /**
     * Uses the email set by fetchToken; getToken blocks on network, so this is called from the
     * AsyncTask, not the main thread.
     */
    public void getAndUseAuthTokenBlocking() {
        Log.v("GOOGLE", "google getAndUseAuthTokenBlocking");
        try {
            Account account = new Account(email, "com.google");
            mToken = GoogleAuthUtil.getToken(s_activity.getApplicationContext(), account, SCOPES);
            if(mToken != null)
            {
                Log.v("GOOGLE", "google mToken received");
                LuaJavaBridge.bindGoogleCallBack(mToken);
            }
        }catch(GooglePlayServicesAvailabilityException playEx)
        {
            Log.v("GOOGLE", "google GooglePlayServicesAvailabilityException:" + playEx.getMessage());
            LuaJavaBridge.setGoogleTokenErrMsg(playEx.getMessage());
        }catch (UserRecoverableAuthException userAuthEx)
        {
            // Consent is needed, so no error message goes to the bridge; the user is shown the
            // recovery screen instead.
            Log.v("GOOGLE", "google UserRecoverableAuthException: " + userAuthEx.getMessage());
            // Start the user recoverable action using the intent returned by
            // getIntent()
            s_activity.startActivityForResult(
                    userAuthEx.getIntent(),
                    MY_ACTIVITYS_AUTH_REQUEST_CODE);
        }catch(IOException transientEx)
        {
            Log.v("GOOGLE", "google IOException:" + transientEx.getLocalizedMessage());
            LuaJavaBridge.setGoogleTokenErrMsg(transientEx.getLocalizedMessage());
        }catch(GoogleAuthException authEx)
        {
            Log.v("GOOGLE", "google GoogleAuthException:" + authEx.getLocalizedMessage());
            LuaJavaBridge.setGoogleTokenErrMsg(authEx.getLocalizedMessage());
        }catch(Exception e)
        {
            Log.v("GOOGLE", "google Exception:" + e.getMessage());
        }
        // Runs after every outcome, including errors; the dialog was created on the UI thread by
        // fetchToken, so it is dismissed there too.
        s_activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                mPd.dismiss();
            }
        });
        Log.v("GOOGLE", "google getAndUseAuthTokenBlocking return!!!!");
    }

    public  void getAndUseAuthTokenInAsyncTask() {

        // Wraps the blocking fetch so it runs on a background thread; the task passes no
        // parameters and returns nothing.
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                Log.v("GOOGLE", "google getAndUseAuthTokenInAsyncTask");
                getAndUseAuthTokenBlocking();
                return null;
            }

        };

        task.execute((Void)null);

    }

    /**
     * Order matters: the email is stored before the task starts, and the dialog is posted to the
     * UI thread so that the fetch can later dismiss it.
     */
    public void fetchToken(String gmail)
    {
        Log.v("GOOGLE", "google fetchToken email:" + gmail);
        email = gmail;
        s_activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                mPd = ProgressDialog.show(s_activity, s_activity.getString(R.string.alert_title),
                        s_activity.getString(R.string.google_login));
            }
        });

        getAndUseAuthTokenInAsyncTask();
    }

    /**
     * Google+ OAuth2 scope
     */
    private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";

    /**
     * User info email and profile scopes
     */
    private static final String USERINFO_SCOPE =
            "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

    /**
     * All scopes requested for the token
     */
    private static final String SCOPES = G_PLUS_SCOPE + " " + USERINFO_SCOPE;
    //mToken is the OAuth 2.0 token
    private String mToken,email;
    /**
     * Created by fetchToken's UI runnable and dismissed at the end of getAndUseAuthTokenBlocking.
     */
    private ProgressDialog mPd;
}
