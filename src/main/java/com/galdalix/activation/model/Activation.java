/*
 * Checks whether a product license is present and valid, fetches license data from a remote
 * activation server, and records trial timing in application preferences. License data is Base64
 * text that is AES-decrypted into JSON and parsed into a License. It is accepted only if the
 * embedded program certificate chains to the embedded root certificate, the License signature
 * verifies with the program certificate's key, and its machine ID matches the current MID.
 * tryActivate first treats the user's input as license data and then asks the server, while
 * getLicenseStatus checks the bundled enterprise resource and then re-checks cached data. Trial
 * values sit in preferences under keys that may hold several values, which are read back as their
 * minimum or maximum.
 */
package com.galdalix.activation.model;

import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.http.DDHTTP;
import com.galdalix.update.Updater;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

// License activation: validates signed license data against embedded certificates,
// contacts the activation server and tracks the trial period in preferences.
public class Activation {
    //
    // Constants
    //

    // Status codes
    public static final int VALID = 1;
    /**
     * Produced in this class by validateEnterpriseLicense when the bundled resource holds the
     * enterprise GUID line.
     */
    public static final int ENTERPRISE = 2;
    /**
     * Returned for a signed trial license that lengthened the trial; the number of added days is
     * written into the caller's sbError as text.
     */
    public static final int EXTEND_TRIAL = 3;
    public static final int INVALID_LICENSE = 4;
    /**
     * Returned when the embedded program certificate does not validate against the embedded root
     * certificate.
     */
    public static final int INVALID_CERT_CHAIN = 5;
    /**
     * Returned by getLicenseStatus when no license data is cached in preferences.
     */
    public static final int MISSING = 6;

    // Product ID bit flags.
    public static final int DD_DESKPDF = 1; 
    /**
     * Each flag is a distinct power of two, so flags can be OR-ed into one mask, e.g. DD_EDITOR |
     * DD_OCR = 2 | 256 = 258.
     */
    public static final int DD_EDITOR = 2;
    public static final int DD_DESKUNPDF = 8;
    public static final int DD_STUDIO = 16;
    public static final int DD_CANVAS = 32;
    public static final int DD_AIR = 64; 
    public static final int DD_MAC = 128; 
    public static final int DD_OCR = 256;
    public static final int DD_PLUS = 512;
    public static final int DD_SVR = 1024;
    public static final int DD_UPG = 2048;
    public static final int DD_API = 4096;
    public static final int DD_PRO = 8192;
    public static final int DD_BETA = 16384;
    public static final int DD_LINUX = 32768;

    // Default trial days.
    public static final int DEFAULT_TRIAL_DAYS = 7;

    // Debug flag.
    public static final boolean TESTING = false;

    //
    // Private fields
    //

    private static final String LICENSE_KEY = "LK";
    /**
     * Preference key for the activation code, saved next to the license data when validateLicense
     * accepts it with updatePreferences set.
     */
    private static final String ACTIVATION_CODE = "AC";

    /**
     * Marks a server reply as an error message instead of license data; both
     * getLicenseDataFromServer and tryActivate test for it.
     */
    private static final String ERROR_PREFIX = "*error*";

    /**
     * Preference key for the trial length in days; getTrialDays reads the smallest stored value
     * and extendTrial writes a larger total.
     */
    private static final String TRIAL_DAYS_REMAINING = "TDRE";
    /**
     * Preference key for the trial start as epoch milliseconds; getTrialStart reads the largest
     * stored value.
     */
    private static final String START_TRIAL = "TSE";

