// Stand-in for the Morena scanner driver (SK.gnome.morena, commercial, not on Maven Central):
// only Morena.close(), which releases the driver; the stand-in holds nothing to release.
package SK.gnome.morena;

public class Morena {

	public static void close() throws MorenaException {
	}
}
