/*
 * Loads the two client script files from the classpath into a static map during init and hands out
 * their bytes by name afterwards. init must run before getResource, or every lookup returns null.
 */
package kz.obmerex.signservice.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kz.obmerex.signservice.SignService;
import kz.obmerex.signservice.handlers.JSReturner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * класс один раз читает клиентские скрипты из classpath и хранит их в памяти
 */
public class JarResources {

	private static final Logger LOGGER = LoggerFactory.getLogger(JarResources.class.getName());

	/**
	 * A plain HashMap filled only by init; a second init reads both files again and replaces their
	 * entries.
	 */
	private static final Map<String, byte[]> RESOURCES = new HashMap<>();

	/**
	 * метод читает main.js и main_.js. Отсутствующий файл только логируется.
	 * 
	 * @throws IOException
	 */
	public static void init() throws IOException {
		for (String name : new String[] { JSReturner.FILE_MAIN_JS, JSReturner.FILE_MAIN_JS_NO_SSL }) {
			InputStream inputStream = SignService.class.getClassLoader().getResourceAsStream(name);
			if (inputStream == null) {
				LOGGER.error(name + " file not FOUND!!!");
				continue;
			}
			try {
				RESOURCES.put(name, inputStream.readAllBytes());
			} finally {
				// finally closes the stream even when readAllBytes throws.
				inputStream.close();
			}
		}
	}

	/**
	 * @return содержимое файла или null, если файл не был прочитан
	 */
	public static byte[] getResource(String name) {
		return RESOURCES.get(name);
	}
}
