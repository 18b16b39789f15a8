/*
 * Routes requests to open PDF files, whether from command-line arguments or from a native Mac
 * event hook, to a single opener. Requests that arrive before an opener is set are queued in
 * arrival order and replayed when setFileOpener is first called. Later calls to setFileOpener are
 * ignored. On Mac, poll must be called repeatedly to drain files delivered natively.
 */
package com.galdalix.cli;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.CLIHandler;

public final class DeskCLIHandler extends CLIHandler {
	public static boolean WARMED_UP = false;
	public static DeskCLIHandler INSTANCE = null;

	private static final boolean IS_MAC;

	public DeskCLIHandler() {
		super(3);
		if (IS_MAC) {
			nativeInstallEventHandler();
		}
		INSTANCE = this;
	}

	public final synchronized IFileOpener getFileOpener() {
		return opener;
	}

	public final synchronized void setFileOpener(IFileOpener opener_) {
		if (opener != null) {
			return;
		}
		opener = opener_;
		for (FileToOpen f : files) {
			open(f);
		}
		files.clear();
	}

	/**
	 * Takes at most one pending native file per call. INSTANCE must already be set by the
	 * constructor.
	 */
	public static void poll() {
		if (IS_MAC) {
			String nextFile = nativePollOpenFile();
			if (nextFile != null) {
				File f = new File(nextFile);
				// files from the temporary folder are opened with a save-as prompt
				INSTANCE.open(new FileToOpen(f, f.getAbsolutePath().contains("/var/folders")));
			}
		}
	}

	@Override
	protected int cli(Args args) {
		String[] arguments = args.getArguments();
		boolean promptForSaveAsOnOpen = false;
		// A "-p" flag affects only the PDFs that follow it. Every slot is nulled, so each argument
		// is marked as handled.
		for (int i = 0; i < arguments.length; ++i) {
			if (arguments[i] != null) {
				String arg = arguments[i];
				if (arg.trim().equalsIgnoreCase("-p")) {
					promptForSaveAsOnOpen = true;
				} else if (arg.toLowerCase().endsWith(".pdf")) {
					File f = new File(arg);
					// Relative paths resolve against the caller's directory, so "a.pdf" from
					// /home/x becomes /home/x/a.pdf. Missing paths and directories are skipped.
					f = f.isAbsolute() || args.getCurrentDirectory() == null ? f : new File(args.getCurrentDirectory(), arg);
					if (f.exists() && f.isFile()) {
						open(new FileToOpen(f, promptForSaveAsOnOpen));
					}
				}
			}
			arguments[i] = null;
		}
		return 0;
	}

	protected void usage(PrintWriter w) {
		w.println("Usage: deskpdf ([PDF Files to open])");
	}

	private static native void nativeInstallEventHandler();
	private static native String nativePollOpenFile();

	private IFileOpener opener;

	private List<FileToOpen> files = new ArrayList<>();

	/**
	 * Synchronized with setFileOpener, so no request is queued after the queue has been replayed.
	 */
	private synchronized void open(FileToOpen f) {
		if (opener != null) {
			opener.open(f.file, f.promptForSaveAsOnOpen);
		} else {
			files.add(f);
		}
	}

	private static class FileToOpen {
		File file;
		boolean promptForSaveAsOnOpen;

		FileToOpen(File file, boolean promptForSaveAsOnOpen) {
			this.file = file;
			this.promptForSaveAsOnOpen = promptForSaveAsOnOpen;
		}
	}

	static {
		String sos = System.getProperty("os.name").toLowerCase();
		IS_MAC = sos.contains("mac os x");
		if (IS_MAC) {
			System.loadLibrary("NativeCLI");
		}
	}
}
