package com.galdalix.swingapp.widget;

/**
 * ProgressIndicatorAdapter queues every call on the event dispatch thread, so callers may use it
 * from worker threads.
 */
public interface IProgressIndicator {

	/***
	 * Animated Mode: indeterminate progress
	 */
	public abstract void beginAnimatedTask();
	
	/**
	 * Switches to determinate mode with progress from 0 to max.
	 */
	public abstract void beginTask(int max);
	
	/** Advances the worked state by the given amount of work. The work is used as a delta from the last time it was called.
	 * @param work the amount of work done since the last call
	 */
	public abstract void worked(double work);

	/** Send whatever work is needed to complete the progress indicator.
	 */
	public abstract void sendRemainingWork();

	/** Done */
	public abstract void done();
	
	/** Runs the given runnable repeatedly on a timer.
	 * 
	 * @param milliseconds To disable, just pass <code>-1</code> for this parameter. 
	 * @param run the runnable to execute on each timer tick
	 */
	public abstract void timerExec(int milliseconds, Runnable run);

}
