/*
 * Each list is one JSON array string under its own key, and every change reads the whole array,
 * edits it in memory and writes it back with commit. The methods are synchronized so that two
 * threads cannot interleave a read and a write and lose an entry.
 */
package com.obdavex.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the SDK's unsent requests and events in SharedPreferences, so that they outlive the process.
 */
public class DataStorage {

	private static final String PREFERENCES = "FYDATA_STORE";
	private static final String CONNECTIONS = "CONNECTIONS";
	private static final String EVENTS = "EVENTS";

	private final SharedPreferences preferences;

	public DataStorage(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public synchronized List<String> connections() {
		return load(CONNECTIONS);
	}

	public synchronized void addConnection(String request) {
		List<String> list = load(CONNECTIONS);
		list.add(request);
		save(CONNECTIONS, list);
	}

	public synchronized void removeConnection(String request) {
		List<String> list = load(CONNECTIONS);
		// Only the first equal string is removed, so a duplicate request stays stored for a later
		// send.
		list.remove(request);
		save(CONNECTIONS, list);
	}

	public synchronized List<String> events() {
		return load(EVENTS);
	}

	public synchronized void addEvent(String event) {
		List<String> list = load(EVENTS);
		list.add(event);
		save(EVENTS, list);
	}

	public synchronized void removeEvents(Collection<String> events) {
		List<String> list = load(EVENTS);
		// removeAll drops every stored copy that equals any of the given events.
		list.removeAll(events);
		save(EVENTS, list);
	}

	private List<String> load(String key) {
		List<String> list = new ArrayList<String>();
		try {
			// A missing key reads as "[]", which gives an empty list; unreadable JSON is logged,
			// and the entries read so far are returned.
			JSONArray array = new JSONArray(preferences.getString(key, "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private void save(String key, List<String> list) {
		preferences.edit().putString(key, new JSONArray(list).toString()).commit();
	}
}
