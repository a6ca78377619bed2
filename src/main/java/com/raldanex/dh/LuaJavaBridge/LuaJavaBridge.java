/*
 * Gives Lua the device UUID, forwards Google sign-in results to Lua global functions, and checks a
 * purchase with the game server.
 */
package com.raldanex.dh.LuaJavaBridge;

import com.obdavex.android.api.DeviceInfo;
import com.obdavex.android.api.SDKUrlConnection;

import org.cocos2dx.help.HelpTool;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The game's Java side of its Lua bridge. mSid, mGcmURL and mPayURL are set by the game.
 */
public class LuaJavaBridge {

	public static String mSid = "";
	public static String mGcmURL = "";
	public static String mPayURL = "";

	public static String getDeviceId() {
		return DeviceInfo.getDeviceUUID(HelpTool.s_OpenglActivity);
	}

	public static void bindGoogleCallBack(String token) {
		callLua("bindGoogleCallBack", token);
	}

	public static void setGoogleTokenErrMsg(String message) {
		callLua("setGoogleTokenErrMsg", message);
	}

	private static void callLua(final String functionName, final String value) {
		// queueEvent runs the call on the GL surface view's render thread rather than the
		// caller's, so the Lua function runs there.
		HelpTool.s_OpenglActivity.getGLSurfaceView().queueEvent(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, value);
			}
		});
	}

	/**
	 * Posts the purchase, its signature and mSid to mPayURL, blocking. Returns the code the game
	 * server answers, or -1 when there is no answer.
	 */
	public static int verifyPayment(String signedData, String signature) {
		try {
			String body = "signedData=" + URLEncoder.encode(signedData, "UTF-8")
					+ "&signature=" + URLEncoder.encode(signature, "UTF-8")
					+ "&sid=" + URLEncoder.encode(mSid, "UTF-8");
			// doPost blocks the calling thread for the whole round trip.
			String result = new SDKUrlConnection().doPost(mPayURL, body);
			// The reply is trimmed and read as an integer: " 1\n" gives 1, while "ok" or an empty
			// body gives -1, the same as no answer.
			return result == null ? -1 : Integer.parseInt(result.trim());
		} catch (UnsupportedEncodingException | NumberFormatException e) {
			return -1;
		}
	}
}
