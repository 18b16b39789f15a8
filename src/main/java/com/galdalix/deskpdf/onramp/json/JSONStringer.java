package com.galdalix.deskpdf.onramp.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSONStringer is a convenience device built out of a JSONWriter and a
 * StringWriter.
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		// All output goes to this StringWriter, so toString can read the text back.
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return <code>null</code> if the writer
	 * has not finished the JSON text.
	 * 
	 * @return The JSON text.
	 */
	@Override
	public String toString() {
		// Mode 'd' marks a finished text. In any other mode, such as with an object or array still
		// open, the result is null.
		return this.mode == 'd' ? this.writer.toString() : null;

	}
}
