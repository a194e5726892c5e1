/*
 * Signs with a key from a key store: CMS SignedData that carries the data, the signer certificate
 * and a TSA time-stamp, returned as Base64, and enveloped XAdES-BES for XML. It also reads the
 * certificate's subject, key usage and validity. signData and its wrappers go through createCMS,
 * which signs and then calls addTimeStamp, so every CMS call needs the TSA reachable. keyStorePath
 * and certPass are static state shared by all callers.
 */
package kz.obmerex.signservice.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.tsp.TSPAlgorithms;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.keystore.PKCS12KeyStoreUtil;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import xades4j.production.Enveloped;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * класс подписывает данные ключом из хранилища (CMS с меткой времени и XAdES), а также разбирает
 * сертификат подписанта
 */
public class SignUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(SignUtil.class.getName());

	/**
	 * путь к хранилищу ключей. Пустой - пользователь выбирает хранилище в диалоге.
	 */
	public static String keyStorePath = "";

	/**
	 * пароль от хранилища ключей. Пустой - пользователь вводит пароль в диалоге.
	 */
	public static char[] certPass;

	/**
	 * The CMS signature expects an RSA private key in the store.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/**
	 * атрибуты субъекта сертификата и имена, под которыми их отдает getCertificateSubjectTokens
	 */
	private static final Map<ASN1ObjectIdentifier, String> SUBJECT_TOKENS = Map.of(BCStyle.CN, "CN", BCStyle.SURNAME,
			"SURNAME", BCStyle.GIVENNAME, "GIVENNAME", BCStyle.SERIALNUMBER, "SERIALNUMBER", BCStyle.O, "O", BCStyle.OU,
			"OU", BCStyle.C, "C", BCStyle.EmailAddress, "EMAILADDRESS");

	static {
		// PKCS12KeyStoreUtil открывает хранилища через провайдер KALKAN
		Security.addProvider(new KalkanProvider());
	}

	/**
	 * @return атрибуты субъекта сертификата по имени (CN, SURNAME, GIVENNAME, SERIALNUMBER, O, OU, C,
	 *         EMAILADDRESS)
	 */
	public static Map<String, String> getCertificateSubjectTokens(X509Certificate certificate) {
		// Only attributes named in SUBJECT_TOKENS are kept; when the subject repeats one, such as
		// two OU values, the later put wins.
		Map<String, String> tokens = new HashMap<>();
		// Re-parses the principal's DER encoding as a Bouncy Castle X500Name so that attribute
		// types can be matched by OID.
		X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
		for (RDN rdn : subject.getRDNs()) {
			for (AttributeTypeAndValue attribute : rdn.getTypesAndValues()) {
				String name = SUBJECT_TOKENS.get(attribute.getType());
				if (name != null) {
					tokens.put(name, ((ASN1String) attribute.getValue()).getString());
				}
			}
		}
		return tokens;
	}

	/**
	 * @return "SIGN" для ключа подписи (nonRepudiation), "AUTH" для ключа аутентификации
	 *         (digitalSignature без nonRepudiation), иначе null
	 */
	public static String getRegUsage(X509Certificate certificate) {
		// getKeyUsage returns null when the certificate has no KeyUsage extension; index 0 is
		// digitalSignature and index 1 nonRepudiation.
		boolean[] keyUsage = certificate.getKeyUsage();
		if (keyUsage == null) {
			return null;
		}
		// nonRepudiation is checked first, so a key with both bits counts as SIGN and never as
		// AUTH.
		if (keyUsage[1]) {
			return "SIGN";
		}
		if (keyUsage[0]) {
			return "AUTH";
		}
		return null;
	}

	/**
	 * метод проверяет срок действия сертификата и его назначение.
	 * 
	 * @param certType
	 *            требуемое назначение (SIGN или AUTH); пустое - любое
	 * @return false, если назначение не совпадает
	 * @throws ServiceException
	 *             CERT_EXPIRED или CERT_YET_TO_COME вне срока действия
	 */
	public static boolean checkCertificate(X509Certificate certificate, String certType) throws ServiceException {
		try {
			// checkValidity compares against the current time; its two exceptions map to separate
			// process states, so the caller can tell which end of the period was crossed.
			certificate.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new ServiceException(e, ServiceHelper.ProcessState.CERT_EXPIRED);
		} catch (CertificateNotYetValidException e) {
			throw new ServiceException(e, ServiceHelper.ProcessState.CERT_YET_TO_COME);
		}
		// When getRegUsage is null, equalsIgnoreCase gives false, so such a certificate passes
		// only if no type is required. Example: certType AUTH against a key with nonRepudiation
		// gives false.
		return certType == null || certType.isEmpty() || certType.equalsIgnoreCase(getRegUsage(certificate));
	}

	/**
	 * @return сертификат в DER, закодированный в Base64
	 */
	public static String encodeCert(X509Certificate certificate) throws CertificateEncodingException {
		return Base64.getEncoder().encodeToString(certificate.getEncoded());
	}

	/**
	 * метод подписывает данные: CMS SignedData с данными, сертификатом подписанта и меткой времени.
	 * 
	 * @return CMS в Base64 (байты ASCII)
	 */
	public static byte[] signData(byte[] data, X509Certificate certificate, KeyStore keyStore, String keyStorePass)
			throws Exception {
		// Base64 of the DER CMS, returned as bytes; createCMSFromHash reads them as US-ASCII,
		// which covers every Base64 character.
		return Base64.getEncoder().encode(createCMS(data, certificate, keyStore, keyStorePass));
	}

	/**
	 * подписывает текст в UTF-8, как signData
	 */
	public static byte[] signText(String text, X509Certificate certificate, KeyStore keyStore, String keyStorePass)
			throws Exception {
		return signData(text.getBytes(StandardCharsets.UTF_8), certificate, keyStore, keyStorePass);
	}

	/**
	 * подписывает строку хеша файла, как signData
	 * 
	 * @return CMS в Base64
	 */
	public static String createCMSFromHash(String hash, X509Certificate certificate, KeyStore keyStore,
			String keyStorePass) throws Exception {
		// The hash string itself is signed as UTF-8 text, not decoded to digest bytes: for hash
		// ab12 the CMS content is those four characters.
		return new String(signText(hash, certificate, keyStore, keyStorePass), StandardCharsets.US_ASCII);
	}

	private static byte[] createCMS(byte[] data, X509Certificate certificate, KeyStore keyStore, String keyStorePass)
			throws Exception {
		// The key that PKCS12KeyStoreUtil returns must belong to certificate, or verifiers will
		// reject the signature.
		PrivateKey privateKey = PKCS12KeyStoreUtil.getPrivateKey(keyStore, keyStorePass);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build(SIGNATURE_ALGORITHM, privateKey, certificate));
		generator.addCertificate(new JcaX509CertificateHolder(certificate));
		// true puts the data inside the CMS, so verifiers need no separate content.
		CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(data), true);
		// The time-stamp comes after generation because it covers the finished signature value.
		return addTimeStamp(signedData).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * метод получает метку времени от TSA (tsa_URL) на значение подписи и кладет ее в
	 * неподписанный атрибут signatureTimeStampToken подписанта.
	 */
	private static CMSSignedData addTimeStamp(CMSSignedData signedData) throws Exception {
		// Only the first signer is stamped; createCMS adds exactly one.
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		// The TSA stamps a GOST 34.311 digest of the signature bytes, and the request names the
		// same algorithm so that the imprint matches; this digest needs the KALKAN provider
		// registered above.
		byte[] digest = getDigest(signer.getSignature(), TSPAlgorithms.GOST34311GT);
		// Failures from TimeStampUtil are not caught here and abort the whole signature.
		TimeStampResponse response = TimeStampUtil.generateTimeStamp(new URL(PropertyUtil.getTspUrl()), digest,
				TSPAlgorithms.GOST34311GT);
		Attribute token = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(ASN1Primitive.fromByteArray(response.getTimeStampToken().getEncoded())));
		// The unsigned attribute table lies outside the signed bytes, so replacing it leaves the
		// signature valid; replaceSigners then rebuilds the SignedData with the stamped signer.
		SignerInformation stamped = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(token));
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(stamped));
	}

	/**
	 * метод подписывает весь XML документ вложенной подписью XAdES-BES.
	 * 
	 * @return документ с подписью
	 */
	public static String signXades(X509Certificate certificate, KeyStore keyStore, String keyStorePass, String xml)
			throws Exception {
		PrivateKey privateKey = PKCS12KeyStoreUtil.getPrivateKey(keyStore, keyStorePass);
		XadesSigner signer = new XadesBesSigningProfile(new DirectKeyingDataProvider(certificate, privateKey))
				.newSigner();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that the signature and XAdES elements are built and
		// found by namespace.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// Signs the whole tree from the root and appends the Signature inside the root element,
		// after its own content.
		new Enveloped(signer).sign(document.getDocumentElement());
		LOGGER.info("XML подписан");

		StringWriter writer = new StringWriter();
		// An identity Transformer serializes the signed DOM without indenting it.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * @return хеш данных строкой в нижнем регистре (hex)
	 */
	public static String getHash(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		// Lower-case hex with two characters per byte: a SHA-256 digest gives 64 characters.
		return HexFormat.of().formatHex(getDigest(data, algorithm));
	}

	/**
	 * @param algorithm
	 *            имя или OID алгоритма, который знает один из провайдеров (в том числе KALKAN)
	 */
	public static byte[] getDigest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(algorithm).digest(data);
	}
}
