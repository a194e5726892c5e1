/*
 * Serves the browser-side script stored as a jar resource. It picks the file according to whether
 * the service runs over plain HTTP. It adds the extra response headers from HttpUtil's properties
 * and writes either the script bytes with 200 or a fixed UTF-8 message with 500 when the resource
 * is absent or empty.
 */
package kz.obmerex.signservice.handlers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import kz.obmerex.signservice.util.HttpUtil;
import kz.obmerex.signservice.util.JarResources;
import kz.obmerex.signservice.util.PropertyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSReturner implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("kz.obmerex.signservice.handlers.JSReturner");

    public static String FILE_MAIN_JS = "main.js";

    public static String FILE_MAIN_JS_NO_SSL = "main_.js";

    private static String ERROR_MESSAGE = "Не найдены данные для ответа";


    @Override
    public void handle(HttpExchange httpExchange)  {
        LOGGER.info("REQUEST " + httpExchange.getRequestURI().getPath());
        Headers responseHeader = httpExchange.getResponseHeaders();
        // Properties headers are added after this set, and add appends, so a property named
        // Content-Type would give a second value rather than replace this one.
        responseHeader.set("Content-Type", "application/javascript;charset=utf-8");
        Properties httpHeadersProp = HttpUtil.getProperty();
        for (Map.Entry<Object, Object> entry : httpHeadersProp.entrySet()) {
            // Keys and values are cast to String, so every header property must be string-valued;
            // values are trimmed of surrounding whitespace.
            responseHeader.add((String) entry.getKey(), ((String) entry.getValue()).trim());
        }
        // When useHttp is true the no-SSL variant main_.js is sent, otherwise main.js.
        String fileMainJS = PropertyUtil.useHttp() ? FILE_MAIN_JS_NO_SSL : FILE_MAIN_JS;
        LOGGER.info("Sending " + fileMainJS);
        OutputStream os = httpExchange.getResponseBody();
        byte[] script = JarResources.getResource(fileMainJS);
        try {
            // A null and an empty resource are both treated as missing.
            if (script == null || script.length == 0) {
                LOGGER.error("File not find :  " + fileMainJS);
                // The declared length is the UTF-8 byte count, not the character count; the
                // Cyrillic letters take two bytes each, so the string length would be too short.
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_MESSAGE.getBytes(StandardCharsets.UTF_8).length);
                os.write(ERROR_MESSAGE.getBytes(StandardCharsets.UTF_8));
            } else {
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, script.length);
                os.write(script);
            }
            // Closing the body stream completes the exchange; an IOException here is only printed,
            // and no other reply is attempted.
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
