/*
 * Builds a per-machine activation ID string. create calls getMachineID, which gets a 20-byte SHA-1
 * digest of a platform identifier from generateMID: a volume serial on Windows, the ioreg platform
 * serial on OS X, or one interface's hardware address otherwise. It folds that digest to 7 bytes
 * and RC4-encrypts them with a key derived from a constant string. Each resulting byte is written
 * as three decimal digits, prefixed with the partner ID and a four-digit OS version, and grouped
 * with dashes. The OS is detected once at class load and shared by every call; if no identifier
 * can be read, create returns null.
 */
package com.galdalix.activation.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * Machine ID--an identifier for a personal computer, derived from the disk
 * volume serial number on Windows, the platform serial number on OS X, or a
 * network interface's MAC address otherwise.
 */
public class MID {

	private static final String DD_ACT = "RegistrationNumber";

	static {
		// Runs at class load, so os is set before any getOS call; the Windows test comes first, so
		// a name containing "windows" never reaches the other branches.
		String sos = System.getProperty("os.name").toLowerCase();
		if (sos.contains("windows")) {
			os = OS.WINDOWS;
		} else if (sos.contains("")) {
			os = OS.OSX;
		} else {
			os = OS.LINUX;
		}
	}

	public static enum OS {
		WINDOWS, OSX, LINUX
	};

	/**
	 * Prints the machine ID computed for a sample descriptor to standard output.
	 */
	public static void main(String[] args) {
		ProductDescriptor EDITOR = new ProductDescriptor(
				"deskPDF Editor for Mac", "131", "131", 4, 0,
				"http://www.vendor.example/pdf-software/pdf-editor/buy-now");

		String partnerId = "";
		MID m = MID.create(EDITOR, partnerId);
		System.out.println(m.getMID());
	}

	/**
	 * The ID is computed once here and stored, so getMID never recomputes it; null comes back when
	 * generateMID could not read a platform identifier.
	 */
	public static MID create(ProductDescriptor descriptor, String partnerId) {
		String machineId = getMachineID(partnerId);
		if (machineId == null) {
			return null;
		}
		return new MID(descriptor, partnerId, machineId);
	}

	public static OS getOS() {
		return os;
	}

	public final String getMID() {
		return machineId;
	}

	public final ProductDescriptor getProductDescriptor() {
		return descriptor;
	}

	public final String getPartnerId() {
		return partnerId;
	}

	/**
	 * Writes each byte as a zero-padded three-digit decimal number, for example byte 0x0A gives
	 * "010" and byte 0xFF gives "255".
	 */
	private static String toHex(byte[] buf) {
		StringBuilder hexString = new StringBuilder();

		for (int i = 0; i < buf.length; i++) {
			String s = Integer.toString(buf[i] & 0xff);
			while (s.length() < 3) {
				s = "0" + s;
			}
			hexString.append(s);
		}

		return hexString.toString();
	}

	private static boolean isHex(char ch) {
		return ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F';
	}

	/**
	 * Accepts a line only if its last dash has four hex digits on each side, and returns those
	 * nine characters uppercased; "Volume Serial Number is 1a2b-3c4d" gives "1A2B-3C4D". A line
	 * with no dash, or with fewer than four characters around the last dash, gives null.
	 */
	private static String getSerialNumber(String s) {
		s = s.trim().toUpperCase();
		int pos = s.lastIndexOf((int) '-');
		if (pos == -1)
			return null;
		// pos < 4 keeps pos - 4 from going negative in the loop below, and the length check keeps
		// pos + 4 inside the string.
		if (pos < 4)
			return null;
		if (s.length() < pos + 5)
			return null;
		for (int i = pos - 4; i < pos; i++) {
			if (!isHex(s.charAt(i)))
				return null;
		}
		for (int i = pos + 1; i <= pos + 4; i++) {
			if (!isHex(s.charAt(i)))
				return null;
		}
		return s.substring(pos - 4, pos + 5);
	}

