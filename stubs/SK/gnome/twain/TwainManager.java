// Stand-in for the Morena TWAIN manager (SK.gnome.twain, commercial, native, not on Maven Central):
// lists one fake source.
package SK.gnome.twain;

public class TwainManager {

	public static TwainSource[] listSources() throws Exception {
		return new TwainSource[] { new TwainSource("Stand-in Scanner") };
	}
}
