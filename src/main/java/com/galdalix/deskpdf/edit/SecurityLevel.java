/*
 * Holds one PDF document's encryption settings and turns them into jPod security handlers: cipher,
 * key length in bits, handler revision, permission flags and the owner and user passwords.
 * createSecurityLevel reads these from a document's existing StandardSecurityHandler, and
 * authenticateOwner or authenticateUser then check passwords and fill in the password fields.
 * Edits go through removeSecurity, addSecurity, setPermissionFlag and the password setters, which
 * mark the level modified and notify the single listener. attachSystemSecurityHandler builds fresh
 * handlers from the current state and installs them on an STDocument. Passwords are kept twice:
 * cached values from the opened document, and new values that the getters prefer whenever they are
 * non-null.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.util.MissingOwnerPasswordException;

import de.intarsys.pdf.cos.COSDictionary;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.cos.COSNumber;
import de.intarsys.pdf.crypt.COSEncryption;
import de.intarsys.pdf.crypt.PermissionFlags;
import de.intarsys.pdf.crypt.StandardSecurityHandler;
import de.intarsys.pdf.crypt.StandardSecurityHandlerR2;
import de.intarsys.pdf.crypt.StandardSecurityHandlerR3;
import de.intarsys.pdf.crypt.StandardSecurityHandlerR4;
import de.intarsys.pdf.crypt.SystemSecurityHandler;
import de.intarsys.pdf.st.STDocument;

public final class SecurityLevel
{
	
	/**
	 * m_method holds one of these values; NONE is what makes isEncrypted return false.
	 */
	public static final class Method {
		public static final int NONE     = 0;
		public static final int RC4      = 1;
		public static final int AES      = 2;
	}
	
	/**
	 * Key lengths stored in m_bits; makeLabel treats BITS_NONE as no security.
	 */
	public static final class Bits {
		public static final int BITS_NONE    =  0;
		public static final int BITS_40      = 40;
		public static final int BITS_128     = 128;
		public static final int BITS_256     = 256;
	}
	
	/**
	 * Called with this level each time setModified runs, not only on the first change.
	 */
	public interface Listener {
		public void setModified(SecurityLevel level);
	}
	
	/**
	 * Set by createSecurityLevel to the opened document's handler and replaced by
	 * attachSystemSecurityHandler. The authenticate methods consult it only while the matching new
	 * password is null.
	 */
	public StandardSecurityHandler m_standardSH = null;
	
	/**
	 * Once set, this stays true; the only place that clears it is the constructor.
	 */
	private boolean m_isModified_b = false;
	public boolean isModified() { return m_isModified_b; }
	private void setModified() {
		m_isModified_b = true;
		if (null != m_listener)
			m_listener.setModified(this);
	}
	
	private Listener m_listener = null;
	public void setListener(Listener listener) {
		// Only one listener is expected; with assertions disabled, a second call simply replaces
		// the first.
		assert null == m_listener;
		m_listener = listener;
	}
	
	/**
	 * A null password means unknown. removeSecurity sets the new ones to "", which the presence
	 * checks below treat as no password.
	 */
	String m_ownerPasswordCached = null;
	String m_userPasswordCached = null;
	String m_ownerPasswordNew = null;
	String m_userPasswordNew = null;
	
	// RULE: mayX means user may (has permission to) do X
	private PermissionFlags m_permissions;
	/**
	 * Positions match the PDF /P entry bits numbered from 1, so Bit_Print (1<<2) is bit 3.
	 */
	public final static int Bit_Print             = 1<<2;  // 0x04
	public final static int Bit_Modify            = 1<<3;  // 0x08
	public final static int Bit_Copy              = 1<<4;  // 0x10
	public final static int Bit_ModifyAnnotation  = 1<<5;  // 0x20
	public final static int Bit_FillForm          = 1<<8;  // 0x100
	public final static int Bit_Extract           = 1<<9;  // 0x200
	public final static int Bit_Assemble          = 1<<10; // 0x400
	public final static int Bit_PrintHighQuality  = 1<<11; // 0x800
	
	private int m_method;
	public int m_bits;
	public int m_revision;
	public String m_label;
	
	/**
	 * Bit_All_R2 is 0x3C; Bit_All_R3 adds 0xF00, giving 0xF3C.
	 */
	public final static int Bit_All_R2   = Bit_Print | Bit_Modify | Bit_Copy | Bit_ModifyAnnotation;
	public final static int Bit_All_R3   = Bit_All_R2 | Bit_FillForm | Bit_Extract | Bit_Assemble | Bit_PrintHighQuality;
	
	public int getMethod() {
		return m_method;
	}
	
	/**
	 * Resets to an unencrypted state with every permission and empty new passwords, so a later
	 * attachSystemSecurityHandler detaches the document's handler; the label becomes "No
	 * Security".
	 */
	public synchronized void removeSecurity() {
		m_method = Method.NONE;
		m_bits = Bits.BITS_NONE;
		m_revision = 0;
		m_label = SecurityLevel.makeLabel(m_method, m_bits, m_revision);
		m_permissions = new PermissionFlags(Bit_All_R3);
		m_ownerPasswordNew = "";
		m_userPasswordNew = "";
		setModified();
	}
	
	/**
	 * Acts only on an unencrypted level, choosing 128-bit RC4 at revision 3. On an already
	 * encrypted level the call changes nothing and does not mark the level modified.
	 */
	synchronized public void addSecurity(String ownerPW, String userPW) {
		if (Method.NONE == m_method) {
			m_method = Method.RC4;
			m_bits = Bits.BITS_128;
			m_revision = 3;
			m_label = SecurityLevel.makeLabel(m_method, m_bits, m_revision); 
			m_permissions = new PermissionFlags(Bit_All_R3);
			m_ownerPasswordNew = ownerPW;
			m_userPasswordNew = userPW;
			setModified();
		}
	}
	
	/**
	 * Method, bits and revision are stored only when all three are positive; otherwise they stay 0
	 * and the level is unencrypted. Flags are applied after the revision because
	 * setPermissionFlags branches on m_revision. With revision 0 neither branch runs, so every R3
	 * permission stays set.
	 */
	public SecurityLevel(int method, int bits, int revision, int flags, String label, String ownerPassword, String userPassword)
	{
		if ((0 < method) &&
			(0 < bits) &&
			(0 < revision))
		{
			m_method = method;
			m_bits = bits;
			m_revision = revision;
		}
		setPermissionFlags(flags);
		// Applying the document's own flags may have called setModified, so the flag is cleared
		// here; no listener can exist yet, so nobody was notified.
		m_isModified_b = false;
		// An empty label is built from the arguments rather than the fields, so it can differ from
		// the stored state when those were rejected above.
		if (0 < label.length())
			m_label = label;
		else
			m_label = SecurityLevel.makeLabel(method, bits, revision);
		
		m_ownerPasswordCached = ownerPassword;
		m_userPasswordCached = userPassword;
		m_ownerPasswordNew = ownerPassword;
		m_userPasswordNew = userPassword;
	}
	public boolean isEncrypted() { return (m_method != Method.NONE); }
	
	/**
	 * True only for an encrypted level with a non-empty new user password; an unknown (null) one
	 * counts as absent.
	 */
	public boolean userPasswordPresent() {
		return	isEncrypted() &&
				m_userPasswordNew != null &&
				m_userPasswordNew.length() != 0;
	}
	/**
	 * True when encrypted and either the new owner password is unknown, or it is non-empty and
	 * differs from the user password. Example: owner "a" with user "a" gives false, while owner
	 * null gives true.
	 */
	public boolean ownerPasswordPresent() {
		return	isEncrypted() &&
		(	        m_ownerPasswordNew == null ||
					(m_ownerPasswordNew.length() != 0 &&
					(	m_userPasswordNew == null ||
						! m_ownerPasswordNew.equals( m_userPasswordNew )
					))
		);
	}
	
	public final PermissionFlags getPermissionFlags() { return m_permissions; }
	
	/**
	 * Does nothing when the check against the current flags already matches set_b; otherwise it
	 * also moves dependent bits so that the combination stays consistent for the revision.
	 */
	public void setPermissionFlag(int permission, boolean set_b)
	{
		if (m_permissions.isSetAnd(permission) != set_b) {
			// Revision 2 has only four bits, so each of them drives its later-revision partner in
			// the same direction.
			if (2 == m_revision) {
				switch (permission) {
				case Bit_Print:
				case Bit_PrintHighQuality:
					m_permissions.setMayPrint(set_b);
					m_permissions.setMayPrintHighQuality(set_b);
					break;
				case Bit_Modify:
				case Bit_Assemble:
					m_permissions.setMayModify(set_b);
					m_permissions.setMayAssemble(set_b);
					break;
				case Bit_Copy:
				case Bit_Extract:
					m_permissions.setMayCopy(set_b);
					m_permissions.setMayExtract(set_b);
					break;
				case Bit_ModifyAnnotation:
				case Bit_FillForm:
					m_permissions.setMayModifyAnnotation(set_b);
					m_permissions.setMayFillForm(set_b);
					break;
				}
			} else if ((3 == m_revision) || (4 == m_revision) || (5 == m_revision)) {
				switch (permission) {
				case Bit_Print:
					m_permissions.setMayPrint(set_b);
					m_permissions.setMayPrintHighQuality(set_b);
					break;
				case Bit_Modify:
					if (set_b)
						m_permissions.setMayAssemble(set_b);
					m_permissions.setMayModify(set_b);
					break;
				case Bit_Assemble:
					if (!set_b)
						m_permissions.setMayModify(set_b);
					m_permissions.setMayAssemble(set_b);
					break;
				case Bit_Copy:
					if (set_b)
						m_permissions.setMayExtract(set_b);
					m_permissions.setMayCopy(set_b);
					break;
				case Bit_Extract:
					if (!set_b)
						m_permissions.setMayCopy(set_b);
					m_permissions.setMayExtract(set_b);
					break;
				case Bit_ModifyAnnotation:
					if (set_b)
						m_permissions.setMayFillForm(set_b);
					m_permissions.setMayModifyAnnotation(set_b);
					break;
				case Bit_FillForm:
					if (!set_b)
						m_permissions.setMayModifyAnnotation(set_b);
					m_permissions.setMayFillForm(set_b);
					break;
				// Print high quality always leaves plain printing allowed, whether it is being set
				// or cleared.
				case Bit_PrintHighQuality:
					m_permissions.setMayPrint(true);
					m_permissions.setMayPrintHighQuality(set_b);
					break;
				}
			}
			// Reached only when the requested value differed from the current one.
			setModified();
		}
	}
	
	/**
	 * Starts from all R3 bits and then clears the missing ones through setPermissionFlag, so any
	 * input other than all bits marks the level modified.
	 */
	public void setPermissionFlags(int permissions) {
		m_permissions = new PermissionFlags(Bit_All_R3);
		if (2 == m_revision) {
            setPermissionFlag(Bit_Print          , (0 != (permissions & Bit_Print         )));
			setPermissionFlag(Bit_Copy           , (0 != (permissions & Bit_Copy          )));
			setPermissionFlag(Bit_ModifyAnnotation,   (0 != (permissions & Bit_ModifyAnnotation )));
			setPermissionFlag(Bit_Modify         , (0 != (permissions & Bit_Modify        )));
		} else if ((3 == m_revision) || (4 == m_revision) || (5 == m_revision)) {
			// flags depend on each other, so apply them one by one in this order
			if (0 != (permissions & Bit_Print)) {
				setPermissionFlag(Bit_Print, true);
				if (0 == (permissions & Bit_PrintHighQuality))
					setPermissionFlag(Bit_PrintHighQuality, false);
			} else
				setPermissionFlag(Bit_Print, false);
			// Extract must come before Copy: input with Copy but without Extract first clears
			// both, then setting Copy turns both back on.
			setPermissionFlag(Bit_Extract        , (0 != (permissions & Bit_Extract       )));
			setPermissionFlag(Bit_Copy           , (0 != (permissions & Bit_Copy          )));
			setPermissionFlag(Bit_FillForm       , (0 != (permissions & Bit_FillForm      )));
			setPermissionFlag(Bit_ModifyAnnotation,   (0 != (permissions & Bit_ModifyAnnotation )));
			setPermissionFlag(Bit_Assemble       , (0 != (permissions & Bit_Assemble      )));
			setPermissionFlag(Bit_Modify         , (0 != (permissions & Bit_Modify        )));
		}
	}
	
	/**
	 * Any zero among method, bits and revision yields "No Security". Revision 4 picks its suffix
	 * by method, with RC4 or lower getting one text and AES another. An unknown method or revision
	 * adds nothing, so (RC4, 128, 7) gives just "128-bit RC4".
	 */
	public static String makeLabel(int method, int bits, int revision) {
		String retVal = "";
		if ((Method.NONE != method) && (Bits.BITS_NONE != bits) && (0 != revision)) {
			retVal = String.valueOf(bits) + "-bit" +
			(	Method.RC4 == method
				? " RC4"
				: Method.AES == method
				? " AES"
				: "") +
			(	2 == revision
				? " - Compatible with Acrobat/Reader 3.0 and Later"
 				: 3 == revision
				? " - Compatible with Acrobat/Reader 5.0 and Later"
				: 4 == revision && Method.RC4 >= method
				? " - Compatible with Acrobat/Reader 6.0 and Later"
				: 4 == revision
				? " - Compatible with Acrobat/Reader 7.0 and Later"
				: 5 == revision
				? " - Compatible with Acrobat/Reader 9.0 and Later"
				: "");
		} else {
			retVal = "No Security";
		}
		return retVal;
	}
	
	/** PDF password padding (PDF 1.7, 7.6.3.3, algorithm 2 step a). */
	private static final byte[] PADDING = {
		(byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41, (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
		(byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80, (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A };

	/**
	 * The user password that the owner password unlocks from the /O entry (algorithm 7), computed
	 * as jPod's authenticateOwner does for revisions 2 to 4, with the padding removed.
	 */
	static byte[] getDecryptedUser(StandardSecurityHandler sh, byte[] ownerPW) throws Exception {
		// Pads to 32 bytes with the spec padding: a 5-byte password keeps its 5 bytes and gets the
		// first 27 padding bytes. Longer passwords are cut to 32 and get no padding.
		byte[] padded = java.util.Arrays.copyOf(ownerPW, 32);
		System.arraycopy(PADDING, 0, padded, Math.min(32, ownerPW.length), 32 - Math.min(32, ownerPW.length));
		int rev = sh.getRevision();
		// Key length in bytes: 5 for revision 2, 16 for revision 4, otherwise the /Length bits
		// divided by 8 (128 gives 16).
		int n = 2 == rev ? 5 : 4 == rev ? 16 : sh.getEncryption().getLength() / 8;
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		byte[] key = md5.digest(padded);
		// Above revision 2, the first n bytes of the digest are hashed 50 more times.
		for (int i = 0; 2 < rev && i < 50; i++)
			key = md5.digest(java.util.Arrays.copyOf(key, n));
		byte[] user = sh.getEncryption().cosGetField(StandardSecurityHandler.DK_O).asString().byteValue();
		// Revision 2 makes one RC4 pass, where XOR with 0 leaves the key unchanged. Later
		// revisions make 20 passes with i from 19 down to 0, XORing every key byte with i.
		for (int i = (2 == rev ? 0 : 19); i >= 0; i--) {
			byte[] k = java.util.Arrays.copyOf(key, n);
			for (int j = 0; j < n; j++)
				k[j] ^= i;
			javax.crypto.Cipher rc4 = javax.crypto.Cipher.getInstance("RC4");
			rc4.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "RC4"));
			user = rc4.doFinal(user);
		}
		// Finds the smallest length whose tail equals the start of the padding: a 5-byte password
		// gives 5. If no tail matches, all 32 bytes are returned.
		int len = 0;
		while (len < 32 && !java.util.Arrays.equals(java.util.Arrays.copyOfRange(user, len, 32), java.util.Arrays.copyOf(PADDING, 32 - len)))
			len++;
		return java.util.Arrays.copyOf(user, len);
	}

	/**
	 * If a new owner password is known, only the strings are compared. Otherwise the handler
	 * checks the platform-charset bytes, and on success both the owner password and the recovered
	 * user password are stored in both pairs. With neither available, any password is accepted,
	 * and an exception is printed and returns false.
	 */
	public boolean authenticateOwner(String ownerPW) {
		boolean retVal = false;
		try {
			if (null != m_ownerPasswordNew)
				retVal = m_ownerPasswordNew.equals(ownerPW);
			else if (null != m_standardSH) {
				if (m_standardSH.authenticateOwner(ownerPW.getBytes())) {
					String userPW = new String(getDecryptedUser(m_standardSH, ownerPW.getBytes()));
					m_ownerPasswordCached = ownerPW;
					m_ownerPasswordNew = m_ownerPasswordCached;
					m_userPasswordCached = userPW;
					m_userPasswordNew = m_userPasswordCached;
					retVal = true;
				} else
					retVal = false;
			} else
				retVal = true;
		} catch (Exception ee) {
			System.out.println("authenticateOwner exception: " + ee.getMessage());
		}
		return retVal;
	}
	
	/**
	 * Works like authenticateOwner, but a successful handler check stores only the user password.
	 */
	public boolean authenticateUser(String userPW) {
		boolean retVal = false;
		try {
			if (null != m_userPasswordNew)
				retVal = m_userPasswordNew.equals(userPW);
			else if (null != m_standardSH) {
				if (m_standardSH.authenticateUser(userPW.getBytes())) {
					m_userPasswordCached = userPW;
					m_userPasswordNew = userPW;
					retVal = true;
				} else
					retVal = false;
			} else
				retVal = true;
		} catch (Exception ee) {
			System.out.println("authenticateOwner exception: " + ee.getMessage());
		}
		return retVal;
	}
	
	/**
	 * A null handler gives an unencrypted level with all R3 permissions. Revision 2 or V 1 gives
	 * 40-bit RC4. Revision 3 or V 2 gives RC4 with /Length, defaulting to 40. Revision 4 or V 4
	 * needs a StdCF filter whose CFM is V2 (RC4) or AESV2 (AES). Revision 5 or V 5 gives 256-bit
	 * AES. Any other case returns null.
	 */
	public static SecurityLevel createSecurityLevel(StandardSecurityHandler standardSH, String ownerPassword, String userPassword) {
		SecurityLevel retVal = null;
		if (null == standardSH)
			retVal = new SecurityLevel(Method.NONE, Bits.BITS_NONE, 0, SecurityLevel.Bit_All_R3, "", ownerPassword, userPassword);
		else {
			int permissionFlags = standardSH.basicGetPermissionFlags();
			COSEncryption cosEncryption = standardSH.getEncryption();
			int version = cosEncryption.getVersion();
			int revision = standardSH.getRevision();
			if ((2 != revision) && (1 != version)) {
				if ((3 == revision) || (2 == version))  {
					int length = Bits.BITS_40;
					if (0 < cosEncryption.getLength())
						length = cosEncryption.getLength();
					retVal = new SecurityLevel(Method.RC4, length, revision, permissionFlags, "", ownerPassword, userPassword);
				} else if ((4 == revision) || (4 == version)) {
					COSName standardCFName = COSName.create("StdCF");
					if (	cosEncryption.getCryptFilterNameStream().equals(standardCFName)
						||	cosEncryption.getCryptFilterNameString().equals(standardCFName)
					    ) {
						COSDictionary cf = cosEncryption.getCryptFilterDict(standardCFName);
						if (null != cf) {
							int length = Bits.BITS_128;
							COSNumber cosLength = cf.get(COSName.create("Length")).asNumber();
							if (null != cosLength)
								length = cosLength.intValue() * 8; // bytes to bits
							COSName cfm = cf.get(COSName.create("CFM")).asName();
							if (null != cfm) {
								String cfmString = cfm.stringValue();
								if (cfmString.equals("V2"))
									retVal = new SecurityLevel(Method.RC4, length, revision, permissionFlags, "", ownerPassword, userPassword);
								else if (cfmString.equals("AESV2"))
									retVal = new SecurityLevel(Method.AES, length, revision, permissionFlags, "", ownerPassword, userPassword);
							}
						}
					}
				} else if ((5 == revision) || (5 == version)) {
					retVal = new SecurityLevel(Method.AES, Bits.BITS_256, revision, permissionFlags, "", ownerPassword, userPassword);					
				}
			} else 
				retVal = new SecurityLevel(Method.RC4, Bits.BITS_40, revision, permissionFlags, "", ownerPassword, userPassword);
			// Keeps the source handler so that authentication can fall back to it while the
			// passwords are unknown.
			if (null != retVal)
				retVal.m_standardSH = standardSH;
		}
		return retVal;
	}
	
	/**
	 * An unencrypted level removes the document's handler and returns null. Revisions 2, 3 and 4
	 * map to V1, V2 and V4 handler pairs; any other revision builds nothing and returns null.
	 */
	public StandardSecurityHandler attachSystemSecurityHandler(STDocument stDoc) {
		SystemSecurityHandler systemSH = null;
		StandardSecurityHandler standardSH = null;
		try {
			if (Method.NONE == m_method)
				stDoc.setSystemSecurityHandler(null);
			else {
				switch (m_revision) {
				case  2:
					systemSH = SystemSecurityHandler.createNewV1();
					standardSH = new StandardSecurityHandlerR2();
					break;
				case  3:
					systemSH = SystemSecurityHandler.createNewV2();
					standardSH = new StandardSecurityHandlerR3();
					break;
				case  4:
					systemSH = SystemSecurityHandler.createNewV4();
					standardSH = new StandardSecurityHandlerR4();
					break;
				}
				// The system handler is linked and installed first, then given length, permissions
				// and passwords; apply runs last, once everything is set.
				if ((null != systemSH) && (null != standardSH)) {
					systemSH.setSecurityHandler(standardSH);
					stDoc.setSystemSecurityHandler(systemSH);
					
					systemSH.setLength(m_bits);
					PermissionFlags flags = standardSH.getPermissionFlags();
					flags.setMayPrint(m_permissions.mayPrint());
					flags.setMayModify(m_permissions.mayModify());
					flags.setMayCopy(m_permissions.mayCopy());
					flags.setMayModifyAnnotation(m_permissions.mayModifyAnnotation());
					// Revision 2 handlers carry only the first four permissions.
					if (2 < m_revision) {
						flags.setMayFillForm(m_permissions.mayFillForm());
						flags.setMayExtract(m_permissions.mayExtract());
						flags.setMayAssemble(m_permissions.mayAssemble());
						flags.setMayPrintHighQuality(m_permissions.mayPrintHighQuality());
					}
					// New passwords win over cached ones. A missing owner password escapes to the
					// caller, while any other exception is printed and leaves both handlers null.
					String ownerPW = (null != m_ownerPasswordNew ? m_ownerPasswordNew : m_ownerPasswordCached);
					if (null == ownerPW)
						throw new MissingOwnerPasswordException();
					standardSH.setOwnerPassword(ownerPW.getBytes());
					String userPW = (null != m_userPasswordNew ? m_userPasswordNew : m_userPasswordCached);
					if (null != userPW) {
						standardSH.setUserPassword(userPW.getBytes());
						// An empty owner password is replaced by the user password, but only when
						// a user password is known.
						if (ownerPW.isEmpty())
							standardSH.setOwnerPassword(userPW.getBytes());
					}
					standardSH.apply();
				}
				else {
					standardSH = null;
					systemSH = null;
				}
			}
		} catch (MissingOwnerPasswordException e) {
			throw e;
		} catch (Exception ee) {
			System.out.println("Exception trying to set systemSH or standardSH: " + ee.getMessage());
			standardSH = null;
			systemSH = null;
		}
		// Becomes the new handler, or null when none was built or setup failed.
		m_standardSH =  standardSH;
		return standardSH;
	}
	
	/**
	 * Requires encryption (checked only by assertion) and marks the level modified even when the
	 * value is unchanged.
	 */
	public void setOwnerPassword(String ownerPW) {
		assert Method.NONE != m_method : "setting owner pw but no security present";
		m_ownerPasswordNew = ownerPW;
		setModified();
	}
	
	/**
	 * Prefers the new password; returns the cached one only while the new one is null.
	 */
	public String getOwnerPassword() {
		return (null != m_ownerPasswordNew ? m_ownerPasswordNew : m_ownerPasswordCached);
	}
	
	public void setUserPassword(String userPW) {
		assert Method.NONE != m_method : "setting user pw but no security present";
		m_userPasswordNew = userPW;
		setModified();
	}
	
	public String getUserPassword() {
		return (null != m_userPasswordNew ? m_userPasswordNew : m_userPasswordCached);
	}
}
