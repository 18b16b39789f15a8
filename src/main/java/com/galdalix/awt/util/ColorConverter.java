package com.galdalix.awt.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts the colour texts of the annotation XML ("#RRGGBB", "transparent", colour names) to
 * colours.
 */
public class ColorConverter {

	// the sixteen HTML colour names
	private static final Map<String, Color> NAMES = new HashMap<String, Color>();

	static {
		NAMES.put("black", new Color(0x000000));
		NAMES.put("silver", new Color(0xC0C0C0));
		NAMES.put("gray", new Color(0x808080));
		NAMES.put("white", new Color(0xFFFFFF));
		NAMES.put("maroon", new Color(0x800000));
		NAMES.put("red", new Color(0xFF0000));
		NAMES.put("purple", new Color(0x800080));
		NAMES.put("fuchsia", new Color(0xFF00FF));
		NAMES.put("green", new Color(0x008000));
		NAMES.put("lime", new Color(0x00FF00));
		NAMES.put("olive", new Color(0x808000));
		NAMES.put("yellow", new Color(0xFFFF00));
		NAMES.put("navy", new Color(0x000080));
		NAMES.put("blue", new Color(0x0000FF));
		NAMES.put("teal", new Color(0x008080));
		NAMES.put("aqua", new Color(0x00FFFF));
	}

	/**
	 * Returns null for null, an empty text, "transparent" and text that names no colour.
	 */
	public static Color stringToColor(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim().toLowerCase(Locale.ROOT);
		if (text.startsWith("#")) {
			try {
				return new Color(Integer.parseInt(text.substring(1), 16));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return NAMES.get(text);
	}
}
