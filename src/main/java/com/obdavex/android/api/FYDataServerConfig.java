/*
 * Holds the remotely controlled crash-report switch and the app and channel IDs it is requested
 * with. configFromServer first applies the JSON last saved in SharedPreferences, then posts the
 * IDs to the config endpoint on an AsyncTask. A non-empty reply is saved and applied, so the new
 * switch takes effect in this run and is the starting value in the next one. setContext must be
 * called before configFromServer, because both preference reads and writes use that context.
 */
package com.obdavex.android.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FYDataServerConfig {

	final static private String SERVER_CONFIG_URL = "http://api.dc.analytics.example/config";
	final static private String SERVER_CONFIG_PREFERENCES = "SERVER_CONFIG_PREFERENCES";
	final static private String SERVER_CONFIG_DATA_STR = "SERVER_CONFIG_DATA_STR";
	/**
	 * Defaults to true, so crash reports are allowed until a config setting another value is
	 * applied.
	 */
	private boolean crashReportSwitch = true;

	private static FYDataServerConfig instance = null;
	private Context context = null;
	private String appId = "";
	private String channelId = "";

	private FYDataServerConfig() {

	}

	/**
	 * Double-checked lazy creation; the lock is taken only while instance is still null.
	 */
	public static FYDataServerConfig getInstance() {
		if (instance == null) {
			synchronized (FYDataServerConfig.class) {
				if (instance == null) {
					instance = new FYDataServerConfig();
				}
			}
		}
		return instance;
	}

	public void configFromServer() {
		String dataStr = loadDataStr();
		configCrashReportSwitch(dataStr);
		ServerConfigAsyncTask serverConfigAsyncTask = new ServerConfigAsyncTask();
		serverConfigAsyncTask.execute();
	}

	/**
	 * Returns an empty string when nothing has been saved, which configCrashReportSwitch ignores.
	 */
	private String loadDataStr() {
		String dataStr = "";
		SharedPreferences sp = context.getSharedPreferences(SERVER_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
		dataStr = sp.getString(SERVER_CONFIG_DATA_STR, "");
		return dataStr;
	}

	private void saveDataStr(String dataStr) {
		SharedPreferences sp = context.getSharedPreferences(SERVER_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SERVER_CONFIG_DATA_STR, dataStr);
		// commit writes synchronously, so the reply is stored before configCrashReportSwitch
		// applies it.
		editor.commit();
	}

	/**
	 * Only the string "1" under crashReportSwitch turns the switch on, and any other value turns
	 * it off. A missing key, or text that is not JSON and so becomes an empty object, throws
	 * JSONException and leaves the current value unchanged.
	 */
	private void configCrashReportSwitch(String dataStr) {
		Log.d(FYData.TAG, "FYDataServerConfig.configCrashReportSwitch()->" + dataStr);
		if (dataStr != null && dataStr.length() != 0) {
			JSONObject jsonObj = SDKJsonUtil.stringToJson(dataStr);
			String switchStr;
			try {
				switchStr = jsonObj.getString("crashReportSwitch");
				if ("1".equals(switchStr)) {
					crashReportSwitch = true;
				} else {
					crashReportSwitch = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean getCrashReportSwitch() {
		return crashReportSwitch;
	}

	public void setCrashReportSwitch(boolean crashReportSwitch) {
		this.crashReportSwitch = crashReportSwitch;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private class ServerConfigAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			// Form-style body; the IDs are read when the task runs, after start has set them.
			String postStr = "fydata=1&app_id=" + getAppId() + "&channel_id=" + getChannelId();

			String resultStr = new SDKUrlConnection().doPost(SERVER_CONFIG_URL, postStr);
			return resultStr;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; a null or empty reply leaves both the saved config and the
			// current switch unchanged.
			if (result != null && result.length() != 0) {
				saveDataStr(result);
				configCrashReportSwitch(result);
			}
		}
	}
}