    // Line expected in the bundled license resource to enable enterprise mode.
    private static final String ENTERPRISE_GUID = "ENTERPRISE_GUID_PLACEHOLDER";
    /**
     * 24 * 60 * 60 * 1000 milliseconds, used by daysBetween.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    /**
     * Base64 text decoded by getCertFromBase64; its public key verifies License signatures, and it
     * must chain to the root certificate below.
     */
    private static final String PROG_CERT_DATA = "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tCk1JSUVGVENDQTM0Q0FRRXdEUVlKS29aSWh2Y05BUUVGQlFBd2daQXhDekFKQmdOVkJBWVRBbFZUTVE0d0RBWUQKVlFRSUV3VlVaWGhoY3pFT01Bd0dBMVVFQnhNRlVHeGhibTh4RVRBUEJnTlZCQW9UQ0VSdlkzVmtaWE5yTVJFdwpEd1lEVlFRTEV3aFRiMlowZDJGeVpURVpNQmNHQTFVRUF4TVFkM2QzTG1SdlkzVmtaWE5yTG1OdmJURWdNQjRHCkNTcUdTSWIzRFFFSkFSWVJhVzVtYjBCa2IyTjFaR1Z6YXk1amIyMHdIaGNOTVRFeE1UTXdNakUxTXpRMFdoY04KTVRJeE1USTVNakUxTXpRMFdqQ0JrREVMTUFrR0ExVUVCaE1DVlZNeERqQU1CZ05WQkFnTUJWUmxlR0Z6TVE0dwpEQVlEVlFRSERBVlFiR0Z1YnpFUk1BOEdBMVVFQ2d3SVJHOWpkV1JsYzJzeEVUQVBCZ05WQkFzTUNGTnZablIzCllYSmxNUmt3RndZRFZRUUREQkIzZDNjdVpHOWpkV1JsYzJzdVkyOXRNU0F3SGdZSktvWklodmNOQVFrQkZoRnAKYm1adlFHUnZZM1ZrWlhOckxtTnZiVENDQWlJd0RRWUpLb1pJaHZjTkFRRUJCUUFEZ2dJUEFEQ0NBZ29DZ2dJQgpBTU5rbDNseDVGS2c0YURsQlE5L3piUzlqbDYyM0Z5bUpoQVVmL0F2VU5sZGxiWE50NG4rWEVSSVcxcjM2VWJwCk1tYXdjcVpKWC9LME15NG1jQWRKQXhPRTQvVnZmdGltMnEzUHBqVzNHZkd3QW82NEsvSjNCc1FUTllvWUlaa0kKdGRpUTgrdzNnMHJNUVY4VlNVQUZlVFo3dlRjVURGM2hoRFVSTERPcGxDa3NZblNocGtEY05IZ3I0Vmx2dFpQQQpKYjlaVVBPM0RranBMQzFTa0h0T0YydkxLbnBUclM4emZ4dnBiMXVMRnQxNFJ2aU5zbmg5cEt1WG00d1Y1YjVFCmx6aHJhSzRFT1ZoTDlkYUhHZVppRVZtOTBIdFlISWhnUmxFSjdhaGVvN2Y1UEpVeGhNMmM1aDc2MGdTVGRGLzEKaHlsRVVQc0kzWWJBYUQvcE5PKzNlb2F6YXZ1OXFnb1dZbkZYM3FVdTYwa01zV0RXa3pwSFJWNGNXbVRibnlQVgpoRFdLOWt5U3psZFZHMHQwdkt2emJZSmgyTTJUVVBIV3l2YmpOMlMwaUVHRW0vN28zYXdlM1NBTG9jV3ZtNFgwClpUSDlodlM4bXVaT0VFR1NHRjExR0szTlphMjV1amxHbHYvSVd5bnVRQmJNWHo0VWF2TE0zb0NMUS9weThYVjYKTUNob21FMlh6MnZVTS9JZWdaRlFQa2ZXVFZ2NU5wb1BrbE9SSDJKeG03TlhmK1QrTzNYZDRGRjladkUrcFEwQwpOZlFLdUo2UlpLRVppWDFvV1ZmUkZyZlZ5V0VESUZURytZTWh6c2hQZVlYL0NBOWxGd3FUaERlMmtZNmZMUkZKClc1Ky9YdnpwczZhNTNDUlprQ0tFbzBzVDZwOE4zUFU3VEU5MDdkNDQ4akp4QWdNQkFBRXdEUVlKS29aSWh2Y04KQVFFRkJRQURnWUVBTno2YktpZ2Y4SGtOK2t5SlNUYmdoOGZ2OWdRcVlHakpkOUFLelZiZjlCRVJFWVBNc0htegorUG9hUWpPL2xhOGNxZlRnajlUOWorRWFVT1lHSG9lQXpKaHJJckZ1amlWVDhvS3FyTWJmWmIxSGtPOEJmdVhvCnBTUlg4Wk9qMktTalk1RTBHdDNvU3MrVlYvZ1FDeGlsWXU3cVBoeElnOEM1cC9hSmJHQ0tyeE09Ci0tLS0tRU5EIENFUlRJRklDQVRFLS0tLS0K";
    /**
     * Used as the only trust anchor in checkX509Chain, since it is the last element of the chain
     * passed in.
     */
    private static final String ROOT_CERT_DATA = "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tCk1JSURtVENDQXdLZ0F3SUJBZ0lKQU9QTUpSU3ZHMDc0TUEwR0NTcUdTSWIzRFFFQkJRVUFNSUdRTVFzd0NRWUQKVlFRR0V3SlZVekVPTUF3R0ExVUVDQk1GVkdWNFlYTXhEakFNQmdOVkJBY1RCVkJzWVc1dk1SRXdEd1lEVlFRSwpFd2hFYjJOMVpHVnphekVSTUE4R0ExVUVDeE1JVTI5bWRIZGhjbVV4R1RBWEJnTlZCQU1URUhkM2R5NWtiMk4xClpHVnpheTVqYjIweElEQWVCZ2txaGtpRzl3MEJDUUVXRVdsdVptOUFaRzlqZFdSbGMyc3VZMjl0TUI0WERURXgKTVRFek1ESXhORFF5TjFvWERUTTRNRFV3TnpJeE5EUXlOMW93Z1pBeEN6QUpCZ05WQkFZVEFsVlRNUTR3REFZRApWUVFJRXdWVVpYaGhjekVPTUF3R0ExVUVCeE1GVUd4aGJtOHhFVEFQQmdOVkJBb1RDRVJ2WTNWa1pYTnJNUkV3CkR3WURWUVFMRXdoVGIyWjBkMkZ5WlRFWk1CY0dBMVVFQXhNUWQzZDNMbVJ2WTNWa1pYTnJMbU52YlRFZ01CNEcKQ1NxR1NJYjNEUUVKQVJZUmFXNW1iMEJrYjJOMVpHVnpheTVqYjIwd2daOHdEUVlKS29aSWh2Y05BUUVCQlFBRApnWTBBTUlHSkFvR0JBT0RmWFlYVHkrVlVmU25OYU1wUy9RY0Qrb3dGVFo1cTYwMWdCYmhQYUtyN05jQzMyc1Z1ClJadGFMV3d0azFGM3NDTHRtSVE5bjBoK0FLOXJzVjNsZUFwRWVpUVpyYjY0SXRNQXE1alBwWU9qcnNWMHJZWDMKN0xWWmYxbVduUmZhVXZDVjhDZyt4QW5QMmViSVk2L1Y3Y3dXRVBrQnlMQkVYUXdmVmowd0VoR3JBZ01CQUFHagpnZmd3Z2ZVd0hRWURWUjBPQkJZRUZGVGxWWk0xOXpLdmhZVml6SnNjTXBqZVBaN3hNSUhGQmdOVkhTTUVnYjB3CmdicUFGRlRsVlpNMTl6S3ZoWVZpekpzY01wamVQWjd4b1lHV3BJR1RNSUdRTVFzd0NRWURWUVFHRXdKVlV6RU8KTUF3R0ExVUVDQk1GVkdWNFlYTXhEakFNQmdOVkJBY1RCVkJzWVc1dk1SRXdEd1lEVlFRS0V3aEViMk4xWkdWegphekVSTUE4R0ExVUVDeE1JVTI5bWRIZGhjbVV4R1RBWEJnTlZCQU1URUhkM2R5NWtiMk4xWkdWemF5NWpiMjB4CklEQWVCZ2txaGtpRzl3MEJDUUVXRVdsdVptOUFaRzlqZFdSbGMyc3VZMjl0Z2drQTQ4d2xGSzhiVHZnd0RBWUQKVlIwVEJBVXdBd0VCL3pBTkJna3Foa2lHOXcwQkFRVUZBQU9CZ1FES1Z0eWlIaXZrVnZNTFpIdCtiTVQvZ2VrRApUbldicHlkaExqbUFaQXJ6cnZJY0JwSFlWZitCUk9ScHVDUUFqeHJzMlNrUGVXZkRjMWRJcGZvWThudDhFOXM2CjRXNnJBTjBRRXpxbGxwdUl2SFNDK0NzNWhGcXp2WjRqNlBwVEJLTjZKT3hBUG04QkFwTzVUUmdKc3dESkltK3gKdzN1VGU1REFyQjdOZ2tCR2lRPT0KLS0tLS1FTkQgQ0VSVElGSUNBVEUtLS0tLQo=";

