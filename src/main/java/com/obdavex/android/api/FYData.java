/*
 * Singleton entry point of the analytics SDK. start validates the init info, configures
 * FYDataServerConfig and sets up a ConnectionQueue and EventQueue, which the do* methods then
 * feed. Login, role, user and crash calls go straight to the ConnectionQueue. Events collect in
 * the EventQueue and are sent once ten are queued or on a 60-second timer. The timer sends only
 * while a session is active (between doStart and doStop) and sends a resume request on every 15th
 * such run. eventQueue is created only by start, so doRecordEvent and sendEventsIfNeeded need
 * start to have run first.
 */
package com.obdavex.android.api;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class (Singleton) which is exposed to the public and handles storing session and event information.
 * <p/>
 * This class handles initialization and attaching device ID to the requests. Public api methods
 * are mostly passing information to ConnectionQueue or EventQueue.
 */
public final class FYData {

	// 定义TAG,打印log用
	public static String TAG = "FYData";

	/** Threshold for number of events in the queue to trigger sending events immediately. */
	private static final int EVENT_QUEUE_SIZE_THRESHOLD = 10;

	/** Time interval to send events if event queue size did not reach the threshold. */
	private static final long TIMER_DELAY_IN_SECONDS = 60;

	/** Is false between doStop and doStart. */
	private boolean hasActiveSession;

	/** Is true once a crash report has been sent. */
	private boolean hasSendCrashReport;

	/**
	 * Counts timer runs; every 15th run triggers a resume request.
	 */
	private static int onlineMinutes = 0;

	/**
	 * Queue responsible for sending login according to a correct logic.
	 */
	private ConnectionQueue connectionQueue;

	/**
	 * Queue responsible for sending events according to a correct logic.
	 */
	private EventQueue eventQueue;

	/**
	 * Timer to send events if event queue size did not reach the threshold.
	 */
	private ScheduledExecutorService timerService;

	/**
	 * Is true if debug log level is set.
	 */
	private boolean enableLogging = false;

