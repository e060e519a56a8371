package com.allalin.androidreader.exception;

import com.allalin.androidreader.extra.TMLog;

/**
 * Logs an uncaught exception of the current thread through TMLog and then hands it on to the
 * handler that was there before.
 */
public class TMExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String threadName;
	private final Thread.UncaughtExceptionHandler previous;

	private TMExceptionHandler(String threadName, Thread.UncaughtExceptionHandler previous) {
		this.threadName = threadName;
		this.previous = previous;
	}

	/**
	 * Installs the handler on the current thread. A second call on the same thread changes nothing,
	 * so a recreated activity does not chain handlers.
	 */
	public static void init(String threadName) {
		TMLog.ed(TMExceptionHandler.class, "init");
		Thread thread = Thread.currentThread();
		Thread.UncaughtExceptionHandler current = thread.getUncaughtExceptionHandler();
		if (!(current instanceof TMExceptionHandler)) {
			thread.setUncaughtExceptionHandler(new TMExceptionHandler(threadName, current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		TMLog.ed(getClass(), "uncaughtException");
		TMLog.e(getClass(), "Uncaught exception on " + threadName, throwable);
		TMLog.flush();
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
