package com.galdalix.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.netbeans.CLIHandler;
import org.netbeans.junit.NbTestCase;

/**
 * The launcher's argument rules: existing .pdf files open (relative ones against the caller's
 * folder), "-p" asks for Save As for the files after it, everything else is skipped, every
 * argument is consumed, and files that arrive before the opener is set wait for it.
 */
public class DeskCLIHandlerTest extends NbTestCase {

	public DeskCLIHandlerTest(String name) {
		super(name);
	}

	private final List<String> opened = new ArrayList<String>();

	private final IFileOpener recorder = new IFileOpener() {
		public void open(File f, boolean promptForPath) {
			opened.add(f.getName() + (promptForPath ? " -p" : ""));
		}
	};

	/** The Args a launcher call hands over; its constructor is not public. */
	private static CLIHandler.Args args(String currentDir, String... arguments) throws Exception {
		Constructor<CLIHandler.Args> ctor = CLIHandler.Args.class.getDeclaredConstructor(String[].class, java.io.InputStream.class, java.io.OutputStream.class, java.io.OutputStream.class, String.class);
		ctor.setAccessible(true);
		return ctor.newInstance(arguments, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), new ByteArrayOutputStream(), currentDir);
	}

	public void testArgumentsAreFilteredAndQueuedUntilTheOpenerIsSet() throws Exception {
		File dir = getWorkDir();
		for (String name : new String[] { "a.pdf", "b.PDF", "c.pdf", "notes.txt" }) {
			new File(dir, name).createNewFile();
		}
		new File(dir, "folder.pdf").mkdir();
		DeskCLIHandler handler = new DeskCLIHandler();

		CLIHandler.Args first = args(dir.getPath(), "a.pdf", "missing.pdf", "notes.txt", "folder.pdf", "-p", new File(dir, "b.PDF").getPath());
		assertEquals(0, handler.cli(first));
		assertEquals("every argument is consumed", Arrays.asList(new String[6]), Arrays.asList(first.getArguments()));
		assertTrue("nothing opens before the opener is set", opened.isEmpty());

		handler.setFileOpener(recorder);
		assertEquals(Arrays.asList("a.pdf", "b.PDF -p"), opened);

		// a later call: -p does not carry over, and a second opener is ignored
		handler.setFileOpener(new IFileOpener() {
			public void open(File f, boolean promptForPath) {
				fail("only the first opener is used");
			}
		});
		handler.cli(args(dir.getPath(), "c.pdf"));
		assertEquals(Arrays.asList("a.pdf", "b.PDF -p", "c.pdf"), opened);
	}
}