    /**
     * Base64 text handed to AsymmetricEncrypter; getEnterpriseEncrypter is its only user here.
     */
    private static final String ENTERPRISE_PUBLIC_KEY = "rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAAAXjBcMA0GCSqGSIb3DQEBAQUAA0sAMEgCQQDpXMRzvJZR3MWWHse7qmzhGIcavtUNJZZPnVm1o5gq8e53Ba9L4aEz2b+IQ1Ce6xAJe3B4B798RxvXNiAPC6m5AgMBAAF0AAVYLjUwOX5yABlqYXZhLnNlY3VyaXR5LktleVJlcCRUeXBlAAAAAAAAAAASAAB4cgAOamF2YS5sYW5nLkVudW0AAAAAAAAAABIAAHhwdAAGUFVCTElD";

    // Password and salt for decrypting license data.
    private static final String DD_ACT = "LICENSE_PASSWORD_PLACEHOLDER";
    /**
     * Both values go into Rfc2898DeriveBytes in decryptData, so changing either one stops all
     * previously issued license data from decrypting.
     */
    private static final String DD_AUT = "LICENSE_SALT_PLACEHOLDER";

    /**
     * Ends in '?' so the encoded query string can be appended directly; the system property
     * deskpdf.activation.url overrides it.
     */
    private static final String ACTIVATION_URL = "http://www.activation-host.example/auth/p_ng.asp?";
    private static final String ACTIVATION_HELP_URL = "http://www.activation-host.example/contact3.shtml?";

