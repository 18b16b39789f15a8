// Stand-in for a Morena TWAIN data source (SK.gnome.twain, commercial, native, not on Maven Central):
// a named source whose settings are accepted and which has one page.
package SK.gnome.twain;

public class TwainSource {

	private final String name;

	TwainSource(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public void setColorMode() throws Exception {
	}

	public void setResolution(double dpi) throws Exception {
	}

	public boolean hasMoreImages() throws Exception {
		return false;
	}
}
