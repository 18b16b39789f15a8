package com.galdalix.deskpdf.app;

import java.util.Collection;
import junit.framework.Test;
import org.netbeans.junit.NbModuleSuite;
import org.netbeans.junit.NbTestCase;

/**
 * Starts the built application (all clusters) and checks that the editor module is enabled.
 * Platform classes are reached through the context class loader, as the module system loads them.
 */
public class ApplicationTest extends NbTestCase {

	public static Test suite() {
		return NbModuleSuite.createConfiguration(ApplicationTest.class)
				.clusters(".*").enableModules(".*").gui(false).failOnException(java.util.logging.Level.OFF)
				.suite();
	}

	public ApplicationTest(String n) {
		super(n);
	}

	public void testModuleIsEnabled() throws Exception {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Class<?> lookup = cl.loadClass("org.openide.util.Lookup");
		Class<?> moduleInfo = cl.loadClass("org.openide.modules.ModuleInfo");
		Object def = lookup.getMethod("getDefault").invoke(null);
		Collection<?> modules = (Collection<?>) lookup.getMethod("lookupAll", Class.class).invoke(def, moduleInfo);
		boolean found = false;
		for (Object m : modules) {
			if ("com.galdalix.deskpdf".equals(moduleInfo.getMethod("getCodeNameBase").invoke(m))) {
				assertTrue("module enabled", (Boolean) moduleInfo.getMethod("isEnabled").invoke(m));
				found = true;
			}
		}
		assertTrue("module com.galdalix.deskpdf present", found);
	}
}
