// Stand-in for the Morena scanner driver (SK.gnome.morena, commercial, not on Maven Central):
// the checked exception MyScanPDFBridge catches around Morena.close().
package SK.gnome.morena;

public class MorenaException extends Exception {

	public MorenaException(String message) {
		super(message);
	}
}
