/*
 * Loads extra response headers from a classpath file, checks the request Origin and copies those
 * headers into the response, and writes responses as UTF-8 bodies with an explicit length. It also
 * downloads remote files through ConnectionUtil and parses multipart form uploads into a JSON
 * request of type "form_data". init must run before checkHeader, or the header properties are
 * empty.
 */
package kz.obmerex.signservice.util;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kz.obmerex.signservice.SignService;
import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.fabric.SignServiceFabric;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * класс осуществляет инициализацию файла-настроек http, а также ответ на запрос
 */
public class HttpUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtil.class.getName());

	/**
	 * Resource name looked up through the class loader in init.
	 */
	private static final String HTTP_HEADER_FILENAME = "httpHeaders.config";

	/**
	 * здесь хранится все настройки хидеров
	 */
	private static final Properties HTTP_PROPERTIES = new Properties();

	/**
	 * метод получает файл настроек http хидеров
	 * 
	 * @throws IOException
	 */
	public static void init() throws IOException {

		// The resource is looked up on the classpath, not in the working directory.
		InputStream inputStream = SignService.class.getClassLoader().getResourceAsStream(HTTP_HEADER_FILENAME);

		if (inputStream != null) {
			// загружаем данные файла
			HTTP_PROPERTIES.load(inputStream);
		} else {
			// A missing file is an error, so startup fails instead of serving without the
			// configured headers.
			throw new IOException(HTTP_HEADER_FILENAME + " file not FOUND!!!");
		}
	}

	/**
	 * метод возвращает объект с данными конфигурационного файла http хидеров
	 * 
	 * @return
	 */
	public static Properties getProperty() {
		return HTTP_PROPERTIES;
	}

	/**
	 * у результата запроса нет ответа.
	 */
	public static void sendResponse(HttpExchange exchange, ServiceHelper.ProcessState processState) {

		// The body is a JSON object with the state code under "action", e.g. {"action":<code>},
		// and is always sent with status 200.
		JSONObject response = new JSONObject();
		response.put("action", processState.getCode());

		String message = response.toString();
		sendResponse(exchange, message, HttpURLConnection.HTTP_OK);

	}

	/**
	 * у результата запроса есть ответ.
	 */
	public static void sendResponse(HttpExchange exchange, String message) {

		sendResponse(exchange, message, HttpURLConnection.HTTP_OK);

	}

	/**
	 * Same as sendResponse but with status 400.
	 */
	public static void sendBadResponse(HttpExchange exchange, String message) {

		sendResponse(exchange, message, HttpURLConnection.HTTP_BAD_REQUEST);

	}

	/**
	 * метод формирует результат запроса, а именно установка статуса, указание
	 * длинны результата и сам результат.
	 * 
	 * @param exchange
	 * @param message
	 * @param httpStatus
	 */

	private static void sendResponse(HttpExchange exchange, String message, int httpStatus) {

		LOGGER.info("Отправляем ответ: " + message);

		try {
			// The length must count UTF-8 bytes, not characters, because Cyrillic text takes two
			// bytes per letter.
			byte[] messageBytes = message.getBytes("UTF-8");

			// sendResponseHeaders must come before the body is written; a positive length makes
			// the response use a fixed length.
			exchange.sendResponseHeaders(httpStatus, messageBytes.length);
			OutputStream os = exchange.getResponseBody();
			os.write(messageBytes);
			// Closing the body ends the exchange; after this no more can be written.
			os.close();

		} catch (IOException e) {
			// Write failures are only logged, so the caller never learns that the response was not
			// sent.
			LOGGER.error("send response", e);
		}

	}

	/**
	 * метод скачивает файл из пришедшей ссылки.
	 * 
	 * @param fileUrl
	 * @return файл в байтах
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] downloadRemoteFile(String fileUrl) throws IOException, NoSuchAlgorithmException, KeyManagementException {

		// Malformed URLs throw MalformedURLException, which is an IOException, before any
		// connection is opened.
		URL url = new URL(fileUrl);

		// ConnectionUtil must already be configured, or this throws IllegalStateException.
		URLConnection connection = ConnectionUtil.getUrlConnection(url);

		DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());

		// записываем массив байтов в оперативную память.
		byte[] buffer = new byte[100];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int size = -1;
		// Reads until end of stream in chunks of up to 100 bytes, so the whole body is held in
		// memory whatever its size.
		while ((size = dataInputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, size);
		}

		byte[] fileData = baos.toByteArray();

		dataInputStream.close();

		return fileData;
	}

	/**
	 * метод проверяет заголовки на принадлежность. Если принадлежит, то
	 * загружает заголовки в ответ на запрос.
	 * 
	 * @param exchange
	 * @throws ServiceException
	 */
	public static void checkHeader(HttpExchange exchange) throws ServiceException {
		// A request without an Origin header skips the origin check and gets no
		// Access-Control-Allow-Origin header from here.
		Headers headers = exchange.getRequestHeaders();
		// проверяем запрашивающий домен.

		String requestOrigin = headers.getFirst("Origin");

		// получаем домены из конфигурационного файла.
		String origins = PropertyUtil.getAllowAddresses();
		//если пришедшего домена нет в origins - значит его запрос запрещен.
		if (requestOrigin != null && !isListedOrigin(origins, requestOrigin)) {
			LOGGER.error("Запросы с данного домена запрещен -> " + requestOrigin);
			// The header echoing the origin stays on the response headers after the exception is
			// thrown.
			exchange.getResponseHeaders().add("Access-Control-Allow-Origin", requestOrigin);
			throw new ServiceException(ServiceHelper.ProcessState.WRONG_ORIGIN, "origin", requestOrigin);
		}

		// заполняем заголовок хедера.
		Headers responseHeader = exchange.getResponseHeaders();
		// set replaces any earlier Content-Type value, while the configured headers below are
		// added with add.
		responseHeader.set("Content-Type", "text/html;charset=utf-8");

		Properties httpHeadersProp = HttpUtil.getProperty();
		if (requestOrigin != null) {
			// This writes into the shared properties object, so the value stays there until a
			// later request with an Origin overwrites it.
			httpHeadersProp.setProperty("Access-Control-Allow-Origin", requestOrigin);
		}

		for (Map.Entry<Object, Object> entry : httpHeadersProp.entrySet()) {
			// Values are trimmed because property file values can keep trailing spaces.
			responseHeader.add((String) entry.getKey(), ((String) entry.getValue()).trim());
		}
	}

	/**
	 * метод проверяет, что домен указан в списке целиком, а не как часть
	 * другого домена.
	 */
	private static boolean isListedOrigin(String origins, String requestOrigin) {
		int from = 0;
		int idx;
		while ((idx = origins.indexOf(requestOrigin, from)) >= 0) {
			int end = idx + requestOrigin.length();
			boolean startOk = idx == 0 || !isOriginChar(origins.charAt(idx - 1));
			boolean endOk = end == origins.length() || !isOriginChar(origins.charAt(end));
			if (startOk && endOk) {
				return true;
			}
			// Moving one place past the start of the match finds overlapping occurrences as well.
			from = idx + 1;
		}
		return false;
	}

	private static boolean isOriginChar(char c) {
		// Characters that can appear inside a host or port; anything else, such as a comma, space
		// or slash, counts as a separator.
		return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == ':';
	}

	public static JSONObject getRequestParamsFromForm(final HttpExchange httpExchange) throws ServiceException {

		// Parsed fields are added to the object returned by the factory.
		JSONObject requestData = SignServiceFabric.createJSONResponse();

		// загрузка данных
		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		try {
			// Adapts the HttpExchange to the upload library's request interface: the charset is
			// always UTF-8, the content type comes from the request header, and the body is the
			// raw request stream.
			List<FileItem> result = upload.parseRequest(new RequestContext() {

				@Override
				public String getCharacterEncoding() {
					return "UTF-8";
				}

				@Override
				public String getContentType() {
					return httpExchange.getRequestHeaders().getFirst("Content-type");
				}

				@Override
				@Deprecated
				public int getContentLength() {
					// The length is reported as 0, so the parser cannot use it for any length
					// check.
					return 0;
				}

				@Override
				public InputStream getInputStream() throws IOException {
					return httpExchange.getRequestBody();
				}

			});

			for (FileItem item : result) {
				if (item.isFormField()) {
					// Only the "uid" form field is kept; other plain fields are ignored.
					if (item.getFieldName().equals("uid")) {
						requestData.put("uid", item.getString());
					}
				} else {
					// Every file part writes the same key, so with several files only the last one
					// remains.
					requestData.put("data", item.get().clone());
				}
			}
		} catch (FileUploadException e) {
			throw new ServiceException(e, ServiceHelper.ProcessState.PARSE_FORM_DATA_ERR);
		}

		// Set last, so it always reads "form_data" whatever the form contained.
		requestData.put("type", "form_data");
		return requestData;
	}

}
