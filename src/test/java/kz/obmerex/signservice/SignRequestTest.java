/*
 * Starts the service once with a fresh container, its password and settings that point the proxy
 * at a local HTTP server, then posts signing jobs and checks each answer: CMS by signer
 * certificate and content, XML by XML DSig, digests by computing them again. Jobs run
 * asynchronously: signUserData answers action 1 and the result is then fetched by uid.
 * keyStorePath and certPass are SignUtil statics, so a test that changes them restores them for
 * the rest of the class.
 */
package kz.obmerex.signservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;

import kz.obmerex.signservice.util.SignUtil;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The signing jobs over HTTP, with a preset container and the TSA stand-in, each signature checked.
 */
class SignRequestTest {

    private static final int PORT = 18201;
    /**
     * The Cyrillic text checks that the XML survives signing as UTF-8; assertValidXmlSignature
     * expects it at the start of the root's text.
     */
    private static final String XML = "<order><item id=\"1\">Бумага</item></order>";
    private static final byte[] FILE = "file to sign".getBytes(StandardCharsets.UTF_8);
    /**
     * Same login and password as auth_login and auth_pass in the settings, so only a request that
     * carries the service's proxy credentials matches.
     */
    private static final String PROXY_LOGIN = "Basic "
            + Base64.getEncoder().encodeToString("puser:ppass".getBytes(StandardCharsets.UTF_8));
    /** the Authorization headers that the site's login page got */
    private static final List<String> SITE_LOGINS = new CopyOnWriteArrayList<>();

    private static File container;
    private static X509Certificate certificate;
    private static String documents;

    @BeforeAll
    static void startService() throws Exception {
        // Both key usage bits make getRegUsage report SIGN.
        container = TestSupport.createContainer("signer", "123456", "digitalSignature,nonRepudiation", "-1d");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(container), "123456".toCharArray());
        certificate = (X509Certificate) keyStore.getCertificate("user");
        // With path and password set, no dialog asks for the store or the password.
        SignUtil.keyStorePath = container.getPath();
        SignUtil.certPass = "123456".toCharArray();

