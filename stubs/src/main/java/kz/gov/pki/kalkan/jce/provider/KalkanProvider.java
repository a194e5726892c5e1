/*
 * Stand-in for the KalkanCrypt library, which no registry here serves: only what the sign
 * service calls. See README, "stubs/".
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCA provider "KALKAN": it offers BouncyCastle's services (PKCS12 key stores, digests,
 * signatures, CertStore "Collection") under this name.
 */
public class KalkanProvider extends Provider {

	public static final String PROVIDER_NAME = "KALKAN";

	public KalkanProvider() {
		super(PROVIDER_NAME, "1.0", "KALKAN stand-in over BouncyCastle");
		putAll(new BouncyCastleProvider());
	}
}
