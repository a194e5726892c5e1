/*
 * Stand-in for the KalkanCrypt library, which no registry here serves: only what the sign
 * service calls. See README, "stubs/".
 */
package kz.gov.pki.kalkan.tsp;

import java.io.IOException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * A time-stamp token, over BouncyCastle's.
 */
public class TimeStampToken {

	private final org.bouncycastle.tsp.TimeStampToken token;

	TimeStampToken(org.bouncycastle.tsp.TimeStampToken token) {
		this.token = token;
	}

	/**
	 * @return a selector for the signer's certificate: its issuer and serial number
	 */
	public X509CertSelector getSID() throws IOException {
		X509CertSelector selector = new X509CertSelector();
		selector.setIssuer(token.getSID().getIssuer().getEncoded());
		selector.setSerialNumber(token.getSID().getSerialNumber());
		return selector;
	}

	public CMSSignedData toCMSSignedData() {
		return new CMSSignedData(token.toCMSSignedData());
	}

	/**
	 * Checks the token's signature with the certificate; throws when it fails.
	 */
	public void validate(X509Certificate cert, String provider) throws TSPException, OperatorCreationException {
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert));
	}

	public TimeStampTokenInfo getTimeStampInfo() {
		return token.getTimeStampInfo();
	}

	public byte[] getEncoded() throws IOException {
		return token.getEncoded();
	}
}