    //
    // Debug
    //

    public static void main(String[] args) {
    }

    // Checks whether the bundled enterprise license resource is present.
    public static boolean isMaybeEnterprise() {
        // Tests only that the resource exists; validateEnterpriseLicense is what checks its
        // content.
        return Activation.class.getResourceAsStream("/resources/license.dat") != null;
    }

    // Tries the activation code as license data first; otherwise asks the activation server for license data and validates it.
    // On a server error, the error text is put into sbError.
    public static int tryActivate(ProductDescriptor descriptor, MID mid, String activationCode, AppPreferences prefs, StringBuilder sbMachineId, StringBuilder sbError) {
        // The outer catch turns any failure, including the null-MID check below, into
        // INVALID_LICENSE.
        try {
            // A null activation code throws here and ends as INVALID_LICENSE through the outer
            // catch.
            activationCode = activationCode.trim();
            // Cleared so the caller sees only this attempt's error text or trial-day count.
            sbError.setLength(0);

            // The code may itself be valid license data.
            int status = INVALID_LICENSE;
            try {
                // "MANUAL" stands in for the activation code, so pasted license data is saved with
                // that value under the AC key.
                status = validateLicense(activationCode, mid, "MANUAL", prefs, sbMachineId, true, sbError);
            }
            catch (Exception e) { // not license data; fall through to the server.
            }
            
            // EXTEND_TRIAL counts as success here, so a pasted trial license never reaches the
            // server.
            if (status == VALID || status == ENTERPRISE || status == EXTEND_TRIAL) {
                return status;
            }

            // Checked only now; with a null MID the first attempt has already failed inside the
            // swallowed try.
            if (mid == null) throw new IllegalArgumentException("Null MID");

            // Blocks on network I/O; null covers transport failures and replies that are not
            // well-formed license data.
            String licenseData = getLicenseDataFromServer(descriptor, mid, activationCode);
            if (licenseData == null) {
                return INVALID_LICENSE;
            }

            if (licenseData.startsWith(ERROR_PREFIX)) {
                // Strips the error marker. "**" becomes an empty message, and otherwise one
                // trailing '*' is dropped, e.g. "*error*Code used*" becomes "Code used".
                licenseData = licenseData.substring(ERROR_PREFIX.length());
                if (licenseData.equals("**")) licenseData = "";
                else if (licenseData.endsWith("*") && licenseData.length() > 1) licenseData = licenseData.substring(0, licenseData.length()-1);

                sbError.append(licenseData);
                return INVALID_LICENSE;
            }

            // Validated with the real activation code, which is the one saved to preferences on
            // success.
            status = validateLicense(licenseData, mid, activationCode, prefs, sbMachineId, true, sbError);
			return status;
        }
        catch (Exception e) { return INVALID_LICENSE; } // any failure counts as invalid.
    }

