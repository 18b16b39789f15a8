/*
 * Callback that opens a file, optionally prompting for a save-as path.
 */
package com.galdalix.cli;

import java.io.File;

public interface IFileOpener {
	void open(File f, boolean promptForPath);
}
