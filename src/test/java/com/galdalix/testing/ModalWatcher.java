package com.galdalix.testing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * For tests: waits for a modal dialog that the code under test shows, reads it, and presses one
 * of its buttons, from a thread other than the one blocked by the dialog.
 */
public final class ModalWatcher {

	private ModalWatcher() {
	}

	/** Waits up to timeoutMillis for a showing dialog that matches. */
	public static JDialog await(Predicate<JDialog> match, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && match.test((JDialog) w)) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no such dialog within " + timeoutMillis + " ms");
	}

	/** All the text a dialog shows: labels, text components, option pane messages. */
	public static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component child : all(c)) {
			if (child instanceof JLabel) {
				sb.append(((JLabel) child).getText()).append('\n');
			} else if (child instanceof JTextComponent) {
				sb.append(((JTextComponent) child).getText()).append('\n');
			} else if (child instanceof JOptionPane) {
				sb.append(((JOptionPane) child).getMessage()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Presses the button whose text (mnemonic marks removed) is the given one, on the event thread. */
	public static void press(Container c, String buttonText) {
		for (Component child : all(c)) {
			if (child instanceof AbstractButton && buttonText.equals(((AbstractButton) child).getText().replace("&", ""))) {
				final AbstractButton b = (AbstractButton) child;
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + buttonText + " in " + text(c));
	}

	public static List<Component> all(Container c) {
		List<Component> result = new ArrayList<>();
		for (Component child : c.getComponents()) {
			result.add(child);
			if (child instanceof Container) {
				result.addAll(all((Container) child));
			}
		}
		return result;
	}

	/** The button with this text in the container, searched depth first, or null. */
	public static AbstractButton findButton(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton b = findButton((Container) child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Adds every component of this type in the container, searched depth first, to found. */
	public static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}
}
