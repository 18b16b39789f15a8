/*
 * Holds the catalogue data for one product: full name, ID, type, major and minor version, and
 * purchase URL. The values are set once in the constructor and only read through getters; MID
 * keeps one alongside the computed machine ID.
 */
package com.galdalix.activation.model;

public class ProductDescriptor {
	private String fullName;
	private String id;
	private String type;
	private int majorVersion;
	private int minorVersion;
	private String purchaseURL;

	public ProductDescriptor(String fullName, String id, String type,
			int majorVersion, int minorVersion, String purchaseURL) {
		this.fullName = fullName;
		this.id = id;
		this.type = type;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.purchaseURL = purchaseURL;
	}

	public final String getFullName() {
		return fullName;
	}

	public final String getId() {
		return id;
	}

	public final String getType() {
		return type;
	}

	public final int getMajorVersion() {
		return majorVersion;
	}

	public final int getMinorVersion() {
		return minorVersion;
	}

	public final String getPurchaseURL() {
		return purchaseURL;
	}
}
