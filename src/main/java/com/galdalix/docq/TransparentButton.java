/*
 * Invisible clickable area: a JButton with no text, no border and no opaque background whose
 * painting is all drawn at zero alpha, so it still takes clicks and shows a hand cursor while
 * hovered.
 */
package com.galdalix.docq;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

//Button painted fully transparent, showing a hand cursor on hover
class TransparentButton extends JButton {
	public TransparentButton() {
		super("");
		setOpaque(false);
		init();
	}

	private void init() {
		setBorderPainted(false);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent me) {
				JButton button = (JButton) me.getSource();
				button.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent me) {
				JButton button = (JButton) me.getSource();
				button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
	}

	@Override
	public void paint(Graphics g) {
		// Painting through a copy at alpha 0 hides text, icon and focus marks alike, and disposing
		// the copy leaves the caller's Graphics unchanged.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f));
		super.paint(g2);
		g2.dispose();
	}
}
