/*
 * Stand-in for the KalkanCrypt library, which no registry here serves: only what the sign
 * service calls. See README, "stubs/".
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

/**
 * A CMS SignedData, over BouncyCastle's.
 */
public class CMSSignedData {

	private final org.bouncycastle.cms.CMSSignedData signedData;

	public CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) {
		this.signedData = signedData;
	}

	/**
	 * @return a CertStore of the given type holding the certificates and CRLs that the SignedData
	 *         carries
	 */
	public CertStore getCertificatesAndCRLs(String type, String provider) throws GeneralSecurityException {
		List<Object> items = new ArrayList<>();
		JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider(provider);
		for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
			items.add(certConverter.getCertificate(holder));
		}
		JcaX509CRLConverter crlConverter = new JcaX509CRLConverter().setProvider(provider);
		for (X509CRLHolder holder : signedData.getCRLs().getMatches(null)) {
			items.add(crlConverter.getCRL(holder));
		}
		return CertStore.getInstance(type, new CollectionCertStoreParameters(items), provider);
	}
}
