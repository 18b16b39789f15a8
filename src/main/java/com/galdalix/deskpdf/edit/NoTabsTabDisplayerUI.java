package com.galdalix.deskpdf.edit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import org.netbeans.swing.tabcontrol.TabDisplayer;
import org.netbeans.swing.tabcontrol.plaf.AbstractViewTabDisplayerUI;

/**
 * View tab displayer that takes no room and paints nothing, so view modes show their component
 * without a tab strip. Installed as "ViewTabDisplayerUI" by ModuleLifecycle.restored().
 */
public final class NoTabsTabDisplayerUI extends AbstractViewTabDisplayerUI {

	public NoTabsTabDisplayerUI(TabDisplayer displayer) {
		super(displayer);
	}

	public static ComponentUI createUI(JComponent c) {
		return new NoTabsTabDisplayerUI((TabDisplayer) c);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		return new Dimension(0, 0);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		return new Dimension(0, 0);
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		return new Dimension(0, 0);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
	}

	/** The strip's control buttons are never seen; they get an empty icon. */
	@Override
	public Icon getButtonIcon(int buttonId, int buttonState) {
		return EMPTY_ICON;
	}

	private static final Icon EMPTY_ICON = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));

	@Override
	protected void paintTabContent(Graphics g, int index, String text, int x, int y, int width, int height) {
	}

	@Override
	protected void paintTabBorder(Graphics g, int index, int x, int y, int width, int height) {
	}

	@Override
	protected void paintTabBackground(Graphics g, int index, int x, int y, int width, int height) {
	}
}
