/*
 * Stand-in for the KalkanCrypt library, which no registry here serves: only what the sign
 * service calls. See README, "stubs/".
 */
package kz.gov.pki.kalkan.asn1.knca;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface KNCAObjectIdentifiers {

	/** The policy that the sign service asks its time-stamp authority for. */
	ASN1ObjectIdentifier tsa_gost_policy = new ASN1ObjectIdentifier("1.2.398.3.3.2.6.1");
}
