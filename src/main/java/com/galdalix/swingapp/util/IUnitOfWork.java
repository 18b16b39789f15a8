package com.galdalix.swingapp.util;

/** <p>Represents a unit of work in a larger job. Unit Of Work can be block of code that do something.
 * That block can then be run, then the display can be updated, the cancel button enabled.</p>
 */
public interface IUnitOfWork extends Runnable {

	/**
	 * @return Name of this particular unit of work 
	 */
	public abstract String getSubtaskName();

}
