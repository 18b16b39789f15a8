package com.galdalix.deskpdf.edit.actions;

import com.galdalix.cli.DeskCLIHandler;
import com.galdalix.cli.IFileOpener;
import com.galdalix.deskpdf.edit.LayerFileSystem;
import com.galdalix.deskpdf.edit.ModuleLifecycle;

import de.intarsys.tools.stream.StreamTools;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Timer;

import org.netbeans.junit.NbTestCase;
import org.openide.filesystems.FileUtil;

/**
 * The editor test drive from Reader (the program's edition when the edition resource is absent):
 * Help > Test Drive copies the shipped TestDrive.pdf, opens it and injects the editor layers; the
 * end action goes back to the Reader layers. The reader-mode toggle is run inside the test drive,
 * the one Reader state in which ModuleLifecycle counts the stored reader mode.
 */
public class TestDriveTest extends NbTestCase {

	private static final String BEGIN = "Menu/Help/com-galdalix-deskpdf-edit-actions-EditorBeginTestDriveAction.shadow";
	private static final String END = "Menu/Help/com-galdalix-deskpdf-edit-actions-EditorEndTestDriveAction.shadow";
	private static final String DELETE_PAGE = "Menu/Page/com-galdalix-deskpdf-edit-actions_DeletePage.shadow";

	public TestDriveTest(String name) {
		super(name);
	}

	@Override
	protected boolean runInEQ() {
		return true;
	}

	private final List<File> opened = new ArrayList<File>();
	private Object[] saved;

	/** Closes every dialog the actions show (the end question then counts as "Not Now"). */
	private final Timer dialogCloser = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isVisible()) {
					w.dispose();
				}
			}
		}
	});

	private static Field field(String name) throws Exception {
		Field f = ModuleLifecycle.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Override
	protected void setUp() throws Exception {
		saved = new Object[] {field("currentMode").get(null), field("readerMode").get(null), field("inEditorTrialMode").get(null)};
		new DeskCLIHandler().setFileOpener(new IFileOpener() {
			public void open(File f, boolean promptForPath) {
				opened.add(f);
			}
		});
		dialogCloser.start();
	}

	@Override
	protected void tearDown() throws Exception {
		dialogCloser.stop();
		field("currentMode").set(null, saved[0]);
		field("readerMode").set(null, saved[1]);
		field("inEditorTrialMode").set(null, saved[2]);
		LayerFileSystem.ejectLayers();
		DeskCLIHandler.INSTANCE = null;
	}

	public void testBeginAndEndTestDriveSwitchModeAndLayers() throws Exception {
		// restored() resolves the edition this way: no edition resource is shipped, so Reader
		Method setMode = ModuleLifecycle.class.getDeclaredMethod("setMode", ModuleLifecycle.Mode.class);
		setMode.setAccessible(true);
		setMode.invoke(null, ModuleLifecycle.Mode.Default);
		assertEquals(ModuleLifecycle.Mode.Reader, ModuleLifecycle.getCurrentMode());
		assertTrue(ModuleLifecycle.isInReaderMode());
		assertNotNull(FileUtil.getConfigFile(BEGIN));
		assertNull(FileUtil.getConfigFile(DELETE_PAGE));

		new EditorBeginTestDriveAction().actionPerformed(null);
		assertTrue(ModuleLifecycle.isInEditorTrialMode());
		assertFalse(ModuleLifecycle.isInReaderMode());
		assertNotNull("the editor layer is in", FileUtil.getConfigFile(DELETE_PAGE));
		assertNotNull(FileUtil.getConfigFile(END));
		assertNull(FileUtil.getConfigFile(BEGIN));
		assertEquals("a fresh copy of the shipped test drive is opened", 1, opened.size());
		assertEquals("TestDrive.pdf", opened.get(0).getName());
		assertTrue(Arrays.equals(StreamTools.toByteArray(getClass().getResourceAsStream("/resources/TestDrive.pdf")),
				StreamTools.toByteArray(new FileInputStream(opened.get(0)))));

		// the reader-mode toggle: Temporary hides the editor, pressing it again brings it back
		ToggleReaderModeAction toggle = new ToggleReaderModeAction();
		toggle.actionPerformed(null);
		assertEquals(ModuleLifecycle.ReaderMode.Temporary, ModuleLifecycle.getReaderMode());
		assertTrue(toggle.getMenuPresenter().isSelected());
		assertNull(FileUtil.getConfigFile(DELETE_PAGE));
		toggle.actionPerformed(null);
		assertEquals(ModuleLifecycle.ReaderMode.No, ModuleLifecycle.getReaderMode());
		assertFalse(toggle.getMenuPresenter().isSelected());
		assertNotNull(FileUtil.getConfigFile(DELETE_PAGE));

		new EditorEndTestDriveAction().actionPerformed(null);
		assertFalse(ModuleLifecycle.isInEditorTrialMode());
		assertTrue(ModuleLifecycle.isInReaderMode());
		assertNotNull(FileUtil.getConfigFile(BEGIN));
		assertNull(FileUtil.getConfigFile(END));
		assertNull("the editor layer is out", FileUtil.getConfigFile(DELETE_PAGE));
		assertEquals(ModuleLifecycle.Mode.Reader, ModuleLifecycle.getCurrentMode());
	}

	public void testTutorialOpensShippedTutorial() throws Exception {
		new EditorTutorialAction().actionPerformed(null);
		assertEquals(1, opened.size());
		assertEquals("EditorTutorial.pdf", opened.get(0).getName());
		assertTrue(Arrays.equals(StreamTools.toByteArray(getClass().getResourceAsStream("/resources/EditorTutorial.pdf")),
				StreamTools.toByteArray(new FileInputStream(opened.get(0)))));
	}
}
