/*
 * Gathers device and app facts for the analytics requests: identifiers, OS and model strings,
 * screen size, app version and memory figures. Every method is static. The identifier lookups call
 * checkPermission first and return null or an empty string instead of throwing, logging through
 * FYData when its logging flag is on. The memory getters return a cached value and refresh it on a
 * background thread, so a call returns the result of an earlier sample. initTimer's timer clears
 * the call counters every MAX_SECOND seconds, so a new sample starts on the first call in each
 * window.
 */
package com.obdavex.android.api;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class DeviceInfo {

	/**
	 * Length in seconds of the window after which initTimer zeroes the memory call counters; it is
	 * scheduled as MAX_SECOND*1000 = 10000 ms.
	 */
	private static final int MAX_SECOND = 10;

	/**
	 * Calls made since the last timer reset; a value of 0 is what lets getAvailMemory and
	 * getAppMemory start a new background sample.
	 */
	private static int availMemoryCount = 0;
	private static int appMemoryCount = 0;

	/**
	 * Last sampled values in megabytes, written by background threads and read by the getters;
	 * they stay 0 until the first sample finishes.
	 */
	private static long appMemory = 0l;
	private static long availMemory = 0l;
	/**
	 * MemTotal figure in kilobytes, held as text read from /proc/meminfo; null means no read has
	 * completed yet.
	 */
	private static String totalMemoryKb = null;

	private static Timer timer = null;

	/**
	 * Created by telephonyManager the first time getDeviceID has the permission, then reused.
	 */
	private static TelephonyManager tm = null;
	
	/**
	 * Created on the first getDeviceUUID call with that call's context and reused afterwards, so
	 * contexts passed later are not used.
	 */
	private static DeviceUuidFactory deviceUuidFactory = null;

	private static void telephonyManager(Context context){
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Returns null when READ_PHONE_STATE is not granted or the lookup throws; any Throwable is
	 * caught, printed and optionally logged, not passed on.
	 */
	public static String getDeviceID(Context context){
		String deviceId = null;
		try {
			//requires android.permission.READ_PHONE_STATE
			if(checkPermission(context,"android.permission.READ_PHONE_STATE")){
				if(tm == null){
					telephonyManager(context);
				}
				deviceId = tm.getDeviceId();
			}
		}catch (Throwable t) {
			t.printStackTrace();
			if(FYData.getInstance().isLoggingEnabled()){
				Log.i(FYData.TAG, "DeviceID cannot be determined");
			}
		}
		return deviceId;
	}

	public static String getAndroidID(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the Wi-Fi MAC only when the permission is granted, Wi-Fi is on and the value passes
	 * the checks, otherwise null. For example, " 3c:5a:b4:01:02:03 " is returned as
	 * "3C:5A:B4:01:02:03", while a value using dashes fails the pattern and gives null.
	 */
	public static String getMacAddress(Context context){
		String macAddress = null;
		Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");
		try {
			if(checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if(wifiMan.isWifiEnabled()) {
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					if(wifiInf != null) {
						macAddress = wifiInf.getMacAddress();
						if(macAddress != null) {
							macAddress = macAddress.toUpperCase().trim();
							// Uppercasing first lets the pattern accept lowercase hex; an all-zero
							// address is rejected the same way as a malformed one.
							if("00:00:00:00:00:00".equals(macAddress) || !macPattern.matcher(macAddress).matches()) {
								macAddress = null;
							}
						}
					}
				}
			}
		}catch(Throwable t) {
			t.printStackTrace();
			if(FYData.getInstance().isLoggingEnabled()){
				Log.i(FYData.TAG, "MAC Address cannot be determined");
			}
		}
		return macAddress;
	}
	
	public static String getDeviceUUID(Context context){
		if(deviceUuidFactory == null){
			deviceUuidFactory = new DeviceUuidFactory(context);
		}
		return deviceUuidFactory.getDeviceUUID();
	}

	public static String getOSVersion(){
		return Build.VERSION.RELEASE;
	}


	public static String getDeviceModel(){
		// Joined with a hyphen, so maker "M" and model "X1" give "M-X1".
		return Build.MANUFACTURER + "-" + Build.MODEL;
	}

	/**
	 * Width and height in pixels of the default display joined by '*', e.g. "1080*1920"; empty
	 * string if any step throws.
	 */
	public static String getResolution(Context context){
		String resolution = "";
		try{
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay(); 
			DisplayMetrics displayMetrics = new DisplayMetrics();  
			display.getMetrics(displayMetrics);
			resolution = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
		}catch (Throwable t) {
			t.printStackTrace();
			if(FYData.getInstance().isLoggingEnabled()){
				Log.i(FYData.TAG, "Device resolution cannot be determined");
			}
		}
		return resolution;
	}

	/**
	 * Returns the versionName of this package, or an empty string when the lookup fails;
	 * FYData.start uses it as the default game version.
	 */
	public static String getAppVersion(Context context){
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			if(FYData.getInstance().isLoggingEnabled()){
				Log.i(FYData.TAG, "No app version found");
			}
		}
		return versionName;
	}

	/**
	 * checkCallingOrSelfPermission also counts this process's own grants, so permissions the app
	 * itself holds satisfy the check.
	 */
	public static boolean checkPermission(Context context,String permission){
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Converts MemTotal from kilobytes to megabytes by integer division, e.g. "3882308" gives
	 * 3791; returns 0 while no read has completed.
	 */
	public static long getTotalMemory(Context context){
		long totalMemory = 0;
		if(totalMemoryKb != null){
			totalMemory = Integer.valueOf(totalMemoryKb)/1024; 
		}else{
			// the first call only starts reading /proc/meminfo; later calls return the value
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {  
						FileReader fr = new FileReader("/proc/meminfo");  
						BufferedReader br = new BufferedReader(fr, 8192);  
						// Only the first line of /proc/meminfo is read and taken as MemTotal;
						// splitting on whitespace makes field 1 the number, e.g. "MemTotal:
						// 3882308 kB" gives ["MemTotal:", "3882308", "kB"].
						String[] memTotalFields = br.readLine().split("\\s+");  
						if(memTotalFields[1] == null){
							totalMemoryKb = "";
						}else{
							totalMemoryKb = memTotalFields[1];  
						}
						br.close();
					} catch (IOException e) { 
					}  
				}
			}).start();
		}
		return totalMemory;
	}

	/**
	 * Returns the last sample in megabytes (availMem / 1048576) and starts a new sample only on
	 * the first call after a counter reset, so the number returned is from before the sample it
	 * starts.
	 */
	public static long getAvailMemory(Context context){
		initTimer();
		if(availMemoryCount == 0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(mi);
					availMemory =mi.availMem / (1024 * 1024);
				}
			}).start();
		}
		availMemoryCount++;
		return availMemory;
	}

	/**
	 * Unlike the other memory getters, this queries ActivityManager on the calling thread and
	 * returns the system's low-memory flag directly.
	 */
	public static boolean getIsLowMemory(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.lowMemory;
	}

	/**
	 * Finds this app's process by matching process name to package name and stores
	 * dalvikPrivateDirty / 1024, turning kilobytes into megabytes; if no process matches, the
	 * previous value is kept.
	 */
	public static long getAppMemory(Context context){
		initTimer();
		if(appMemoryCount == 0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
					String packageName = context.getPackageName();
					for(ActivityManager.RunningAppProcessInfo info:procList) {
						if(packageName.equals(info.processName)){
							Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(new int[] {info.pid});
							appMemory = memoryInfo[0].dalvikPrivateDirty/1024;
							break;
						}
					}           
				}
			}).start();
		}
		appMemoryCount++;
		return appMemory;
	}

	// resets the call counters periodically so that the memory values are sampled again
	public static void initTimer() {
		// Only the first call creates the timer. It is a daemon timer, so it does not keep the
		// process alive. Its first reset runs at once (delay 0) and then every 10000 ms.
		if(timer ==null){
			timer=new Timer(true);
			timer.schedule(new TimerTask() {			
				@Override
				public void run() {
					availMemoryCount = 0;
					appMemoryCount = 0;
				}
			},0,MAX_SECOND*1000);
		}

	}

}
