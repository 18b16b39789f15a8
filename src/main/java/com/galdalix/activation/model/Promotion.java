/*
 * Describes one promotional offer: its trial-phase type, ID, texts, image entry path, display
 * time, and the archive file holding the image. Promotions picks among these by type and ID and
 * sets promoFilename in fixup; getImageData reads the image bytes out of that zip in the
 * preferences directory.
 */
package com.galdalix.activation.model;

import com.galdalix.activation.preferences.AppPreferences;

import de.intarsys.tools.stream.StreamTools;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Promotion {

	/**
	 * In Promotions, Any matches both Pretrial and Posttrial requests but never EndOfTrial.
	 */
	public enum Type {
		Pretrial, Posttrial, Any, EndOfTrial
	};

	private Type type;
	private String id;
	private String header;
	private String subHeader;
	private String buttonText;
	private String imagePath;
	private int displayTime;
	/**
	 * Package-private so that Promotions.fixup can overwrite it.
	 */
	String promoFilename;

	public Promotion() {
	}

	public Promotion(Type type, String id, String header, String subHeader,
			String buttonText, String imagePath, int displayTime,
			String promoFilename) {
		this.type = type;
		this.id = id;
		this.header = header;
		this.subHeader = subHeader;
		this.buttonText = buttonText;
		this.imagePath = imagePath;
		this.displayTime = displayTime;
		this.promoFilename = promoFilename;
	}

	public final String getID() {
		return id;
	}

	public final Type getType() {
		return type;
	}

	public final String getHeader() {
		return header;
	}

	public final String getSubHeader() {
		return subHeader;
	}

	public final String getButtonText() {
		return buttonText;
	}

	public final String getImagePath() {
		return imagePath;
	}

	public final int getDisplayTime() {
		return displayTime;
	}

	/**
	 * Returns null when the zip cannot be opened or read, or has no imagePath entry; an
	 * IOException is swallowed, so callers must handle null.
	 */
	public final byte[] getImageData(AppPreferences prefs) {
		File local = new File(prefs.getPreferencesDir(), promoFilename);
		byte[] result = null;
		try {
			ZipFile zf = new ZipFile(local);
			ZipEntry ze = zf.getEntry(imagePath);
			if (ze != null) {
				result = StreamTools.toByteArray(zf.getInputStream(ze));
			}
			zf.close();
		} catch (IOException e) {
		}
		return result;
	}

	public final String getPromoFilename() {
		return promoFilename;
	}

	@Override
	public final String toString() {
		// displayTime and promoFilename are left out of the text.
		return String
				.format("[type:%s, id:%s, header:%s, subheader:%s, buttonText:%s, imagePath:%s]",
						type, id, header, subHeader, buttonText, imagePath);
	}
}
