/*
 * Installs one process-wide uncaught-exception handler that turns the throwable into a class name,
 * message and printed stack for FYData, then passes it to the earlier handler.
 */
package com.obdavex.android.api;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports uncaught exceptions through FYData, then hands them on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Calling init again does nothing, because this check keeps the handler from recording
		// itself as its own predecessor, which would loop forever.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stack = new StringWriter();
		ex.printStackTrace(new PrintWriter(stack));
		FYData.getInstance().doReportCrash(ex.getClass().getName(), ex.getMessage(), stack.toString());
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