	/**
	 * Runs once, on the first getInstance call. The session starts active. The first timer run
	 * comes 60 seconds later, and each later run starts 60 seconds after the previous one ends.
	 */
	FYData() {
		hasActiveSession = true;
		connectionQueue = new ConnectionQueue();
		timerService = Executors.newSingleThreadScheduledExecutor();

		timerService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				onTimer();
			}
		}, TIMER_DELAY_IN_SECONDS, TIMER_DELAY_IN_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Method to get instance of FYData singleton.
	 */
	public static FYData getInstance() {
		// SingletonHolder is initialised only when first used here, and JVM class initialisation
		// creates the instance exactly once across threads.
		return SingletonHolder.instance;
	}

	/**
	 * Singleton holder to hold FYData instance.
	 */
	private static class SingletonHolder {
		final static FYData instance = new FYData();
	}

	/**
	 * Method called on initialization to set the context (because we need one for storage), app
	 * key and device ID.
	 * 
	 * @param context
	 *            application context
	 */
	public void start(Context context, FYDataInitInfo fyDataInitInfo) {
		// All checks run before anything is configured, so a rejected call changes no state except
		// the UUID factory that DeviceInfo.getDeviceUUID may have cached.
		if (context == null) {
			throw new IllegalArgumentException("valid context is required");
		}

		if (fyDataInitInfo.getAppId() == null) {
			throw new IllegalArgumentException("valid appId is required");
		}

		if (fyDataInitInfo.getAppKey() == null) {
			throw new IllegalArgumentException("valid appKey is required");
		}

		if (fyDataInitInfo.getChannelId() == null) {
			throw new IllegalArgumentException("valid channelId is required");
		}

		String deviceId = DeviceInfo.getDeviceUUID(context);
		if (deviceId == null || "".equals(deviceId)) {
			throw new IllegalArgumentException("valid deviceId is required");
		}

		// Server config is applied on every start: the saved crash switch is read now and a fresh
		// one is fetched asynchronously.
		FYDataServerConfig fyDataServerConfig = FYDataServerConfig.getInstance();
		fyDataServerConfig.setContext(context);
		fyDataServerConfig.setAppId(fyDataInitInfo.getAppId());
		fyDataServerConfig.setChannelId(fyDataInitInfo.getChannelId());
		fyDataServerConfig.configFromServer();

		// Queues are set up only on the first start. Later starts keep the first device ID, host,
		// app ID, key, channel and storage, and only refresh the context and send another activity
		// request.
		if (eventQueue == null) {
			DataStorage dataStorage = new DataStorage(context);
			eventQueue = new EventQueue(dataStorage);
			connectionQueue.setDeviceId(deviceId);
			// A null or empty region code gives FYDataConfig's default host.
			connectionQueue.setAppHost(FYDataConfig.getRegionUrl(fyDataInitInfo.getRegionCode()));
			connectionQueue.setAppId(fyDataInitInfo.getAppId());
			connectionQueue.setAppKey(fyDataInitInfo.getAppKey());
			connectionQueue.setChannelId(fyDataInitInfo.getChannelId());
			connectionQueue.setStorage(dataStorage);
			// 传递当前版本号
			if (fyDataInitInfo.getGameVersion() == null
					|| "".equals(fyDataInitInfo.getGameVersion())) {
				// A missing or empty game version falls back to the app's versionName, which may
				// itself be empty.
				fyDataInitInfo.setGameVersion(DeviceInfo.getAppVersion(context));
			}
			connectionQueue.setGameVersion(fyDataInitInfo.getGameVersion());
		}
		connectionQueue.setContext(context);
		connectionQueue.activity();
		CrashHandler.getInstance().init(context);
		
	}

	/**
	 * Called to record a crash that occured.
	 */
	public void doReportCrash(String name, String reason,
			String stack) {
		// Sends at most one crash report per process, and only while the server's crash switch is
		// on. A report skipped because the switch is off does not set the flag, so a later one can
		// still be sent.
		if (FYDataServerConfig.getInstance().getCrashReportSwitch()
				&& !hasSendCrashReport) {
			hasSendCrashReport = true;
			connectionQueue.reportCrash(name, reason, stack);
		}
	}

	/**
	 * Called when record login.
	 */
	public void doLogin(String gameServer, String gameRole,
			String gameRoleLevel) {

		connectionQueue.login(gameServer, gameRole, gameRoleLevel);
	}

	/**
	 * Called when record logout.
	 */
	public void doLogout() {
		connectionQueue.logout();
	}

	/**
	 * Called when create role.
	 */
	public void doCreateRole(String gameServer, String gameRole,
			String gameRoleLevel) {
		connectionQueue.createRole(gameServer, gameRole, gameRoleLevel);
	}

	/**
	 * Called when create user.
	 */
	public void doCreatUser(String gameUserId, String username) {
		connectionQueue.createUser(gameUserId, username);
	}

	public void doUpdateRole(String gameRoleLevel) {
		connectionQueue.updateRole(gameRoleLevel);
	}

	/**
	 * Called when recording an event.
	 */
	public void doRecordEvent(String key, Map<String, String> segmentation) {
		eventQueue.recordEvent(key, segmentation);
		// Every recorded event checks the threshold, so the tenth queued event triggers an
		// immediate send.
		sendEventsIfNeeded();
	}

	/**
	 * Checks if the current count of unsent events exceeded the threshold and starts sending them immediately.
	 */
	public void sendEventsIfNeeded() {
		// Compares with >=, so ten or more queued events are sent at once; with fewer than ten,
		// only the timer sends them.
		if (eventQueue.size() >= EVENT_QUEUE_SIZE_THRESHOLD) {
			connectionQueue.recordEvents(eventQueue.events());
		}
	}

	/**
	 * Called when application starts another activity and potentially resumed
	 * later (but is still alive none the less) or when it stops.
	 */
	public void doStop() {
		// Only pauses timer sends and resume counting; doRecordEvent still records events and
		// sends them through the threshold path.
		hasActiveSession = false;
	}

	/**
	 * Called when application starts another activity and potentially resumed
	 * later (but is still alive none the less) or when it stops.
	 */
	public void doStart() {
		hasActiveSession = true;
	}

	/** Is called at regular time interval to check if anything needs to be sent to. */
	protected synchronized void onTimer() {
		// With 60-second runs, the resume request goes out after every 15 active runs, about every
		// 15 minutes of active session; the count pauses while no session is active.
		if (hasActiveSession){
			if (eventQueue.size() > 0){
				connectionQueue.recordEvents(eventQueue.events());
			}
			onlineMinutes ++;
			if(onlineMinutes == 15){
				connectionQueue.resume();
				onlineMinutes = 0;
			}
		}

	}

	/**
	 * Same UUID that start validated, taken from DeviceInfo's cached factory.
	 */
	public String getDeviceId(Context context){
		return DeviceInfo.getDeviceUUID(context);
	}
	
	/**
	 * Changes the channel only on the ConnectionQueue; FYDataServerConfig keeps the channel passed
	 * to start.
	 */
	public void setChannelId(String channelId){
		connectionQueue.setChannelId(channelId);
	}
	
	public void setGameVersion(String gameVersion){
		connectionQueue.setGameVersion(gameVersion);
	}

	/**
	 * Enables debug logging mode.
	 */
	public synchronized void setLoggingEnabled(boolean enableLogging) {
		this.enableLogging = enableLogging;
	}

	/**
	 * DeviceInfo reads this flag to decide whether to log its lookup failures.
	 */
	public synchronized boolean isLoggingEnabled() {
		return enableLogging;
	}

}