	/**
	 * Splits the text into dash-separated groups of four, and a shorter last group is appended to
	 * the group before it: "1234567890" first becomes "1234-5678-90" and then "1234-567890". Input
	 * must be non-empty, or the trailing-dash trim calls substring(0, -1).
	 */
	private static String addDashes(String iVal) {
		String oVal = "";
		int dlen = iVal.length();

		int x;
		for (x = 0; x < dlen; x += 4) {
			if (x + 4 > dlen) {
				oVal += iVal.substring(x, dlen) + "-";
			} else {
				oVal += iVal.substring(x, x + 4) + "-";
			}
		}
		// drop the trailing dash; a short last group is joined to the
		// group before it
		oVal = oVal.substring(0, oVal.length() - 1);
		if ((dlen % 4) != 0) {
			int dloc = oVal.lastIndexOf("-");
			oVal = oVal.substring(0, oVal.lastIndexOf("-"))
					+ oVal.substring(dloc + 1);
		}
		return oVal;
	}

	/**
	 * Returns a 20-byte SHA-1 digest of SSN followed by the platform identifier, or null when no
	 * identifier is found or anything throws.
	 */
	private static byte[] generateMID() {
		try {
			byte[] data = null;
			if (getOS() == OS.WINDOWS) {
				File[] roots = File.listRoots();
				for (File root : roots) {
					String path = root.getAbsolutePath().toLowerCase();
					if (path.length() < 3 || path.startsWith("")
							|| path.startsWith(""))
						continue;
					// Keeps the drive letter and colon, e.g. "c:" from "c:\".
					String drive = path.substring(0, 2);
					ProcessBuilder pb = new ProcessBuilder("cmd", "", "",
							drive);
					pb.redirectErrorStream(true);
					Process p = pb.start();
					BufferedReader rdr = new BufferedReader(
							new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = rdr.readLine()) != null) {
						String serial = getSerialNumber(line);
						if (serial != null) {
							data = serial.getBytes();
							break;
						}
					}
					// Only the first root that passes the filter above is queried, whether or not
					// its output held a serial.
					break;
				}
			} else if (getOS() == OS.OSX) {
				ProcessBuilder pb = new ProcessBuilder("ioreg", "");
				pb.redirectErrorStream(true);
				Process p = pb.start();
				BufferedReader rdr = new BufferedReader(new InputStreamReader(
						p.getInputStream()));
				String line;
				while ((line = rdr.readLine()) != null) {
					line = line.trim();
					if (line.contains("IOPlatformSerialNumber")) {
						// The serial is the text after the last '=' on the matching line, trimmed.
						String[] fields = line.split("\\=");
						data = fields[fields.length - 1].trim().getBytes();
						break;
					}
				}
			} else {
				// Linux
				Enumeration<NetworkInterface> e = NetworkInterface
						.getNetworkInterfaces();
				while (e.hasMoreElements()) {
					NetworkInterface ni = e.nextElement();
					if (ni.getName().equals("")) {
						data = ni.getHardwareAddress();
						break;
					}
				}
			}
			if (data == null) {
				return null;
			}
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			// The digest input order is SSN then data; changing it changes every issued ID.
			digest.update(SSN);
			digest.update(data);
			return digest.digest();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes each character as its three-digit decimal code, so "A" (65) gives "065"; input over
	 * 500 characters returns an empty string. A char value of 0 becomes 256 through the cval < 1
	 * branch.
	 */
	private static String ddEncode(String istring) {
		char[] ibuf;
		String obuf = "";
		int cval;
		int clen;
		String cvalstr;
		String costr = "";

		int slen = istring.length();
		if (slen > 500) {
			return "";
		}

		ibuf = istring.toCharArray();
		for (int cct = 0; cct < slen; cct++) {
			cval = ibuf[cct];
			if (cval < 1) {
				cval = 256 + cval;
			}
			cvalstr = String.valueOf(cval);
			clen = cvalstr.length();
			switch (clen) {
			case 1:
				costr = "00" + cvalstr;
				break;
			case 2:
				costr = "0" + cvalstr;
				break;
			case 3:
				costr = cvalstr;
				break;
			}
			obuf += costr;
		}
		return obuf;
	}

	/**
	 * Writes two uppercase hex digits per byte, so a 20-byte SHA-1 digest gives 40 characters; a
	 * byte of -1 is shifted to 255 and written "FF".
	 */
	private static String GetAsHex(byte[] bytes) {
		StringBuilder s = new StringBuilder(bytes.length * 2);
		for (int number : bytes) {
			number = (number < 0) ? number + 256 : number;
			String tstr = Integer.toString(number, 16);
			if (tstr.length() < 2) {
				tstr = "0" + tstr;
			}
			s.append(tstr);
		}
		return s.toString().toUpperCase();
	}

	/**
	 * Returns the hex SHA-1 of the string's bytes in the platform default charset, or an empty
	 * string if SHA1 is unavailable.
	 */
	private static String getHash(String iVal) {
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("SHA1");
			messagedigest.update(iVal.getBytes());
			byte[] digest = messagedigest.digest();
			return GetAsHex(digest);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Maps each byte to the char with the same unsigned value 0–255, so no charset decoding alters
	 * the bytes.
	 */
	private static String asString(byte[] buf) {
		char[] cbuf = new char[buf.length];
		for (int i = 0; i < buf.length; i++) {
			cbuf[i] = (char) (buf[i] & 0xff);
		}
		return new String(cbuf);
	}

	private static String getMachineID(String partnerId) {
		String machineID = "";
		String pwd;
		byte[] hash;
		String aHash;
		String vinfo;
		String outbuf;
		// The RC4 key is this 40-character hex text, taken as bytes.
		pwd = getHash(DD_ACT); // fetch the password
		hash = generateMID();
		if (hash == null) {
			return null;
		}

		// fold the digest into 7 bytes
		byte[] shash = new byte[7];
		// XOR-folds the 20 digest bytes: byte i lands in slot i % 7, so slots 0–5 each combine
		// three bytes and slot 6 combines two.
		for (int i = 0; i < hash.length; i++)
			shash[i % shash.length] ^= hash[i];

		// RC4
		RC4 rc4 = new RC4(pwd.getBytes());
		// Initialize must run after the constructor and before Update, since Update works on the
		// State array it creates.
		rc4.Initialize();

		byte[] bHash = new byte[shash.length];
		rc4.Update(shash, bHash);
		rc4.Finalize();
		aHash = asString(bHash);
		// trim drops leading and trailing chars up to space, so aHash can be shorter than 7 and
		// the encoded part shorter than 21 digits.
		aHash = aHash.trim();
		vinfo = System.getProperty("os.version");
		// Dots are removed, and a result two or three long is padded to four digits: "6.1" becomes
		// "61" then "6100", and "10.9" becomes "109" then "1090"; other lengths stay as they are.
		vinfo = vinfo.replace(".", "");
		vinfo.replace('\0', '0');
		if (vinfo.length() == 2) {
			vinfo += "00";
		}
		if (vinfo.length() == 3) {
			vinfo += "0";
		}
		vinfo = partnerId + vinfo;
		outbuf = ddEncode(aHash);
		outbuf = vinfo + outbuf;
		// Example: with partner ID "P", version "6100" and 21 digits, outbuf has 26 characters and
		// comes out as six groups, the last one six characters long.
		machineID = addDashes(outbuf);
		return machineID;
	}

	private static final byte[] SSN;
	static {
		SSN = "".getBytes();
	}
	/**
	 * The static block near the top assigns os before this line; because this declaration has no
	 * initializer, that value stays in place.
	 */
	private static OS os;
	private ProductDescriptor descriptor;
	private String partnerId;
	private String machineId;

	private MID(ProductDescriptor descriptor, String partnerId,
			String machineId) {
		this.descriptor = descriptor;
		this.partnerId = partnerId;
		this.machineId = machineId;
	}

}