        // the pages that upload_url names, with a login page; as the proxy of the settings it asks
        // for the proxy login
        Map<String, byte[]> files = Map.of("/doc.xml", XML.getBytes(StandardCharsets.UTF_8), "/file.bin", FILE);
        // Port 0 lets the system pick a free port; the loopback bind keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // An absolute request URI means this server was reached as a proxy; without the exact
            // Proxy-Authorization the request gets 407 and a challenge, so a fetch through the
            // proxy succeeds only with the settings' login.
            if (exchange.getRequestURI().isAbsolute()
                    && !PROXY_LOGIN.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
            } else if (exchange.getRequestURI().getPath().equals("/login")) {
                // String.valueOf records a missing header as the text null, which
                // errorPathsAnswerTheirCodes expects.
                SITE_LOGINS.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"site\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Ends the exchange in all three branches; the 407 and 401 answers have no body
            // (length -1).
            exchange.close();
        });
        server.start();
        documents = "http://127.0.0.1:" + server.getAddress().getPort();

        // Written before SignService.main so the service starts with them, and its proxy is this
        // same server.
        TestSupport.writeSettings(PORT, "use_proxy", "Y", "proxy_host", "127.0.0.1", "proxy_port",
                String.valueOf(server.getAddress().getPort()), "auth_login", "puser", "auth_pass", "ppass");
        SignService.main(new String[0]);
    }

    private static JSONObject sign(String request) throws Exception {
        // Action 1 means the job was accepted; the result is then awaited under the request's uid.
        assertEquals(1L, TestSupport.postJson(PORT, "/signRequestHanlder/signUserData", request).get("action"));
        return TestSupport.awaitResult(PORT, (String) TestSupport.parse(request).get("uid"));
    }

    private static JSONObject signed(String request) throws Exception {
        JSONObject result = sign(request);
        // Action 4 is success; on failure the whole result becomes the message.
        assertEquals(4L, result.get("action"), result.toString());
        return (JSONObject) result.get("sign_data");
    }

    private static void assertSignedBy(Object base64, byte[] content) throws Exception {
        // Compares the DER bytes, as Base64, of the certificate the CMS names as signer with those
        // of the container's certificate.
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()),
                Base64.getEncoder().encodeToString(TestSupport.verifyCms(base64, content).getEncoded()));
    }

    /**
     * Validates the enveloped XML signature with the JDK's XML DSig against the container's key.
     */
    private static void assertValidXmlSignature(Object xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader((String) xml)));
        // getTextContent joins all text in the root, signature included, so the first six
        // characters show that the document's own text came first and intact.
        assertEquals("Бумага", document.getDocumentElement().getTextContent().substring(0, 6));
        Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(certificate.getPublicKey()),
                signature);
        // The XAdES SignedProperties are referenced by Id, and a parser without a schema knows no
        // Id attributes, so the attribute is registered before validation or that reference cannot
        // be resolved.
        Element signedProperties = (Element) document.getElementsByTagNameNS("*", "SignedProperties").item(0);
        context.setIdAttributeNS(signedProperties, null, "Id");
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        // Lower-case hex, the same form as SignUtil.getHash, so the strings compare directly.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    @Test
    void signsTextThenForgetsTheUid() throws Exception {
        JSONObject data = signed("{\"uid\":\"t1\",\"type\":\"text\",\"data\":\"Привет\"}");
        assertSignedBy(data.get("sign_value"), "Привет".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()), data.get("cert64"));
        // 16 is also the answer for a uid never seen, so fetching the result removed the job.
        assertEquals(16L, TestSupport.postJson(PORT, "/signRequestHanlder/checkSignStatus", "{\"uid\":\"t1\"}")
                .get("action"));
    }

    @Test
    void signsTheOtherTypes() throws Exception {
        // multitext signs each value on its own, keyed as in the request.
        JSONObject items = (JSONObject) signed("{\"uid\":\"m1\",\"type\":\"multitext\",\"data\":{\"a\":\"один\",\"b\":\"two\"}}")
                .get("items");
        assertSignedBy(items.get("a"), "один".getBytes(StandardCharsets.UTF_8));
        assertSignedBy(items.get("b"), "two".getBytes(StandardCharsets.UTF_8));

        // Quotes are escaped so the XML fits in a JSON string; source local signs the given data,
        // while x2 downloads it.
        assertValidXmlSignature(signed("{\"uid\":\"x1\",\"type\":\"xml\",\"source\":\"local\",\"data\":\""
                + XML.replace("\"", "\\\"") + "\"}").get("sign_value"));
        assertValidXmlSignature(signed("{\"uid\":\"x2\",\"type\":\"xml\",\"upload_url\":\"" + documents + "/doc.xml\"}")
                .get("sign_value"));

        JSONObject binary = signed("{\"uid\":\"b1\",\"type\":\"binary\",\"upload_url\":\"" + documents + "/file.bin\"}");
        assertSignedBy(binary.get("sign_value"), FILE);
        assertEquals(hex("SHA-256", FILE), binary.get("sha256"));
        assertEquals(hex("MD5", FILE), binary.get("md5"));
        // a name outside this machine goes through the proxy, which takes the login of the settings
        assertSignedBy(signed("{\"uid\":\"b2\",\"type\":\"binary\",\"upload_url\":\"http://docs.example/file.bin\"}")
                .get("sign_value"), FILE);

        // file_items signs the hash string, not a file, so the content checked is the four
        // characters ab12.
        JSONObject fileItems = signed("{\"uid\":\"f1\",\"type\":\"file_items\",\"data\":{\"doc1\":{\"hash\":\"ab12\"}}}");
        assertSignedBy(((JSONObject) fileItems.get("items")).get("doc1"), "ab12".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()), fileItems.get("usercert"));
    }

    @Test
    void signsAFormFile() throws Exception {
        // TestSupport.form builds a multipart body with uid form1; the immediate answer only
        // confirms acceptance.
        String answer = TestSupport.post(PORT, "/signRequestHanlder/signFormData", TestSupport.form("form1", FILE),
                TestSupport.MULTIPART, null).body();
        assertEquals("{\"action\":1}", answer);
        JSONObject data = (JSONObject) TestSupport.awaitResult(PORT, "form1").get("sign_data");
        assertSignedBy(data.get("sign_value"), FILE);
        assertEquals(hex("SHA-256", FILE), data.get("sha256"));
    }

    @Test
    void hashServiceAnswersTheFileDigests() throws Exception {
        // hashService answers at once, with no uid and no signing, giving action 4 and both
        // digests.
        JSONObject answer = TestSupport.parse(TestSupport.post(PORT, "/hashService/", TestSupport.form(null, FILE),
                TestSupport.MULTIPART, null).body());
        assertEquals(hex("SHA-256", FILE), answer.get("sha256"));
        assertEquals(hex("MD5", FILE), answer.get("md5"));
        assertEquals(4L, answer.get("action"));
    }

    @Test
    void errorPathsAnswerTheirCodes() throws Exception {
        // 11 for an unknown type; 20 when no document can be fetched, here because upload_url is
        // missing.
        assertEquals(11L, TestSupport.postJson(PORT, "/signRequestHanlder/signUserData",
                "{\"uid\":\"e1\",\"type\":\"pdf\",\"data\":\"x\"}").get("action"));
        assertEquals(20L, TestSupport.postJson(PORT, "/signRequestHanlder/signUserData",
                "{\"uid\":\"e2\",\"type\":\"binary\"}").get("action"));
        // a site's own login page gets nothing of the proxy login
        assertEquals(20L, TestSupport.postJson(PORT, "/signRequestHanlder/signUserData",
                "{\"uid\":\"e7\",\"type\":\"binary\",\"upload_url\":\"" + documents + "/login\"}").get("action"));
        // Only e7 reaches /login in this class, so a single null entry shows the page got no
        // Authorization header.
        assertEquals(List.of("null"), SITE_LOGINS);
        // max_file_size is 1 MB in these settings
        for (Object[] fileAndCode : new Object[][] { { new byte[0], 28L }, { new byte[1048576], 27L } }) {
            assertEquals(fileAndCode[1], TestSupport.parse(TestSupport.post(PORT, "/signRequestHanlder/signFormData",
                    TestSupport.form("e3", (byte[]) fileAndCode[0]), TestSupport.MULTIPART, null).body()).get("action"));
        }
        // certtype AUTH refuses the container's SIGN key, since checkCertificate returns false,
        // and the job ends with 10.
        assertEquals(10L, sign("{\"uid\":\"e4\",\"type\":\"text\",\"data\":\"x\",\"certtype\":\"AUTH\"}").get("action"));
        assertEquals(16L, TestSupport.postJson(PORT, "/signRequestHanlder/checkSignStatus", "{\"uid\":\"never\"}")
                .get("action"));
        try {
            // A wrong password gives 13; the container made as expired gives 24.
            SignUtil.certPass = "654321".toCharArray();
            assertEquals(13L, sign("{\"uid\":\"e5\",\"type\":\"text\",\"data\":\"x\"}").get("action"));
            SignUtil.certPass = "123456".toCharArray();
            SignUtil.keyStorePath = TestSupport.createContainer("expired", "123456", "nonRepudiation", "-60d").getPath();
            assertEquals(24L, sign("{\"uid\":\"e6\",\"type\":\"text\",\"data\":\"x\"}").get("action"));
        } finally {
            // finally restores the shared statics even when an assertion fails, so later tests
            // sign with the good container.
            SignUtil.certPass = "123456".toCharArray();
            SignUtil.keyStorePath = container.getPath();
        }
    }
}
