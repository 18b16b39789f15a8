/*
 * Gives a line annotation typed access to its end point array /L and its two-entry line ending
 * array /LE. setLineCoordinates stores the points and grows the annotation rectangle until it
 * covers the line. The ending accessors use index 0 for the start and 1 for the end: writing null
 * stores None, and reading None, a missing entry or a missing /LE gives null.
 */
package de.intarsys.pdf.pd;

import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSBasedObject;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSObject;

/**
 * A line annotation with access to its end points (/L) and line endings (/LE).
 */
public class PDGaldalixLineAnnotation extends PDLineAnnotation {

	public static class MetaClass extends PDLineAnnotation.MetaClass {
		protected MetaClass(Class instanceClass) {
			super(instanceClass);
		}

		@Override
		protected COSBasedObject doCreateCOSBasedObject(COSObject object) {
			return new PDGaldalixLineAnnotation(object);
		}
	}

	public static final COSName DK_LE = COSName.constant("LE");

	public static final COSName CN_LE_None = COSName.constant("None");

	public static final MetaClass META = new MetaClass(MetaClass.class.getDeclaringClass());

	public PDGaldalixLineAnnotation(COSObject object) {
		super(object);
	}

	public PDGaldalixLineAnnotation(PDAnnotation annotation) {
		this(annotation.cosGetObject());
	}

	/** x1 y1 x2 y2 in default user space; the rectangle is widened to hold the line. */
	public void setLineCoordinates(float[] coordinates) {
		// Every value goes into /L, but indices 0 to 3 are read below, so fewer than four values
		// throws after /L is already set.
		COSArray array = COSArray.create();
		for (float value : coordinates) {
			array.add(de.intarsys.pdf.cos.COSFixed.create(value));
		}
		cosSetField(DK_L, array);
		// Lower and upper bounds whatever way the line runs; for example (100, 50, 20, 80) gives x
		// 20 to 100 and y 50 to 80.
		float x1 = Math.min(coordinates[0], coordinates[2]);
		float x2 = Math.max(coordinates[0], coordinates[2]);
		float y1 = Math.min(coordinates[1], coordinates[3]);
		float y2 = Math.max(coordinates[1], coordinates[3]);
		de.intarsys.pdf.cds.CDSRectangle rect = getRectangle();
		if (rect == null) {
			setRectangle(new de.intarsys.pdf.cds.CDSRectangle(x1, y1, x2, y2));
		} else {
			// Union of the line bounds with the old rectangle, with each old corner ordered by min
			// and max; old 0,0,50,50 with the line above gives 0,0,100,80. The rectangle grows and
			// never shrinks.
			setRectangle(new de.intarsys.pdf.cds.CDSRectangle(
					Math.min(x1, Math.min(rect.getLowerLeftX(), rect.getUpperRightX())),
					Math.min(y1, Math.min(rect.getLowerLeftY(), rect.getUpperRightY())),
					Math.max(x2, Math.max(rect.getLowerLeftX(), rect.getUpperRightX())),
					Math.max(y2, Math.max(rect.getLowerLeftY(), rect.getUpperRightY()))));
		}
	}

	public float[] getLineCoordinates() {
		return getFieldFixedArray(DK_L, null);
	}

	protected COSArray getLineEndings() {
		// A missing /LE becomes [None None] and is stored, so setLineEnding with index 0 or 1
		// always has a slot to overwrite.
		COSArray array = cosGetField(DK_LE).asArray();
		if (array == null) {
			array = COSArray.create();
			array.add(CN_LE_None.copyShallow());
			array.add(CN_LE_None.copyShallow());
			cosSetField(DK_LE, array);
		}
		return array;
	}

	protected String getLineEnding(int index) {
		COSArray array = cosGetField(DK_LE).asArray();
		// Reading never creates /LE, unlike getLineEndings.
		if (array == null || array.size() <= index) {
			return null;
		}
		COSName name = array.get(index).asName();
		if (name == null || name.equals(CN_LE_None)) {
			return null;
		}
		return name.stringValue();
	}

	protected void setLineEnding(int index, String type) {
		COSArray array = getLineEndings();
		array.set(index, type == null ? CN_LE_None.copyShallow() : COSName.create(type));
	}

	/** A line ending name (Square, Circle, Diamond, OpenArrow, ...); null is None. */
	public void setStartType(String type) {
		setLineEnding(0, type);
	}

	public void setEndType(String type) {
		setLineEnding(1, type);
	}

	public String getStartType() {
		return getLineEnding(0);
	}

	public String getEndType() {
		return getLineEnding(1);
	}
}
