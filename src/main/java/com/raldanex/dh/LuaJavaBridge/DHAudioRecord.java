/*
 * Records microphone audio to an AMR-NB file through one shared static MediaRecorder, and reads
 * clip lengths with a throwaway MediaPlayer. Callers run prepareRecord, then startRecord, then
 * stopRecord, which returns the clip's duration; getMaxAmplitude can be polled in between.
 */
package com.raldanex.dh.LuaJavaBridge;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class DHAudioRecord {
	public static final String LOG_TAG = "DHAudioRecord";
	private static String mFileName = null;

	private static MediaRecorder mRecorder = null;


	/**
	 * Returns 0 when no recorder exists or it is in the wrong state, so it can be polled at any
	 * time.
	 */
	public static int getMaxAmplitude() {
		int ret = 0;
		try {
			if(mRecorder != null) {
				ret = mRecorder.getMaxAmplitude();
			}
		} catch(IllegalStateException e) {
			Log.e(LOG_TAG, "getMaxAmplitude() failed" + e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Duration in milliseconds, or 0 if the file cannot be opened or prepared; the player is
	 * always released in finally.
	 */
	public static int getDuration(String file) {
		int duration = 0;
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(file);
			mp.prepare();
			duration = mp.getDuration();
		} catch(IllegalStateException e) {
			Log.e(LOG_TAG, "get duration prepare() failed" + e.getMessage() + file);
		} catch(IllegalArgumentException e) {
			Log.e(LOG_TAG, "get duration prepare() failed" + e.getMessage() + file);
		} catch(IOException e) {
			Log.e(LOG_TAG, "get duration prepare() failed" + e.getMessage() + file);
		} finally {
			mp.release();
		}
		return duration;
	}
	
	/**
	 * Returns 1 when the recorder is prepared and 0 otherwise; any recording already running is
	 * stopped and released first.
	 */
	public static int prepareRecord(String file) {
		int ret = 1;
		stopRecord();
		
		mFileName = file;
		mRecorder = new MediaRecorder();
		mRecorder.setAudioChannels(1);
		mRecorder.setAudioEncodingBitRate(5900);
		
		// MediaRecorder needs the source set before the output format, and the format before the
		// encoder.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(LOG_TAG, "prepare() failed" + e.getMessage() + mFileName);
			mRecorder.release();
			mRecorder = null;
			ret = 0;
		}

		return ret;
	}

	public static void startRecord() {
		try {
			if(mRecorder != null) {
				mRecorder.start();
			}
		} catch(RuntimeException e) {
			Log.e(LOG_TAG, "start() failed" + e.getMessage() + mFileName);
			mRecorder.release();
			mRecorder = null;
		}
	}


	/**
	 * The recorder is released before the file is measured; returns 0 when nothing was recording
	 * or stop fails.
	 */
	public static int stopRecord() {

		try {
			if(mRecorder != null) {
				mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                return DHAudioRecord.getDuration(mFileName);
			}
		} catch(RuntimeException e) {
			Log.e(LOG_TAG, "stop() failed" + e.getMessage() + mFileName);
			mRecorder.release();
			mRecorder = null;
		}
        return 0;
	}

}
