package de.intarsys.pdf.content.text;

import java.awt.geom.Rectangle2D;

/**
 * One word found on a page: its text, its bounds in user space and its number in content order
 * (0 based).
 */
public class CSWordSearchHit {

	private final StringBuilder text = new StringBuilder();

	private Rectangle2D bounds;

	private final int index;

	public CSWordSearchHit(int index) {
		this.index = index;
	}

	/** Adds the characters chars, drawn in rect, to the end of the word. */
	public void add(char[] chars, Rectangle2D rect) {
		text.append(chars);
		if (bounds == null) {
			bounds = (Rectangle2D) rect.clone();
		} else {
			bounds.add(rect);
		}
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	public int getIndex() {
		return index;
	}

	public String getText() {
		return text.toString();
	}

	@Override
	public String toString() {
		return getText() + " " + bounds;
	}
}
