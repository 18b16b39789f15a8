package com.galdalix.swingapp.util;

import java.util.Iterator;

/** <p>Represents a unit of work. This can do a lot of things.
 *  Eg: converting a document to PDF.</p>
 */
public interface IWork {

	// ==================
	// Work STATE
	// ==================
	/** An indeterminate value: -1, which mean "we don't know" */
	int INDETERMINATE			= -1;

	/** Work initial state */
	int READY						= 0;
	
	/** Work state is: running */
	int RUNNING					= 1;

	/** Work state is: Pause */
	int PAUSE_REQUESTED		= 2;
	
	/** Work state is: Paused, because it was paused */
	int PAUSED					= 3;
	
	/** Work state is: STOP_REQUESTED */
	int STOP_REQUESTED 		= 4; 
	
	/** Work state is: STOPPED */
	int STOPPED 				= 5; 
	
	/** Work state is:COMPLETED */
	int COMPLETED 				= 6; 
	
	/** Work state is:ERROR */
	int ERROR 				= 7;
	
	// ==========================
	// Attributes Getters
	// ==========================
	abstract String getName();
	abstract String getTargetName();
	abstract int getUnitsAlreadyWorked();
	/**
	 * May return INDETERMINATE (-1) when the total is unknown. This is the same value as
	 * IProgressMonitor.UNKNOWN, so it can go to beginTask unchanged.
	 */
	abstract int getTotalUnits();
	/**
	 * Returns one of the state constants above, READY through ERROR (0 to 7).
	 */
	abstract int getState();

	// ==========================
	// Processing
	// ==========================
	
	/** Starts (or restarts) the work and returns an iterator.<br>
	 *  <p>The <code>Iterator</code> returned will give callbacks for each units of work necessary to completing the work job.
	 *  A <code>Unit Of Work</code> can be block of code that do something.
	 *  
	 *   Eg:
	 * 	 * <pre><code> Iterator&lt;IUnitOfWork&gt; itr = w.start();
	 * 	 * while(itr.hasNext()) itr.next().run();
	 *  </code></pre>
	 *  
	 * <p>That block can be run between <code>itr.next()</code>, then the display can be updated, the cancel button enabled.</p>
	 */
	abstract Iterator start();
 
	/**
	 * newState is one of the state constants. WidgetUtil sets STOPPED after a cancel and COMPLETED
	 * otherwise.
	 */
	abstract void setState(int newState, Object info);

	abstract void setError(String string, Throwable error);
}
