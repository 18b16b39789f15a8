package com.galdalix;

import java.util.concurrent.TimeoutException;

/**
 * Runs work with a time limit, for the command-line programs (AnnotationManager, Rasterizer).
 */
public class ThreadManager {

	/**
	 * Runs the job on its own thread and waits at most timeLimit milliseconds for it. An unchecked
	 * exception or error of the job is rethrown here. When the time is up the job is interrupted
	 * and TimeoutException is thrown; the job thread is a daemon, so it does not keep the JVM
	 * alive.
	 */
	public static void runWithTimeLimit(Runnable job, long timeLimit) throws TimeoutException {
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		}, "ThreadManager job");
		thread.setDaemon(true);
		thread.start();
		try {
			thread.join(timeLimit);
		} catch (InterruptedException e) {
			thread.interrupt();
			Thread.currentThread().interrupt();
			throw new TimeoutException("interrupted while waiting for the job");
		}
		if (thread.isAlive()) {
			thread.interrupt();
			throw new TimeoutException("job did not finish within " + timeLimit + " ms");
		}
		if (failure[0] instanceof RuntimeException) {
			throw (RuntimeException) failure[0];
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
	}
}
