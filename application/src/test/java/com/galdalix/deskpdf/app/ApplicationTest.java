/*
 * Starts the full application headless with every cluster and module enabled, then checks the
 * state that the edit module sets up at start-up. Platform and module classes are not on the
 * test's class path, so every check goes through reflection: cl() fetches the module-aware class
 * loader from the default Lookup, call() runs a static method by name on a class loaded there, and
 * configFile() tests whether a layer entry exists. Which menu entries exist shows which layer is
 * injected. testTestDriveAndReaderModeRules changes the shared lifecycle state and restores it in
 * a finally block.
 */
package com.galdalix.deskpdf.app;

import java.lang.reflect.Method;
import java.util.Collection;
import junit.framework.Test;
import org.netbeans.junit.NbModuleSuite;
import org.netbeans.junit.NbTestCase;

/**
 * Starts the built application (all clusters) and checks the start-up state that ModuleLifecycle builds.
 * Platform and module classes are reached through the context class loader, as the module system loads them.
 */
public class ApplicationTest extends NbTestCase {

	/**
	 * Layer paths of menu entries; whether each exists in the config filesystem shows which mode's
	 * layer is injected at that moment.
	 */
	private static final String BEGIN_TEST_DRIVE = "Menu/Help/com-galdalix-deskpdf-edit-actions-EditorBeginTestDriveAction.shadow";
	private static final String END_TEST_DRIVE = "Menu/Help/com-galdalix-deskpdf-edit-actions-EditorEndTestDriveAction.shadow";
	private static final String SELECT_TOOL = "Menu/Tools/com-galdalix-deskpdf-edit-tools_Select.shadow";

	/**
	 * clusters(".*") and enableModules(".*") load everything that was built, and
	 * failOnException(Level.OFF) keeps logged exceptions from failing the suite.
	 */
	public static Test suite() {
		return NbModuleSuite.createConfiguration(ApplicationTest.class)
				.clusters(".*").enableModules(".*").gui(false).failOnException(java.util.logging.Level.OFF)
				.suite();
	}

	public ApplicationTest(String n) {
		super(n);
	}

	/**
	 * The ClassLoader registered in the default Lookup can see every enabled module, so classes of
	 * other modules resolve through it.
	 */
	private ClassLoader cl() throws Exception {
		Class<?> lookup = Thread.currentThread().getContextClassLoader().loadClass("org.openide.util.Lookup");
		Object def = lookup.getMethod("getDefault").invoke(null);
		return (ClassLoader) lookup.getMethod("lookup", Class.class).invoke(def, ClassLoader.class);
	}

	/**
	 * Matches only on name and argument count, not on parameter types, and invokes with a null
	 * target, so it only works for static methods. If two overloads have the same count, whichever
	 * getMethods lists first is called.
	 */
	private Object call(String cls, String name, Object... args) throws Exception {
		for (Method m : cl().loadClass(cls).getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * getConfigFile returns null when nothing exists at the path, so this is true only while the
	 * entry is present.
	 */
	private boolean configFile(String path) throws Exception {
		return call("org.openide.filesystems.FileUtil", "getConfigFile", path) != null;
	}

	/**
	 * Resolves a constant of the nested enum through valueOf, so it compares equal to what
	 * getReaderMode returns.
	 */
	private Object readerMode(String name) throws Exception {
		Class<?> rm = cl().loadClass("com.galdalix.deskpdf.edit.ModuleLifecycle$ReaderMode");
		return rm.getMethod("valueOf", String.class).invoke(null, name);
	}

	public void testModuleIsEnabled() throws Exception {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Class<?> lookup = cl.loadClass("org.openide.util.Lookup");
		Class<?> moduleInfo = cl.loadClass("org.openide.modules.ModuleInfo");
		Object def = lookup.getMethod("getDefault").invoke(null);
		Collection<?> modules = (Collection<?>) lookup.getMethod("lookupAll", Class.class).invoke(def, moduleInfo);
		boolean found = false;
		for (Object m : modules) {
			// Any number of entries may match; the test fails only if none matches or a matching
			// one is disabled.
			if ("com.galdalix.deskpdf".equals(moduleInfo.getMethod("getCodeNameBase").invoke(m))) {
				assertTrue("module enabled", (Boolean) moduleInfo.getMethod("isEnabled").invoke(m));
				found = true;
			}
		}
		assertTrue("module com.galdalix.deskpdf present", found);
	}

	/** The program starts in Reader mode with the Reader's layer injected: the test drive can begin. */
	public void testStartsInReaderModeWithReaderLayers() throws Exception {
		String ml = "com.galdalix.deskpdf.edit.ModuleLifecycle";
		assertEquals("Reader", call(ml, "getCurrentMode").toString());
		assertEquals(readerMode("Yes"), call(ml, "getReaderMode"));
		assertTrue(configFile(BEGIN_TEST_DRIVE));
		assertFalse(configFile(END_TEST_DRIVE));
		assertFalse("no editor tools in Reader mode", configFile(SELECT_TOOL));
		assertNotNull("Open registered for the start page", call("org.openide.filesystems.FileUtil", "getConfigObject", "Actions/File/OpenAction.instance", javax.swing.Action.class));
	}

	/** Test drive on and off switch the mode's reader flag and the injected layers; a Reader ignores the toggle. */
	public void testTestDriveAndReaderModeRules() throws Exception {
		String ml = "com.galdalix.deskpdf.edit.ModuleLifecycle";
		// Outside a test drive the call must have no effect: the next assertion expects Yes, not
		// No.
		call(ml, "setReaderMode", readerMode("No"));
		assertEquals("outside a test drive the Reader stays in reader mode", readerMode("Yes"), call(ml, "getReaderMode"));
		// The finally block ends the test drive even when an assertion fails, so the shared
		// lifecycle state is reset.
		try {
			call(ml, "setInEditorTrialMode", true);
			assertTrue((Boolean) call(ml, "isInEditorTrialMode"));
			assertFalse((Boolean) call(ml, "isInReaderMode"));
			assertTrue("editor layer injected", configFile(SELECT_TOOL));
			assertTrue(configFile(END_TEST_DRIVE));
			assertFalse(configFile(BEGIN_TEST_DRIVE));
			call(ml, "setReaderMode", readerMode("Temporary"));
			assertEquals("during a test drive the toggle counts", readerMode("Temporary"), call(ml, "getReaderMode"));
		} finally {
			call(ml, "setInEditorTrialMode", false);
		}
		// Leaving the test drive must restore Yes and swap the layers back: the begin entry
		// returns and the editor tool disappears.
		assertEquals(readerMode("Yes"), call(ml, "getReaderMode"));
		assertTrue(configFile(BEGIN_TEST_DRIVE));
		assertFalse(configFile(SELECT_TOOL));
	}
}
