/*
 * Each event is a JSON object string holding its key, optional segmentation, a count and a
 * timestamp in seconds, kept in DataStorage's event list. Reading and recording are synchronized
 * on the queue, so an event recorded during events() cannot land between the read and the removal
 * and be lost.
 */
package com.obdavex.android.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Stores recorded events until they are handed to ConnectionQueue as one JSON array.
 */
public class EventQueue {

	private final DataStorage dataStorage;

	public EventQueue(DataStorage dataStorage) {
		this.dataStorage = dataStorage;
	}

	public int size() {
		return dataStorage.events().size();
	}

	/**
	 * Returns the stored events as one JSON array string and removes them.
	 */
	public synchronized String events() {
		List<String> events = dataStorage.events();
		JSONArray array = new JSONArray();
		for (String event : events) {
			array.put(SDKJsonUtil.stringToJson(event));
		}
		// From here on, the events exist only in the returned string.
		dataStorage.removeEvents(events);
		return array.toString();
	}

	public synchronized void recordEvent(String key, Map<String, String> segmentation) {
		try {
			JSONObject event = new JSONObject();
			event.put("key", key);
			if (segmentation != null) {
				event.put("segmentation", new JSONObject(segmentation));
			}
			event.put("count", 1);
			event.put("timestamp", System.currentTimeMillis() / 1000);
			dataStorage.addEvent(event.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
