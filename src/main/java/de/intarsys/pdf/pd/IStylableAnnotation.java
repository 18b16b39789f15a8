package de.intarsys.pdf.pd;

/**
 * An annotation whose border and inner (background) colour can be set: widgets keep them in /MK
 * (/BC, /BG), shapes in /C and /IC. A null array removes the entry.
 */
public interface IStylableAnnotation {

	public float[] getBorderColor();

	public void setBorderColor(float[] color);

	public float[] getInnerColor();

	public void setInnerColor(float[] color);
}
