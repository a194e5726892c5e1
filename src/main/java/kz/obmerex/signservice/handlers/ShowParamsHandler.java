/*
 * Answers with an HTML page that lists the loaded settings except those whose name contains
 * "pass", then ServiceHelper's item count and the caller's IP address, each after a <br/>.
 */
package kz.obmerex.signservice.handlers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Set;

import kz.obmerex.signservice.util.PropertyUtil;
import kz.obmerex.signservice.util.ServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowParamsHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("kz.obmerex.signservice.handlers.ShowParamsHandler");

    @SuppressWarnings("CharsetObjectCanBeUsed")
    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        LOGGER.info("Запрос на получение параметров");
        try {
            InetSocketAddress addr = httpExchange.getRemoteAddress();
            Headers responseHeader = httpExchange.getResponseHeaders();
            responseHeader.set("Content-Type", "text/html; charset=utf-8");
            Properties properties = PropertyUtil.getProperties();
            StringBuilder sb = new StringBuilder();
            // stringPropertyNames also takes keys from default properties, and its set has no
            // fixed order.
            Set<String> p = properties.stringPropertyNames();
            for (String pr : p) {
                // A case-sensitive substring match on the key, so auth_pass and x_password are
                // both left out.
                if (!pr.contains("pass")) {
                    sb.append("<br/>").append(pr).append(" -> ").append(properties.getProperty(pr));
                }
            }
            sb.append("<br/>items count -> " + ServiceHelper.getItemCount());
            sb.append("<br/>url -> ").append(addr.getAddress());
            byte[] resultBytes = sb.toString().getBytes("UTF-8");
            // The length counts UTF-8 bytes, not string characters, so Cyrillic values still fit
            // the declared Content-Length.
            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, resultBytes.length);
            OutputStream os = httpExchange.getResponseBody();
            os.write(resultBytes);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
