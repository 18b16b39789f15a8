// Stand-in for the maker's native PDF engine's extracted-font record (not served). The stand-in
// NativePDF never extracts a font, so no instance is ever made.
package com.galdalix.nativepdf;

public class ExtractedTTFont {
}
