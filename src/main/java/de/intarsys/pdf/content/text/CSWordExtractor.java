package de.intarsys.pdf.content.text;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.font.PDFont;
import de.intarsys.pdf.font.PDGlyphs;

/**
 * A text device that collects the words of a content stream in content order, each with its
 * bounds in user space (device space of the interpreter, which starts with the identity
 * transform). Characters are joined to a word until a white space character or a jump between
 * the end of one character and the start of the next (more than a fifth of the font size
 * horizontally, or more than 0.6 of it vertically).
 * <p>
 * Use: <code>new CSDeviceBasedInterpreter(null, extractor).process(content, resources)</code>,
 * then {@link #getHits()}.
 */
public class CSWordExtractor extends CSCharacterParser {

	private final List<CSWordSearchHit> hits = new ArrayList<CSWordSearchHit>();

	private CSWordSearchHit current;

	private double maxDX = 5;

	private double maxDY = 5;

	public CSWordExtractor() {
		super();
	}

	/** The words found, in content order. */
	public List<CSWordSearchHit> getHits() {
		return hits;
	}

	protected void endWord() {
		current = null;
	}

	@Override
	protected void onCharacterFound(PDGlyphs glyphs, Rectangle2D rect) {
		char[] chars = glyphs.getChars();
		if (chars == null || chars.length == 0) {
			endWord();
			return;
		}
		boolean white = true;
		for (char c : chars) {
			if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
				white = false;
				break;
			}
		}
		if (white) {
			endWord();
			return;
		}
		if (current != null) {
			double dx = lastStartX - lastStopX;
			double dy = lastStartY - lastStopY;
			if (Math.abs(dx) > maxDX || Math.abs(dy) > maxDY) {
				endWord();
			}
		}
		if (current == null) {
			current = new CSWordSearchHit(hits.size());
			hits.add(current);
		}
		current.add(chars, rect);
	}

	protected void updateThresholds() {
		AffineTransform tx = (AffineTransform) getDeviceTransform().clone();
		tx.concatenate(textState.globalTransform);
		// the size of one text space unit in device space, independent of rotation
		double scaleX = Math.hypot(tx.getScaleX(), tx.getShearY());
		double scaleY = Math.hypot(tx.getShearX(), tx.getScaleY());
		maxDX = textState.fontSize * 0.2 * scaleX;
		maxDY = textState.fontSize * 0.6 * scaleY;
	}

	@Override
	public void textSetFont(COSName name, PDFont font, float size) {
		super.textSetFont(name, font, size);
		updateThresholds();
	}

	@Override
	public void textSetTransform(float a, float b, float c, float d, float e, float f) {
		super.textSetTransform(a, b, c, d, e, f);
		updateThresholds();
	}
}
