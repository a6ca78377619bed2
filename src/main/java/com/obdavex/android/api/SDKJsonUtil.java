/*
 * Converts between maps, JSON objects and JSON text for the SDK's requests and saved config.
 * mapToJsonString turns nested maps into nested JSON objects by recursing and parsing each result
 * back through stringToJson. stringToJson never returns null, so callers can query its result
 * directly.
 */
package com.obdavex.android.api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKJsonUtil {
	
	@SuppressWarnings("unchecked")
	public static String mapToJsonString(Map<String, Object> sourceMap) {
		String jsonStr = "";
		// A null map gives an empty string, but a JSONException gives null. For example, {a=1,
		// b={c=2}} becomes an object whose b holds {"c":2}.
		if (sourceMap != null) {
			try {
				JSONObject jsonObj = new JSONObject();
				Object value = null;

				for (String key : sourceMap.keySet()) {
					value = sourceMap.get(key);
					if (sourceMap.get(key) instanceof Map<?, ?>) {
						value = stringToJson(mapToJsonString((Map<String, Object>) sourceMap
								.get(key)));
					}
					jsonObj.put(key, value);
				}
				jsonStr = jsonObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				jsonStr = null;
			}
		}
		return jsonStr;
	}

	public static JSONObject stringToJson(String dataStr) {
		JSONObject jsonObj = new JSONObject();
		if(dataStr != null){
			try {
				jsonObj = new JSONObject(dataStr);
			} catch (JSONException e) {
				// invalid JSON yields an empty object
			}
		}
		return jsonObj;
	}

	/**
	 * A null object gives an empty string, not null.
	 */
	public static String JsonToString(JSONObject jsonObject){
		String dataStr = "";
		if(jsonObject != null){
			dataStr = jsonObject.toString();
		}
		return dataStr;
	}

}
