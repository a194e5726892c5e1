/*
 * Keeps the application's settings in one static Properties object that all callers share. The
 * settings are read from and written to application.properties under a per-user, per-version
 * directory. init must run first: it loads the file, or fills in defaults and saves them when
 * loadProperty returns false, then converts max_file_size to bytes. Loading and saving take one
 * shared lock with tryLock, so a call that finds the lock held skips the file instead of waiting.
 * The getters read the live Properties, and the flag getters treat only "Y" in any case as true.
 */
package kz.obmerex.signservice.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kz.obmerex.signservice.SignService;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {

	private static Lock lock = new ReentrantLock();
	private static Properties properties = new Properties();
	private static final String PROPERTY_FILE_NAME = "application.properties";
	private static final Logger LOGGER = LoggerFactory.getLogger("kz.obmerex.signservice.util.PropertyUtil");
	private static final String YES = "Y";
	/**
	 * Stays -1 until setMaxFileSize runs, then holds the limit in bytes rather than megabytes.
	 */
	private static long maxFileSize = -1;

	public static void init() {
		if (!loadProperty()) {
			setDefaultProperty();
		}

		// Throws NumberFormatException if max_file_size is absent or not a whole number, since
		// Long.parseLong rejects both null and non-numeric text.
		setMaxFileSize();
	}

	/**
	 * reload properties
	 */
	public static void reLoadProperty() {
		loadProperty();

		setMaxFileSize();
	}

	/**
	 * load property file
	 *
	 * @return false if file not found
	 */
	public static boolean loadProperty() {

		LOGGER.info("Load properties");

		InputStream is = null;
		// tryLock returns at once, so if another thread holds the lock nothing is read and false
		// is returned, and init then applies defaults.
		if (lock.tryLock()) {
			try {
				is = new FileInputStream(getUserDataDirectory()+PROPERTY_FILE_NAME);
				if (is == null) {
					return false;
				}
				// Properties.load merges into the existing map, so keys missing from the file keep
				// their earlier values across a reload.
				properties.load(is);
				return true;

			} catch (IOException e) {
				LOGGER.error("No property file found", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LOGGER.error("Close file error", e);
					}
				}
				// Runs in finally, so the lock is released both on a normal return and after an
				// IOException.
				lock.unlock();
			}

		}
		return false;
	}

	/**
	 * save property to file
	 *
	 * @return true if success
	 */
	public static boolean saveProperty() {

		LOGGER.info("Save property");

		OutputStream os = null;
		boolean locked = false;
		try {
			// if file is blocked then no error
			if (lock.tryLock()) {
				locked = true;
				LOGGER.info("Save property to " + getUserDataDirectory() + PROPERTY_FILE_NAME);
				File saveFile = new File(getUserDataDirectory() + PROPERTY_FILE_NAME);
				// FileUtils.openOutputStream creates missing parent directories, so the versioned
				// directory is made on the first save.
				os = FileUtils.openOutputStream(saveFile);
				properties.store(os, null);
			}
		} catch (Exception e) {
			LOGGER.error("On save property", e);
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LOGGER.error("ERROR in close file", e);
				}
			}
			// Unlock only when tryLock succeeded, because unlocking a ReentrantLock the thread
			// does not hold throws IllegalMonitorStateException.
			if (locked) {
				lock.unlock();
			}
		}
		return true;
	}

	/**
	 * create a property file and set default parameters
	 */
	private static void setDefaultProperty() {
		LOGGER.info("Property file non found, set default parameters");
		properties.setProperty("auth_login", "");
		properties.setProperty("allow_adresses", "https://v3bl.goszakup.gov.kz,http://127.0.0.1:8000");
		properties.setProperty("use_ntlm", "N");
		properties.setProperty("port", "8087");
		properties.setProperty("use_auth", "N");
		properties.setProperty("auth_pass", "");
		// The value is in megabytes; setMaxFileSize multiplies it by FileUtils.ONE_MB, so "20"
		// becomes 20 × 1,048,576 = 20,971,520 bytes.
		properties.setProperty("max_file_size", "20");// mb
		properties.setProperty("proxy_host", "");
		properties.setProperty("use_proxy", "N");
		properties.setProperty("proxy_port", "");
		properties.setProperty("cert_count", "5");
		properties.setProperty("useHttp", "N");
		properties.setProperty("lang", "ru");
		properties.setProperty("tsa_URL", "http://tsp.pki.gov.kz");
		// Saved only after every key is set, so the written file holds the whole default set.
		saveProperty();
	}

	public static int getPort() {
		// Has no fallback: a missing or non-numeric port throws NumberFormatException.
		return Integer.parseInt(getProperties().getProperty("port"));
	}

	public static int getCertCount() {
		int count = 5;
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing key falls
			// back to 5 just like bad text.
			count = Integer.parseInt(getProperties().getProperty("cert_count"));
		} catch (NumberFormatException e) {
			LOGGER.error("cert count error", e);
			count = 5;
		}
		return count;
	}

	public static String getProxyPort() {
		return getProperties().getProperty("proxy_port");
	}

	public static String getProxyHost() {
		return getProperties().getProperty("proxy_host");
	}

	public static Boolean useProxy() {
		String useProxy = getProperties().getProperty("use_proxy");
		// equalsIgnoreCase accepts "Y" or "y"; any other value, or a missing key, gives false.
		if (useProxy != null && YES.equalsIgnoreCase(useProxy)) {
			return true;
		} else {
			return false;
		}
	}

	public static Boolean useAuth() {
		String useAuth = getProperties().getProperty("use_auth");
		if (useAuth != null && YES.equalsIgnoreCase(useAuth)) {
			return true;
		} else {
			return false;
		}
	}

	public static Boolean useNTLM() {
		String useNTLM = getProperties().getProperty("use_ntlm");
		if (useNTLM != null && YES.equalsIgnoreCase(useNTLM)) {
			return true;
		} else {
			return false;
		}
	}

	public static String getAuthLogin() {
		return getProperties().getProperty("auth_login");
	}

	public static String getAuthPassword() {
		return getProperties().getProperty("auth_pass");
	}

	public static boolean useHttp() {
		String useHttp = getProperties().getProperty("useHttp");
		if (useHttp != null && YES.equalsIgnoreCase(useHttp)) {
			return true;
		}
		return false;
	}

	private static void setMaxFileSize() {
		// The cast holds because values come from Properties.load or setProperty, both of which
		// store strings.
		maxFileSize = Long.parseLong((String) getProperties().get("max_file_size"));
		maxFileSize *= FileUtils.ONE_MB;
	}

	public static long getMaxFileSize() {
		return maxFileSize;
	}

	public static String getAllowAddresses() {
		return getProperties().getProperty("allow_adresses");
	}

	public static String getTspUrl() {
		return getProperties().getProperty("tsa_URL");
	}

	public static Properties getProperties() {
		return properties;
	}

	public static String get(String name) {
		return properties.getProperty(name);
	}
	
	public static String getUserDataDirectory() {
		// With home /home/u and version 1.0 this gives /home/u/.SignWorkAround/1.0/; the trailing
		// separator lets callers append a file name directly.
		return System.getProperty("user.home") + File.separator + ".SignWorkAround" + File.separator
				+ SignService.getAppVersion() + File.separator;
	}
}
