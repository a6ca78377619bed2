/*
 * Turns each SDK call into a URL-encoded form body that starts with its kind and the shared app
 * and device values, and queues it for posting. All setters must run before the first request: add
 * needs storage, activity needs the context, and send needs the host. Every add schedules a send
 * on the single executor thread. Each send walks the whole store in order, so sends never overlap
 * and a later send also carries whatever an earlier one left behind.
 */
package com.obdavex.android.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores each request in DataStorage and sends the stored ones in order, on one background thread,
 * to the app host. A request leaves the store only once the server has answered it, so one that
 * failed goes out with the next send.
 */
public class ConnectionQueue {

	private String appId;
	private String appKey;
	private String channelId;
	private String deviceId;
	private String gameVersion;
	private String appHost;
	private DataStorage storage;
	private Context context;
	/**
	 * One thread keeps sends from running at once, so concurrent sends never post a request twice
	 * and the server sees requests in stored order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	public void setAppHost(String appHost) {
		this.appHost = appHost;
	}

	public void setStorage(DataStorage storage) {
		this.storage = storage;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** The activation request, with the device details. */
	public void activity() {
		add("activity",
				"imei", DeviceInfo.getDeviceID(context),
				"android_id", DeviceInfo.getAndroidID(context),
				"mac", DeviceInfo.getMacAddress(context),
				"os_version", DeviceInfo.getOSVersion(),
				"device_model", DeviceInfo.getDeviceModel(),
				"resolution", DeviceInfo.getResolution(context),
				"app_version", DeviceInfo.getAppVersion(context),
				"total_memory", String.valueOf(DeviceInfo.getTotalMemory(context)),
				"avail_memory", String.valueOf(DeviceInfo.getAvailMemory(context)),
				"app_memory", String.valueOf(DeviceInfo.getAppMemory(context)),
				"low_memory", String.valueOf(DeviceInfo.getIsLowMemory(context)));
	}

	public void login(String gameServer, String gameRole, String gameRoleLevel) {
		add("login", "game_server", gameServer, "game_role", gameRole, "game_role_level", gameRoleLevel);
	}

	public void logout() {
		add("logout");
	}

	public void createRole(String gameServer, String gameRole, String gameRoleLevel) {
		add("create_role", "game_server", gameServer, "game_role", gameRole, "game_role_level", gameRoleLevel);
	}

	public void createUser(String gameUserId, String username) {
		add("create_user", "game_user_id", gameUserId, "username", username);
	}

	public void updateRole(String gameRoleLevel) {
		add("update_role", "game_role_level", gameRoleLevel);
	}

	public void recordEvents(String events) {
		add("events", "events", events);
	}

	public void resume() {
		add("resume");
	}

	public void reportCrash(String name, String reason, String stack) {
		add("crash", "crash_name", name, "crash_reason", reason, "crash_stack", stack);
	}

	/** Stores one request (its kind, the common values, then the given key-value pairs) and sends. */
	private void add(String kind, String... keyValues) {
		// For example, add("logout") gives "kind=logout&app_id=...&timestamp=123456", and a call's
		// own pairs follow the common ones.
		StringBuilder request = new StringBuilder("kind=" + kind);
		// The timestamp is in whole seconds: 123456789 ms becomes 123456.
		String[] common = {"app_id", appId, "app_key", appKey, "channel_id", channelId, "device_id", deviceId,
				"game_version", gameVersion, "timestamp", String.valueOf(System.currentTimeMillis() / 1000)};
		append(request, common);
		append(request, keyValues);
		// The request is stored before the send is queued, so it survives a failed post or a
		// process that dies before the executor runs.
		storage.addConnection(request.toString());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				send();
			}
		});
	}

	private static void append(StringBuilder request, String[] keyValues) {
		// keyValues must alternate key and value. A null value is sent as empty, and each value is
		// URL-encoded, so "s 1" goes out as "s+1"; keys are appended as they are.
		for (int i = 0; i < keyValues.length; i += 2) {
			String value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
			try {
				request.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void send() {
		for (String request : storage.connections()) {
			// On the first failure the loop stops and leaves this request and all later ones
			// stored, in order, for the next send.
			if (new SDKUrlConnection().doPost(appHost, request) == null) {
				return;
			}
			// Removal comes only after the server's 200 reply; if the process dies between the two
			// steps, the request is posted again.
			storage.removeConnection(request);
		}
	}
}
