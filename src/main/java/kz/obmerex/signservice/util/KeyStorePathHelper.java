/*
 * Chooses the key store file, gets its password and loads the store and certificate lazily,
 * holding them for one signing session. The path comes from SignUtil or, when that is empty, from
 * a certificate selection dialog. getKeyStorePass must be called before getKeyStore or
 * getCertificate, because only it fills the password used for loading.
 */
package kz.obmerex.signservice.util;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.fabric.GuiFormFabric;
import kz.obmerex.signservice.gui.PasswordDialog;
import kz.obmerex.signservice.gui.SelectCertificateDialog;
import kz.obmerex.signservice.gui.obj.KeyContainer;
import kz.obmerex.signservice.keystore.PKCS12KeyStoreUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * класс на основе настроечных данных (в каком режиме работает) выбирает
 * каталог, где лежит ключ/ключи. Также хранит сам ключ (keyStore)
 */
public class KeyStorePathHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(KeyStorePathHelper.class.getName());

	/**
	 * keyStorePass stays null until getKeyStorePass runs; keyStore and certificate stay null until
	 * the first successful load.
	 */
	private String keyStorePath;
	private char[] keyStorePass;
	private KeyStore keyStore;
	private X509Certificate certificate;
	private Boolean isNewCert;

	public KeyStorePathHelper() throws ServiceException {

		keyStorePath = null;
		keyStorePass = null;
		isNewCert = false;
		// An empty configured path means the user must choose; otherwise the configured path is
		// used with no dialog.
		if (SignUtil.keyStorePath.isEmpty()) {
			SelectCertificateDialog selectCert = GuiFormFabric.getSelectCertificateDialog();
			selectCert.setVisible(true);
			keyStorePath = selectCert.getSelectedCertificate();
			// A null selection means the user closed or cancelled the dialog.
			if (keyStorePath == null) {
				throw new ServiceException(ServiceHelper.ProcessState.CONTAINER_DENY);
			}
			// Only a certificate picked in the dialog can be marked as new; a configured path
			// never is.
			isNewCert = selectCert.isNewCert();

		} else {
			keyStorePath = SignUtil.keyStorePath;
		}

	}

	/**
	 * метод создает хранилище ключей (хранилище - хомяк).
	 * @throws ServiceException 
	 */
	private void createKeyStoreAndCertificate() throws ServiceException {

		try {
			// Uses the password stored by getKeyStorePass; if that has not run yet, null is passed
			// to the loader.
			this.keyStore = PKCS12KeyStoreUtil.getKeyStore(this.keyStorePath, this.keyStorePass);
			this.certificate = PKCS12KeyStoreUtil.loadCertFromFile(this.keyStore);
			// A newly chosen certificate is added to KeyContainer with its path only after the
			// store and certificate loaded without error.
			if(isNewCert){
				KeyContainer.addCertificate(certificate, this.keyStorePath);
			}
		} catch (NoSuchAlgorithmException | CertificateException | NoSuchProviderException | KeyStoreException
				| IOException e) {
			// A wrong password is told apart from other failures only by this exact exception
			// message; any other message becomes GET_CERT_ERR.
			if ("PKCS12 key store mac invalid - wrong password or corrupted file.".equals(e.getMessage())) {
				throw new ServiceException(e, ServiceHelper.ProcessState.WRONG_PASSWORD);
			}
			throw new ServiceException(e, ServiceHelper.ProcessState.GET_CERT_ERR);
		}catch(Exception e){
			// Any other failure, including runtime exceptions, is also reported as GET_CERT_ERR.
			throw new ServiceException(e, ServiceHelper.ProcessState.GET_CERT_ERR);
		}
	}

	/**
	 * Метод возвращает путь до хранилища ключей.
	 * @return
	 */
	public String getKeyStorePath() {
		return keyStorePath;
	}

	/**
	 * Возвращает пароль от хранилища ключей.
	 * Если пользователь отменил ввод пароля, получаем исключение.
	 * @return
	 * @throws ServiceException
	 */
	public String getKeyStorePass() throws ServiceException {
		// With no configured password the dialog is shown on every call, so each call can prompt
		// again.
		if (SignUtil.certPass == null || SignUtil.certPass.length == 0) {
			PasswordDialog passwordDialog = GuiFormFabric.getPasswordDialog();
			passwordDialog.setVisible(true);

			if (!passwordDialog.isOkPressed()) {
				throw new ServiceException(ServiceHelper.ProcessState.PASSWORD_DENY);
			}

			// The entered password is kept for the next load.
			keyStorePass = passwordDialog.getPassword();

		} else {
			keyStorePass = SignUtil.certPass;
		}

		// Returned as a String, e.g. for PKCS12KeyStoreUtil.getPrivateKey, which takes a String
		// password.
		return new String(this.keyStorePass);
	}
	/**
	 * Метод возвращает хранилище ключей.
	 * Если хранилище ключей имеется, то метод возвращает его хранилище
	 * Если не имеется, то происходит попытка сформировать его хранилище.
	 * @return
	 * @throws ServiceException
	 */
	public KeyStore getKeyStore() throws ServiceException {
		// Both getters load the store and the certificate together, so after one success the other
		// getter does not load again.
		if (this.keyStore == null) {
			createKeyStoreAndCertificate();
		}
		return this.keyStore;
	}
	/**
	 * Метод возвращает сертификат.
	 * Если сертификат имеется, то метод возвращает его сертификат
	 * Если не имеется, то происходит попытка сформировать его сертфикат.
	 * @return
	 * @throws ServiceException
	 */
	public X509Certificate getCertificate() throws ServiceException {
		// If an earlier load set the store but failed on the certificate, this call tries the
		// whole load again.
		if (this.certificate == null) {
			createKeyStoreAndCertificate();
		}
		return this.certificate;
	}
	
}
