package kz.obmerex.signservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kz.obmerex.signservice.util.PropertyUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The first start with no settings: defaults written, https on 8087, the script, the settings page
 * and the origin check.
 */
class SignServiceTest {

    private static SSLContext ssl;

    @BeforeAll
    static void startWithNoSettings() throws Exception {
        // delete returns false when the file is already missing; the result is ignored either way.
        new File(PropertyUtil.getUserDataDirectory() + "application.properties").delete();
        SignService.main(new String[0]);

        // trusts the service's own certificate, for 127.0.0.1
        KeyStore trusted = KeyStore.getInstance("JKS");
        // A null password loads the JKS without checking its integrity; the store supplies the
        // service's certificate as trust anchor.
        trusted.load(SignService.class.getResourceAsStream("/keystore.jks"), null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        ssl = SSLContext.getInstance("TLS");
        // Null key managers: the client presents no certificate of its own.
        ssl.init(null, trust.getTrustManagers(), null);
    }

    private static HttpResponse<String> send(String path, String origin) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://127.0.0.1:8087" + path));
        if (origin != null) {
            // With an origin the request becomes a POST carrying a uid that no job has; without
            // one it stays a GET.
            request.header("Origin", origin).POST(HttpRequest.BodyPublishers.ofString("{\"uid\":\"none\"}"));
        }
        // a client of its own, so no kept-alive connection carries over to the next request
        return HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build()
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void firstStartWritesDefaultsAndServesHttpsOn8087() throws Exception {
        Properties saved = TestSupport.savedSettings();
        assertEquals("8087", saved.getProperty("port"));
        assertEquals("N", saved.getProperty("useHttp"));
        // The default TSA address that the time-stamp of every CMS uses until it is changed.
        assertEquals("http://tsp.pki.gov.kz", saved.getProperty("tsa_URL"));

        HttpResponse<String> script = send("/js/", null);
        assertEquals(200, script.statusCode());
        // The body must match main.js byte for byte, compared as UTF-8.
        assertArrayEquals(SignService.class.getResourceAsStream("/main.js").readAllBytes(),
                script.body().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void showParamsListsSettingsButPasswords() throws Exception {
        String page = send("/showparams/", null).body();
        assertTrue(page.contains("<br/>port -> 8087"), page);
        assertTrue(page.contains("<br/>auth_login -> "), page);
        // auth_pass is left out because its name contains pass, while auth_login stays.
        assertFalse(page.contains("auth_pass"), page);
        assertTrue(page.contains("<br/>items count -> 0"), page);
        // The address is the client's own, as InetAddress.toString prints it.
        assertTrue(page.contains("<br/>url -> ") && page.contains("127.0.0.1"), page);
    }

    @Test
    void onlyWholeListedOriginsPass() throws Exception {
        for (String path : new String[] { "/signRequestHanlder/checkSignStatus", "/hashService/" }) {
            for (String refused : new String[] { "https://evil.example", "http://127.0.0.1:800",
                    "https://v3bl.goszakup.gov.kz.evil", "https://goszakup.gov.kz" }) {
                HttpResponse<String> answer = send(path, refused);
                assertEquals(400, answer.statusCode(), refused);
                assertEquals("{\"action\":22}", answer.body());
            }
        }
        // a listed origin gets past the check: the unknown uid is answered with 16
        HttpResponse<String> listed = send("/signRequestHanlder/checkSignStatus", "http://127.0.0.1:8000");
        assertEquals(200, listed.statusCode());
        assertEquals("{\"action\":16}", listed.body());
        // The allowed origin is echoed back, not a wildcard.
        assertEquals("http://127.0.0.1:8000", listed.headers().firstValue("Access-Control-Allow-Origin").get());
    }
}