    // Checks the certificate chain, decrypts the license, verifies its signature and machine ID.
    // Trial licenses extend the trial; full licenses are optionally saved to the preferences.
    public static int validateLicense(String licenseData, MID mid, String activationCode, AppPreferences prefs, StringBuilder sbMachineId, boolean updatePreferences,StringBuilder sbError) throws IOException {
        // Both certificates are decoded on every call; a decoding failure yields null, and the
        // chain check then fails because checkX509Chain throws.
        X509Certificate progCert = getCertFromBase64(PROG_CERT_DATA);
        X509Certificate rootCert = getCertFromBase64(ROOT_CERT_DATA);

        if (! isCertChainValid(new X509Certificate[] {progCert, rootCert})) return INVALID_CERT_CHAIN;

        // Decode or decrypt failures throw out of this method, and both callers shown catch them.
        License license = deserializeLicense(licenseData);
        // Only data signed with the key that matches the program certificate passes; anything else
        // falls through to INVALID_LICENSE at the end.
        if (license.verify(progCert.getPublicKey())) {
            String machineId = license.getString("machineID");
            // Dashes are removed from the MID before comparing, e.g. MID "AB-CD-12" matches
            // machineID "ABCD12".
            if (machineId.equals(mid.getMID().replace("-", ""))) {
                // sbMachineId is optional; when given, it is replaced with the license's machine
                // ID.
                if (sbMachineId != null) { sbMachineId.setLength(0); sbMachineId.append(machineId); }
            }
            else return INVALID_LICENSE;
            
            String trial = license.getString("trial");
			// Trial licenses ("1") are never saved to preferences; they only lengthen the trial.
			if (trial != null && trial.equals("1")) {
				String expirationDate = license.getString("expirationDate");
				if (expirationDate != null) {
                    try {
                        // Parsed as yyyy-MM-dd at midnight in the default time zone; any other
                        // format goes to the ParseException branch.
                        Date expiration = (new SimpleDateFormat("yyyy-MM-dd")).parse(expirationDate);
                        // extendTrial throws AException when no trial start is stored (start is
                        // 0).
                        int days = extendTrial(expiration, machineId, mid, prefs);
                        if (days > 0) {
                            // sbError carries the added day count on success, e.g. "23".
                            sbError.setLength(0); sbError.append(days);
                            return EXTEND_TRIAL;
                        }
                        else return INVALID_LICENSE;
                    }
                    catch (ParseException e) {
                        return INVALID_LICENSE;
                    }
				}
                
                // A trial license without an expirationDate field is rejected.
                return INVALID_LICENSE;
			}
            
            // getLicenseStatus passes false, so re-checking cached data does not rewrite
            // preferences.
            if (updatePreferences) {
                // Save license data as preferences keys.
                prefs.set(LICENSE_KEY, licenseData);
                prefs.set(ACTIVATION_CODE, activationCode);
            }
            return VALID;
		}
        
        // Reached when the signature does not verify against the program certificate key.
        return INVALID_LICENSE;
    }
	
    // Builds the activation help URL; falls back to the cached activation code.
    public static String getActivationHelpURL(String activationCode, ProductDescriptor descriptor, MID mid, AppPreferences prefs, String partnerId) {
        if (activationCode == null || activationCode.trim().isEmpty()) {
            // A blank or null code falls back to the stored code, which is "" when none is stored.
            activationCode = getActivationCode(prefs);
        }
        
        List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("ddtype", descriptor.getType()));
        nameValuePairs.add(new BasicNameValuePair("dac", activationCode));
        // A null MID sends an empty diid; otherwise dashes are removed, as in validateLicense.
        nameValuePairs.add(new BasicNameValuePair("diid", mid == null ? "" : mid.getMID().replace("-", "")));
        nameValuePairs.add(new BasicNameValuePair("vmaj", Integer.toString(descriptor.getMajorVersion())));
        nameValuePairs.add(new BasicNameValuePair("vmin", Integer.toString(descriptor.getMinorVersion())));
        nameValuePairs.add(new BasicNameValuePair("partner", partnerId));
        nameValuePairs.add(new BasicNameValuePair("pid", descriptor.getFullName()));
        
