/*
 * Holds static proxy and authentication settings, which init must set first, and opens HTTP or
 * HTTPS connections that use them. getUrlConnection picks the branch by protocol. Both branches
 * install a JVM-wide default Authenticator when a user name is set and, without NTLM, write the
 * proxy system properties. The HTTPS branch also replaces the default SSL socket factory, so these
 * calls change settings for every later connection in the process.
 */
package kz.obmerex.signservice.util;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс настраивает соединение http и https.
 */
public class ConnectionUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionUtil.class.getName());

	/**
	 * Static state shared by all callers; it is written only by init and read by the connection
	 * methods and ProxyAuthenticator.
	 */
	private static String host;
	private static String port;
	private static String userName;
	private static String userPassword;
	private static boolean isNTLM;
	private static boolean isConfigured;
	private static boolean useProxy;



	static {
		// Until init runs, isConfigured stays false and both connection methods throw
		// IllegalStateException.
		isNTLM = false;
		isConfigured = false;
		useProxy = false;
	}

	/**
	 * Can be called again; each call overwrites all settings, and any proxy properties already set
	 * stay in place until the next connection rewrites them.
	 */
	public static void init(boolean pUseProxy,String phost, String pport, String puserName, String puserPassword, boolean pisNTLM) {
		host = phost;
		port = pport;
		userName = puserName;
		userPassword = puserPassword;
		isNTLM = pisNTLM;
		isConfigured = true;
		useProxy = pUseProxy;
		if(useProxy && host != null && !host.isEmpty()) {
			LOGGER.info("Используем прокси\nhost = " + host + "\nport = " + port);
		}
		if(isNTLM){
			LOGGER.info("Используется NTLM");
		}

	}

	/**
	 * метод производит открытие и настройку соединения http.
	 * @param url
	 * @return URLConnection
	 * @throws IOException
	 */
	private static URLConnection getHttpUrlConnection(URL url) throws IOException {

		// Also guards the case where init was never called, since the connection logic reads these
		// fields.
		if (!isConfigured) {
			throw new IllegalStateException("ConnectionUtil is not configured");
		}

		HttpURLConnection connection;

		setAuth();

		// With NTLM the proxy system properties are not set here, and the connection is opened for
		// GET with input and output enabled.
		if (isNTLM) {
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
		} else {
			// The proxy is applied only when it is turned on and a host is given; an empty host
			// leaves the system properties as they are.
			if(useProxy) {
				if(host != null && !host.isEmpty()) {
					setWebProxy(host, port);
				}
			}
			connection = (HttpURLConnection) url.openConnection();
		}

		return connection;
	}

	/**
	 * The protocol match ignores case, so "HTTPS" also goes to the TLS branch; any other protocol
	 * takes the plain path.
	 */
	public static URLConnection getUrlConnection(URL url) throws NoSuchAlgorithmException, KeyManagementException, IOException{
		String protocol = url.getProtocol();
		if(protocol.equalsIgnoreCase("https")){
			return getHttpsUrlConnection(url);
		}else{
			return getHttpUrlConnection(url);
		}

	}
	/**
	 * метод производит открытие и настройку соединения https и добавляет
	 * данные аутентификации, если аутентификация необходима.
	 * 
	 * @param url
	 * @return URLConnection
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public static URLConnection getHttpsUrlConnection(URL url) throws NoSuchAlgorithmException, KeyManagementException, IOException {

		if (!isConfigured) {
			throw new IllegalStateException("ConnectionUtil not configured");
		}

		// TLSv1.2 с проверкой сертификатов по умолчанию
		SSLContext sc = SSLContext.getInstance("TLSv1.2");
		// Passing null key and trust managers makes the context use the platform defaults.
		sc.init(null, null, new SecureRandom());
		// This sets the default for every HttpsURLConnection opened afterwards in the process, not
		// only this one.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// открываем соединение.
		HttpsURLConnection connection;

		setAuth();

		// The NTLM and proxy handling is the same as in getHttpUrlConnection.
		if (isNTLM) {
			connection = (HttpsURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
		} else {
			if(useProxy) {
				if(host != null && !host.isEmpty()) {
					setWebProxy(host, port);
				}
			}
			connection = (HttpsURLConnection) url.openConnection();
		}

		return connection;
	}

	/**
	 * метод настраивает прокси
	 * 
	 * @param hostName
	 * @param port
	 */
	private static void setWebProxy(String hostName, String port) {
		// System properties apply JVM-wide, and the same host and port are set for both http and
		// https; a null port leaves the port properties unchanged.
		if (hostName != null) {
			System.setProperty("http.proxyHost", hostName);
			System.setProperty("https.proxyHost", hostName);
			if (port != null) {
				System.setProperty("http.proxyPort", port);
				System.setProperty("https.proxyPort", port);
			}
		}
	}

	/**
	 * метод устанавливает данные аутентификации для прокси.
	 */
	private static void setAuth() {
		// Without a user name no Authenticator is installed, and an earlier default one stays in
		// place.
		if (userName != null && !userName.isEmpty()) {
			Authenticator.setDefault(new ProxyAuthenticator());
		}
	}

	/**
	 * Answers only proxy challenges, with the user name and password from init.
	 */
	static class ProxyAuthenticator extends Authenticator {

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			// данные отдаются только прокси, запрос самого сервера остается без ответа
			if (getRequestorType() != RequestorType.PROXY) {
				// Returning null tells the networking code that no credentials are available for
				// this challenge.
				return null;
			}
			LOGGER.info("trying to authenticate");
			// userPassword must be non-null when a user name is set, or toCharArray throws here.
			return (new PasswordAuthentication(userName, userPassword.toCharArray()));
		}

	}

}
