package com.galdalix.swingapp.widget;

/**
 * Dialog Interface
 */
public interface IDialog {
	/**
	 * Codes returned by invoke. They start at 1, so 0 means no code was set.
	 */
	public static final int OK			= 1;
	public static final int CANCEL	= 2;
	public static final int YES		= 3;
	public static final int NO			= 4;

	/** Invoke Dialog
	 * @return Returns one of the require value defined in this interface.
	 */
	public abstract int invoke();
}
