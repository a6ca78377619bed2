/*
 * Gathers device, locale and memory details and registers the device's Firebase messaging token
 * with a server. init stores the activity in a static field and calls registerNotify. When a
 * server id and a token are both present, registerNotify builds a GET query of device fields, and
 * httpGet sends it on a new thread. On HTTP 200, httpGet posts the response to a main-thread
 * Handler, which saves the current token in shared preferences under "Reg_Token". GetDeviceInfo
 * builds a separate '@'-delimited report from the same helpers.
 */
package org.cocos2dx.help;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;

import com.raldanex.dh.LuaJavaBridge.LuaJavaBridge;
import com.feimi.android.dreamcraft.AppActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

public class HelpTool {

    /**
     * Set by init; every static helper reads it, so calling them before init throws a
     * NullPointerException.
     */
    public static AppActivity s_OpenglActivity    = null;

    private static final String PREFS_NAME = "MyPrefsFile";
    public static String SENDER_ID = "";
    public static String m_regId = "";
    private static String TAG = "FcmNotifyTool";
    /**
     * Registration is attempted immediately, so the activity must be stored first.
     */
    public void init(AppActivity activity) {
        s_OpenglActivity = activity;
        registerNotify();
    }
    /**
     * Stores the token in the app's private preferences file; commit writes synchronously before
     * the log line runs.
     */
    public static void saveRegId(String regID)
    {
        SharedPreferences settings = s_OpenglActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("Reg_Token", regID);
                editor.commit();
                Log.v(TAG, "Reg_Token registered ok:" + regID);
            }
        }
    }

    /**
     * Returns the advertising id, or "" when the info is null or any exception is thrown, so
     * callers can always concatenate the result.
     */
    public static String getAdId()
    {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(s_OpenglActivity);
            if (adInfo != null) {
                return adInfo.getId();
            }else{
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The raw offset ignores daylight saving; int divided by a long hour truncates toward zero,
     * e.g. +5:30 gives 19800000 / 3600000 = "5" and −3:30 gives "-3".
     */
    public static String getTimeZone()
    {
        try {
            TimeZone tz = TimeZone.getDefault();
            // raw UTC offset in whole hours
            return String.valueOf(tz.getRawOffset() / DateUtils.HOUR_IN_MILLIS);
        }catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Country code of the default locale, such as "US"; it can be empty when the locale has no
     * country.
     */
    public static String getCountry()
    {
        try {
            return Locale.getDefault().getCountry();
        }catch(Exception e)
        {
            return "";
        }
    }
    /**
     * Needs a server id and an issued token; otherwise it returns without sending. A successful
     * request leads to the token being saved.
     */
    public static void registerNotify() {
        SharedPreferences settings = s_OpenglActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only logs when the stored token matches the current one; execution continues to the
        // checks below either way.
        if(settings != null) {
            String strToken = settings.getString("Reg_Token", null);
            String regId = FirebaseInstanceId.getInstance().getToken();
            if (strToken != null  && strToken.equals(regId)) {
                Log.v(TAG, "Already registered");
            }
        }


        // With no server id there is nothing to register against, so nothing is sent.
        if(LuaJavaBridge.mSid.equals("")) {
            return;
        }
        String regId = FirebaseInstanceId.getInstance().getToken();
        // The token can be null before Firebase has issued one; registration is then skipped until
        // a later call.
        if( regId == null || regId.equals("")) {
            return;
        }

        Log.v(TAG, " my regid is " + regId);

        String sTimeZone = getTimeZone();
        String sCountry = getCountry();
        String strLanguage = Locale.getDefault().getLanguage();

        String d_adid = getAdId();
        String d_android_id = LuaJavaBridge.getDeviceId();
        String d_serial_id = "";
        try{ d_serial_id = Build.SERIAL;}catch (Exception e) {}
        // Query fields: token, whole-hour offset, country, language, ad id, device id, serial
        // (empty if reading it threw) and server id.
        String url = LuaJavaBridge.mGcmURL+ "?d_regid=" + regId + "&tz_timezone=" + sTimeZone + "&d_country=" + sCountry + "&d_language=" + strLanguage +
                    "&d_adid=" + d_adid + "&d_android_id=" + d_android_id+ "&d_serial_id=" + d_serial_id + "&d_android_server_id=" + LuaJavaBridge.mSid;
        Log.v("registerNotify","url is: " + url);

        // The Handler is built inside the UI runnable, so it binds to the main looper and
        // handleMessage runs on the main thread. It re-reads the token rather than using the
        // response body.
        s_OpenglActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Handler callBackHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String regId = FirebaseInstanceId.getInstance().getToken();
                        HelpTool.saveRegId(regId);
                    }
                };
                httpGet(url, callBackHandler);
            }
        });


    }

    /**
     * Reads to end of stream in 1024-byte chunks and decodes once at the end as UTF-8, so a
     * multi-byte character split across chunks still decodes correctly.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int len = inputStream.read(buffer);
            if (len == -1) {
                break;
            }
            bytesOut.write(buffer, 0, len);
            bytesOut.flush();
        }
        return bytesOut.toString("utf-8");
    }

    /**
     * Network work runs on its own thread because Android rejects it on the main thread. The
     * Handler gets a message only on HTTP 200; other codes and exceptions produce no callback, so
     * nothing is saved.
     */
    private static void httpGet(String urlTemp, Handler callBackHandler){
        //注意要开个线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection http = null;
                try {
                    URL url = new URL(urlTemp);
                    http = (HttpURLConnection) url.openConnection();
                    http.setDoOutput(false);
                    http.setDoInput(true);
                    http.setRequestMethod("GET");
                    http.setRequestProperty("Charset", "UTF-8");
                    http.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    http.connect();
                    if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = http.getInputStream();
                        String ret = inputStreamToString(is);
                        Log.e(TAG,"httpGet is " + ret);
                        if (callBackHandler != null) {
                            Message msg = Message.obtain();
                            msg.obj = ret;
                            callBackHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Disconnects on success and failure alike, releasing the connection.
                    if (http != null) {
                        http.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Every field, including the last, is followed by '@'. Any exception yields "", because strRet
     * is assigned only after all fields are built.
     */
    public static String GetDeviceInfo()
    {
        String strRet = "";
        try{
            PackageInfo pi = s_OpenglActivity.getPackageManager().getPackageInfo(s_OpenglActivity.getPackageName(), 0);
            StringBuilder reportText = new StringBuilder();
            // app version code
            reportText.append("versionCode:" + pi.versionCode).append("@");

            // model
            reportText.append(Build.DEVICE).append("@");
            reportText.append(Build.MANUFACTURER).append("@");

            // Android Version
            reportText.append(Build.VERSION.RELEASE).append("@");

            // Screen size
            DisplayMetrics dm = new DisplayMetrics();
            // Fills the metrics from the default display to form "width*height" in pixels, e.g.
            // "1080*1920".
            s_OpenglActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            String strPM = dm.widthPixels + "*" + dm.heightPixels;
            reportText.append(strPM).append("@");
            // Local Memory
            reportText.append(getAvailMemory()).append("/").append(getTotalMemory()).append("@");

            // Sdk API
            reportText.append("sdk:" + Build.VERSION.SDK_INT).append("@");

            //TimeZoneId
            String sTimeZone = getTimeZone();
            reportText.append("zone:" + sTimeZone).append("@");

            //get country
            String sCountry = getCountry();
            reportText.append("country:" + sCountry).append("@");
            String strLanguage = Locale.getDefault().getLanguage();
            reportText.append("language:" + strLanguage).append("@");
            //add addid
            String d_adid = getAdId();
            reportText.append("adId:" + d_adid).append("@");
            String d_android_id = LuaJavaBridge.getDeviceId();
            reportText.append("DeviceId:" + d_android_id).append("@");
            strRet = reportText.toString();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return strRet;
    }

    /**
     * Asks ActivityManager for currently available memory and formats it for display, such as
     * "1.50 GB".
     */
    public static String getAvailMemory() {// 获取android当前可用内存大小

        ActivityManager am = (ActivityManager) s_OpenglActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        //mi.availMem; 当前系统的可用内存

        return Formatter.formatFileSize(s_OpenglActivity.getBaseContext(), mi.availMem);// 将获取的内存大小规格化
    }

    /**
     * Reads the first line of /proc/meminfo and removes spaces, e.g. "MemTotal:   3861444 kB"
     * becomes "MemTotal:3861444kB"; on IOException it returns "0".
     */
    public static String getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String memTotalLine;

        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(
                    fileReader, 8192);
            memTotalLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

            bufferedReader.close();
            memTotalLine = memTotalLine.replaceAll(" ", "");
            memTotalLine.trim();
        } catch (IOException e) {
            memTotalLine = "0";
        }
         return memTotalLine;
    }
}
