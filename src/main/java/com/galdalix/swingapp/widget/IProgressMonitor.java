package com.galdalix.swingapp.widget;

/**
 * Polled by long operations for cancellation and fed their progress. ProgressMonitorDialog runs
 * the operation on its own worker thread and is asked isCanceled between units. UNKNOWN has the
 * same value as IWork.INDETERMINATE.
 */
public interface IProgressMonitor {

	// ========================
	// Attributes
	// ========================
	public static final int UNKNOWN = -1;
	
	// ========================
	// Methods
	// ========================

	/**
	 * Returns whether the operation  must be cancelled. 
	 * @return boolean true if operation was cancelled.
	 */
	public abstract boolean isCanceled();

	/**
	 * The <code>beginTask</code> method begin the top level task. Use <code>subTask</code> method calls 
	 * subTask for smaller sub-tasks. This should only be called once.
	 *
	 * @param name the name (or description) of the main task
	 * @param totalWork the total number of work units into which the main task is been subdivied. If the value is <code>IProgressMonitor.UNKNOWN</code> the implemntation is free to indicate progress in a way which doesn not require the total number of work units in advance.
	 */
	public abstract void beginTask(String name, int totalWork);

	/**
	 * Sets the name of the current subtask.
	 * @param subtaskName the name (or description) of the subtask
	 */
	public abstract void subTask(String subtaskName);

	/**
	 * The <code>worked</code> method is called to represent that a given amount of work has been completed. This amount is a delta from the last call.
	 * 
	 */
	public abstract void worked(int work);

	/**
	 * Notifies that the main task is complete.
	 */
	public abstract void done();
}
