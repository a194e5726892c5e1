/*
 * Static helpers that load a PKCS12 key store file through a named security provider, then take
 * the certificate and private key from it. getKeyStore must run first. Both getters pick the last
 * alias in the enumeration, so with an unchanged store they read the same entry.
 */
package kz.obmerex.signservice.keystore;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class PKCS12KeyStoreUtil {
	/**
	 * The store type passed to KeyStore.getInstance together with the provider name in
	 * getKeyStore.
	 */
	private static final String keyStoreType = "PKCS12";

	/**
	 * метод производит извлечение сертификата Х509 из хранилища ключей.
	 * 
	 * @param keyStore
	 * @return сертификат Х509
	 * @throws KeyStoreException
	 */
	public static X509Certificate loadCertFromFile(KeyStore keyStore) throws KeyStoreException {

		String alias = null;
		Enumeration<?> aliases = keyStore.aliases();
		// получаем последний alias
		while (aliases.hasMoreElements()) {
			// Only the final value is kept, so a store with several entries yields only its last
			// alias. Element 0 of a key store chain is the entity's own certificate.
			alias = aliases.nextElement().toString();
		}
		// берем первый из массива пришедшей цепочки сертификатов. Обычно длина
		// цепочки один текущий сертификат, но иногда может приходить и
		// центральный сертификат с текущим сертификатом.

		return (X509Certificate) keyStore.getCertificateChain(alias)[0];
	}

	/**
	 * метод производит извлечение приватного ключа из хранилища ключей.
	 * 
	 * @param keyStore
	 * @param keyStorePass
	 * @return приватный ключ
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static PrivateKey getPrivateKey(KeyStore keyStore, String keyStorePass)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

		// The alias is chosen the same way as in loadCertFromFile, so the key matches the
		// certificate returned there.
		String alias = null;
		Enumeration<String> aliases = keyStore.aliases();

		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();
		}

		// The entry's key password is taken to be the same as the store password.
		return (PrivateKey) keyStore.getKey(alias, keyStorePass.toCharArray());
	}

	/**
	 * метод производит инициализацию хранилища ключей и загрузку его в
	 * оперативную память.
	 * 
	 * @param keyStorePath
	 * @param keyStorePass
	 * @return
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyStore getKeyStore(String keyStorePath, char[] keyStorePass)
			throws IOException, NoSuchProviderException, KeyStoreException, CertificateException,
			NoSuchAlgorithmException {

		KeyStore keyStore = null;
		byte[] keyStoreBytes = null;
		FileInputStream fileInputStream = null;

		try {

			// The whole file is read into memory first, and the store is then loaded from that
			// byte copy.
			fileInputStream = new FileInputStream(keyStorePath);
			keyStoreBytes = new byte[fileInputStream.available()];
			fileInputStream.read(keyStoreBytes, 0, fileInputStream.available());

			// Both the type and the provider must be available in the runtime, or
			// NoSuchAlgorithmException or NoSuchProviderException is thrown.
			keyStore = KeyStore.getInstance(keyStoreType, "KALKAN");
			keyStore.load(new ByteArrayInputStream(keyStoreBytes), keyStorePass);

		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}

		return keyStore;

	}
}