        // URLEncodedUtils.format percent-encodes each pair as UTF-8 and joins them with '&'.
        final String url = ACTIVATION_HELP_URL + URLEncodedUtils.format(nameValuePairs, "UTF-8");
        return url;
    }

    //
    // Trial value storage. A key may hold several values; the minimum or maximum of them is used.
    //

    // Returns the smallest (or largest) stored value; if none is stored, stores and returns the default.
    public static int getInt(AppPreferences prefs, String key, int defaultValue, boolean useMinimum) {
        // All values stored under the key are scanned.
        String[] values = prefs.getR(key);
        int val;
        if (useMinimum) {
            val = Integer.MAX_VALUE; // use the smallest of the stored values, else the given default value.
            // Empty or unparsable values decode to Integer.MAX_VALUE, so they never win the
            // minimum, e.g. {"30", "7", ""} gives 7.
            for (String t : values) val = Math.min(val, decodeTrialInt(t));
            // If nothing usable was found, the default is stored and returned; a stored literal
            // Integer.MAX_VALUE is also treated as absent.
            if (val == Integer.MAX_VALUE) prefs.set(key, encodeTrialInt(val = defaultValue), true);
            
            return val;
        }
        else {
            val = Integer.MIN_VALUE;
            for (String t : values) { int decoded = decodeTrialInt(t); if (decoded != Integer.MAX_VALUE) val = Math.max(val, decoded); } // use the largest val; missing values are ignored.
            // Reached when there are no values or only undecodable ones; the default is then
            // stored and returned.
            if (val == Integer.MIN_VALUE) prefs.set(key, encodeTrialInt(val = defaultValue), true);
            
            return val;
        }
    }

    // Returns the smallest (or largest) stored value; if none is stored, stores and returns the default.
    public static long getLong(AppPreferences prefs, String key, long defaultValue, boolean useMinimum) {
        String[] values = prefs.getR(key);

        long val;
        if (useMinimum) {
            val = Long.MAX_VALUE;
            // Same minimum rule as getInt, with Long.MAX_VALUE marking an unusable value.
            for (String t : values) val = Math.min(val, decodeTrialLong(t));
            if (val == Long.MAX_VALUE) prefs.set(key, encodeTrialLong(val = defaultValue), true);
            
            return val;
        }
        else {            
            val = Long.MIN_VALUE;
            for (String t : values) {
                long decoded = decodeTrialLong(t);
                if (decoded == Long.MAX_VALUE) decoded = Long.MIN_VALUE; // missing values are ignored.
                val = Math.max(val, decoded);
            }
            // With no usable values the default is stored, e.g. getTrialStart stores and returns
            // 0.
            if (val == Long.MIN_VALUE) prefs.set(key, encodeTrialLong(val = defaultValue), true);
            
            return val;
        }
    }

    //
    // Private methods
    //

    private static boolean isValid(int licenseResult) {
        // EXTEND_TRIAL does not count as licensed here.
        return licenseResult == VALID || licenseResult == ENTERPRISE;
    }

    /**
     * Created on the first getEnterpriseEncrypter call and reused after that.
     */
    private static AsymmetricEncrypter enterpriseEncrypter;
	
    private static AsymmetricEncrypter getEnterpriseEncrypter() {
        if (enterpriseEncrypter == null) {
            enterpriseEncrypter = new AsymmetricEncrypter(ENTERPRISE_PUBLIC_KEY);
        }
        return enterpriseEncrypter;
    }

    /**
     * Holds the raw Base64 license data saved by validateLicense; null when nothing has been
     * saved.
     */
    private static String getCachedLicenseData(AppPreferences prefs) {
        return prefs.get(LICENSE_KEY);
    }

    private static String getCachedActivationCode(AppPreferences prefs) {
        return prefs.get(ACTIVATION_CODE);
    }

    // Does blocking network i/o. Returns the server's error text, the license data without its enclosing
    // characters, or null on failure.
    private static String getLicenseDataFromServer(ProductDescriptor descriptor, MID mid, String actCode) {
        // mid must be non-null; tryActivate checks this before calling.
        List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("actcode", actCode));
        // The serial parameter keeps the MID's dashes, unlike diid in getActivationHelpURL.
        nameValuePairs.add(new BasicNameValuePair("serial", mid.getMID()));
        nameValuePairs.add(new BasicNameValuePair("pid", Updater.getAppConfProperty("PARTNER_ID")));
        nameValuePairs.add(new BasicNameValuePair("bld", Updater.getAppConfProperty("APP_VERSION")));
        nameValuePairs.add(new BasicNameValuePair("ddtype", descriptor.getType()));
        nameValuePairs.add(new BasicNameValuePair("vmaj", Integer.toString(descriptor.getMajorVersion())));
        nameValuePairs.add(new BasicNameValuePair("vmin", Integer.toString(descriptor.getMinorVersion())));
        
        // The system property, if set, replaces the base URL; the query string is appended either
        // way.
        final String url = System.getProperty("deskpdf.activation.url", ACTIVATION_URL) + URLEncodedUtils.format(nameValuePairs, "UTF-8");
        String data = null;
        // A new client is made per call and shut down in finally, even after an early return.
        HttpClient client = DDHTTP.createClient();
		
        try {
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = client.execute(httpget);
            HttpEntity entity = response.getEntity();
            // The body is read whatever the HTTP status; only its text decides the result.
            data = EntityUtils.toString(entity);
        }
        catch (Exception e) {
            return null;
        }
        finally {
            client.getConnectionManager().shutdown(); // Network clean-up.
        }
		
		// Error replies are returned whole, prefix included; tryActivate strips it.
		if (data.startsWith(ERROR_PREFIX)) return data;
        // Two characters or fewer leave nothing between the enclosing characters.
        if (data.length() <= 2) return null;

        // strip the first and last character around the license data.
        data = data.substring(1, data.length()-1);
        
        // a remaining '*' means the response is not valid license data.
        if (data.contains("*")) return null;
		
        // E.g. a body "#ABC=#" yields "ABC=".
        return data;
    }
	
    // Returns ENTERPRISE if the bundled license resource contains the enterprise GUID line.
    private static int validateEnterpriseLicense(ProductDescriptor descriptor) {
        // Declared outside the try so the finally block can close it.
        BufferedReader rdr = null;
        try {
            // A missing resource gives a null stream, the reader construction throws, and the
            // catch below leads to INVALID_LICENSE.
            rdr = new BufferedReader(new InputStreamReader(descriptor.getClass().getResourceAsStream("/resources/license.dat")));
            String line;
            while ((line = rdr.readLine()) != null) {
                // Trimmed so leading or trailing whitespace on the GUID line still matches.
                line = line.trim();
                // The first matching line decides; the finally block still closes the reader on
                // this return.
                if (line.equals(ENTERPRISE_GUID)) return ENTERPRISE;
            }
        }
        catch (Exception e) { /* missing or unreadable resource */ }
        finally {
            try { if (rdr != null) rdr.close(); } catch (IOException e) {}
        }
        return INVALID_LICENSE;
    }

    //
    // Trial facilities
    //

    // True unless the license manager reports a valid or enterprise license.
    public static boolean isInTrial() {
        // Any status other than VALID or ENTERPRISE, such as EXTEND_TRIAL or MISSING, counts as
        // being in trial.
        int status = LicenseManager.checkLicense(false);
        if (status == VALID || status == ENTERPRISE) return false;
        else return true;
    }
    
    //
    // Utils
    //

  private static Gson GSON = new Gson();

    /**
     * Steps: Base64 decode, AES decrypt, bytes to text in the platform default charset, then Gson
     * maps the JSON onto License.
     */
    private static License deserializeLicense(String licenseData) throws IOException {
        String json = new String(decryptData(Base64.decode(licenseData), DD_ACT, DD_AUT));
        return GSON.fromJson(json, License.class);
    }

	/**
	 * Turns the exception-based check into a boolean; the public key checkX509Chain returns is
	 * discarded.
	 */
	private static boolean isCertChainValid(X509Certificate[] chain) {
        try {
            checkX509Chain(chain);
            return true;
        }
        catch (Exception e) { } // parsing or cert chain validate error: invalid!
        
        return false;
	}
	
	/**
	 * Returns null on any failure, including malformed Base64 or certificate bytes.
	 */
	private static X509Certificate getCertFromBase64(String data) {
        X509Certificate cert = null;
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(Base64.decode(data));
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) certFactory.generateCertificate(inStream);
            inStream.close();
        }
        catch (Exception e) { }
        return cert;
	}
	
    @SuppressWarnings("unused")
	private static X509Certificate getCertFromFile(String path) {
        X509Certificate cert = null;
        try {
            InputStream inStream = new FileInputStream(path);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) certFactory.generateCertificate(inStream);
            inStream.close();
        }
        catch (Exception e) { }
        return cert;
	}
    
    // Validates the chain with its last certificate as the only trust anchor.
	private static PublicKey checkX509Chain(X509Certificate[] chain) throws SecurityException {
		try {
			// Only the last certificate is trusted, so validation proves only that the earlier
			// certificates chain up to it.
			X509Certificate rootCert = chain[chain.length - 1];
			Set<TrustAnchor> allTrust = Collections.singleton(new TrustAnchor(rootCert, null));
			PKIXParameters param = new PKIXParameters(allTrust);
			// Revocation checking is off, so no CRL or OCSP lookups are made and validation works
			// offline.
			param.setRevocationEnabled(false);
			return checkX509Chain(param, chain);
		}
		catch (Exception e) {
			// The cause is kept on the wrapped SecurityException.
			SecurityException newE = new SecurityException("SFCAUtil: incorrect chain certificate", e);
			throw newE;
		}
	}
	
	private static PublicKey checkX509Chain(PKIXParameters param, X509Certificate[] chain) throws SecurityException {
		try {
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			List<X509Certificate> certList = Arrays.asList(chain);
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			CertPath certPath = certFactory.generateCertPath(certList);
			// Checks signatures, validity dates and issuer linkage along the path; the result's
			// public key belongs to the path's target certificate.
			PKIXCertPathValidatorResult cpvResult = (PKIXCertPathValidatorResult)(validator.validate(certPath, param));
			return cpvResult.getPublicKey();
		}
		catch (Exception e) {
			SecurityException newE = new SecurityException("SFCAUtil: incorrect chain certificate", e);
			throw newE;
		}
	}

    // Derives a 32-byte AES key from the password and salt (RFC 2898) and decrypts with AES/CBC and a zero IV.
    // Returns null on failure.
    private static byte[] decryptData(byte data[], String pass, String salt) {
        try {
            // Salt bytes come from the platform default charset.
            Rfc2898DeriveBytes deriver = new Rfc2898DeriveBytes(pass, salt.getBytes());

            // 32 bytes gives an AES-256 key.
            byte[] key = deriver.getBytes(32);
            // 16 bytes, the AES block size that CBC needs for its IV.
            byte[] iv = new byte[16];

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // A wrong key or corrupt data usually fails the PKCS5 padding check and lands in the
            // catch, returning null.
            return cipher.doFinal(data);
        }
        catch (Exception e) {
            return null;
        }
    }

    private static String encodeTrialInt(int value) {
        // Plain decimal text; decodeTrialInt parses it back.
        return Integer.toString(value);
    }

    private static int decodeTrialInt(String text) {
        // Null or empty maps to Integer.MAX_VALUE, which getInt treats as no value.
        if (text == null || text.length() == 0) return Integer.MAX_VALUE;
        
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static String encodeTrialLong(long value) {
        return Long.toString(value);
    }

    private static long decodeTrialLong(String text) {
        // Null or empty maps to Long.MAX_VALUE, which getLong treats as no value.
        if (text == null || text.length() == 0) return Long.MAX_VALUE;
        
        try {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static int daysBetween(Date end, Date start) {
        // Integer division truncates toward zero, e.g. 10.5 days gives 10, and an end before start
        // gives a negative count.
        return (int)((end.getTime() - start.getTime()) / MILLIS_PER_DAY);
    }

    // Raises the stored trial days so the trial lasts until the given expiration date.
    // Returns the number of days added, or -1 if there is nothing to extend.
    private static int extendTrial(Date expiration, String machineId, MID mid, AppPreferences prefs) {        
        // getTrialStart stores and returns 0 when no start is recorded.
        long trialStart = getTrialStart(prefs);
        if (trialStart == 0) throw new AException("Bad start");
            
        // E.g. expiration 30 days after start with 7 current days gives daysToExtend 23 and stores
        // 30.
        int daysTotal = daysBetween(expiration, new Date(trialStart));
        int daysCurrent = getTrialDays(prefs);
        int daysToExtend = daysTotal - daysCurrent;

        if (daysToExtend > 0) {
            daysCurrent += daysToExtend;
            // Written with the same set(..., true) call that getInt uses to store defaults.
            prefs.set(TRIAL_DAYS_REMAINING, encodeTrialInt(daysCurrent), true);
            return daysToExtend;
        }
        
        // Returned when the expiration grants no more days than already allowed, including an
        // expiration before the start.
        return -1;
    }

    //
    // Trial preferences
    //

    // TDRE; if none, use default
    public static int getTrialDays(AppPreferences prefs) {
        // On first read this stores DEFAULT_TRIAL_DAYS (7) under TDRE.
        return getInt(prefs, TRIAL_DAYS_REMAINING, DEFAULT_TRIAL_DAYS, true);
    }
    
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    // TSE
    public static long getTrialStart(AppPreferences prefs) {
        // Default 0 means no start is recorded; extendTrial rejects that value.
        return getLong(prefs, START_TRIAL, 0, false);
    }

    public static void setTrialStart(AppPreferences prefs, long trialStart) { 
        // Stored as decimal text; getTrialStart keeps the largest value present.
        prefs.set(START_TRIAL, encodeTrialLong(trialStart), true);
    }

    // Returns the cached activation code, or an empty string.
    public static String getActivationCode(AppPreferences prefs) {
        String result = Activation.getCachedActivationCode(prefs);
        // Gives callers such as getActivationHelpURL a non-null value.
        if (result == null) result = "";
        return result;
    }

    // Returns ENTERPRISE for an enterprise install, MISSING without cached license data, else the result of validating the cached data.
    public static int getLicenseStatus(MID mid, ProductDescriptor descriptor, AppPreferences prefs, StringBuilder sbMachineId) {
        // The enterprise resource is checked first, so its presence overrides any cached license.
        int result = validateEnterpriseLicense(descriptor);
        if (result == ENTERPRISE) return result;
        
        String activationCode = Activation.getCachedLicenseData(prefs);
        String licenseData = Activation.getCachedLicenseData(prefs);
        // Without cached data, neither the certificates nor the signature are checked.
        if (licenseData == null) return MISSING;
                
        try {
            StringBuilder sbError = new StringBuilder();
            // Called with updatePreferences false, so a valid result leaves the stored keys as
            // they are.
            return validateLicense(licenseData, mid, activationCode, prefs, sbMachineId, false, sbError);
        }
        catch (Exception e) { return INVALID_LICENSE; }
    }

    /**
     * All members are static; the private constructor prevents instances.
     */
    private Activation() {}
}
