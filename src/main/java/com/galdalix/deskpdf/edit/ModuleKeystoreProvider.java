/*
 * Supplies the auto-update machinery with a key store that holds one X.509 certificate, parsed
 * from the PEM text embedded below. Each call to getKeyStore builds a fresh in-memory store of the
 * platform default type, adds the certificate under the alias constant and returns the store. Any
 * failure along the way is printed and turns the result into null.
 */
package com.galdalix.deskpdf.edit;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.netbeans.spi.autoupdate.KeyStoreProvider;

public class ModuleKeystoreProvider implements KeyStoreProvider {

	private static final String ALIAS = "galdalix";
	
	/**
	 * A full PEM block with its header and footer lines; CertificateFactory accepts this text form
	 * directly, so the string is passed to it as bytes without stripping anything.
	 */
	private static final String galdalixX509 =
		"-----BEGIN CERTIFICATE-----\n" +
		"MIID/zCCAuegAwIBAgIQM+My81OE5+wy9pBYbB/bNzANBgkqhkiG9w0BAQUFADBK\n" + 
		"MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMVGhhd3RlLCBJbmMuMSQwIgYDVQQDExtU\n" + 
		"aGF3dGUgQ29kZSBTaWduaW5nIENBIC0gRzIwHhcNMTEwODE3MDAwMDAwWhcNMTMw\n" + 
		"ODI0MjM1OTU5WjBVMQswCQYDVQQGEwJVUzEOMAwGA1UECBMFVGV4YXMxEDAOBgNV\n" + 
		"BAcTB0hvdXN0b24xETAPBgNVBAoUCERvY3VkZXNrMREwDwYDVQQDFAhEb2N1ZGVz\n" + 
		"azCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAK6rWzZqVYZKOMs9FTKv\n" + 
		"WyKXaVzfdFBxJOej35YGU+6molQ+852+peSjsiXofk0H6IkFJxmJmdWN7ViyVvvB\n" + 
		"Y7d8Ejq1hVUSkeC3swP8tft30bI5CS9r2+M3yQ8g6oCeMkUQqWdvufaBLfVJdxNd\n" + 
		"OqnLfDHJUAshm1NxLzs7x28wVt91CxZ8eFXV2IpKn92ED0ISvKeo+NbE8fmZ72C1\n" + 
		"P6291Y24ehArZ+jIRLkN7c7MnmbTC7tr5RqtOVptnU2FBpl9QAVijff1CRqyKC0R\n" + 
		"cpz/0o5sc3wzkaAaddq8SoMy/XG5DBlFBWVzCu38od6JUMUmBASldiagXioYqz9i\n" + 
		"KAkCAwEAAaOB1TCB0jAMBgNVHRMBAf8EAjAAMDsGA1UdHwQ0MDIwMKAuoCyGKmh0\n" + 
		"dHA6Ly9jcy1nMi1jcmwudGhhd3RlLmNvbS9UaGF3dGVDU0cyLmNybDAfBgNVHSUE\n" + 
		"GDAWBggrBgEFBQcDAwYKKwYBBAGCNwIBFjAdBgNVHQQEFjAUMA4wDAYKKwYBBAGC\n" + 
		"NwIBFgMCB4AwMgYIKwYBBQUHAQEEJjAkMCIGCCsGAQUFBzABhhZodHRwOi8vb2Nz\n" + 
		"cC50aGF3dGUuY29tMBEGCWCGSAGG+EIBAQQEAwIEEDANBgkqhkiG9w0BAQUFAAOC\n" + 
		"AQEATYsLvHJijE8KT1blTVcvV1/ONct7JFbmPJuPX91tjysFixEyPzxBgs3rduWq\n" + 
		"wxvDWVKWt6fewM1qYjfq5cv8EWfLqgx5qdrp0DKSls64q3cUqShzIdjdPBIgJqSZ\n" + 
		"GcCRrYieYcknRN+xxAHn7IsMedmS3YUfeweY4e239iOrrQTpzY3KM2gKr1PiYC4v\n" + 
		"i1AqnNMqh+Cg22rJkyJzUG4lrtdxEkxO9R41RG7yoWyv92Yz09Fq4fOqmC+xhaDa\n" + 
		"zxeLArBBvI8VM4962nbotn3oSP0Tcq9CRbYQ8zuL3mxJigh/8MmEveYwU6DeEtf2\n" + 
		"BDspHVGnN9Iewno7IR+NFj9m+g==\n" + 
		"-----END CERTIFICATE-----\n";

	@Override
	public KeyStore getKeyStore() {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream initialises an empty store; without some load call first,
            // containsAlias and setCertificateEntry would throw KeyStoreException because the
            // store is uninitialised.
            ks.load(null, null ); // load empty keystore

            if (!ks.containsAlias(ALIAS)) {

	            CertificateFactory cf = CertificateFactory.getInstance("X.509");

	            // Add galdalix Certificate
	            InputStream galdalixIn = new ByteArrayInputStream(galdalixX509.getBytes());
	            Certificate galdalixCert = cf.generateCertificate(galdalixIn);
	            galdalixIn.close();
	            // Stored as a trusted-certificate entry, with no private key attached.
	            ks.setCertificateEntry(ALIAS, galdalixCert);
            }
	      } catch (Throwable e) {
	    	  // Catching Throwable means errors such as an unparsable certificate also end here;
	    	  // callers get null rather than an exception and must handle that.
	    	  System.out.println("EXCEPTION in getKeyStore: " + e.getMessage());
	    	  ks = null;
	      }
	      return ks;		
	}

}
