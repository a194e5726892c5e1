/*
 * Static helpers that the service tests share: they write the settings file the service reads at
 * start, post to its HTTP endpoints, build PKCS12 key containers with keytool, find and click
 * Swing components, and check the CMS signatures the service returns. A test calls writeSettings
 * first, then starts the service or PropertyUtil, then drives requests and dialogs through the
 * rest. The polling helpers, awaitResult and await, retry every 100 ms and end in an
 * AssertionError when their bound runs out, so a dialog or signer that never answers fails the
 * test instead of hanging it.
 */
package kz.obmerex.signservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import kz.obmerex.signservice.util.PropertyUtil;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import stub.tsa.TimeStampServer;

/**
 * Settings, HTTP calls, key containers, Swing lookups and signature checks that the tests share.
 */
public class TestSupport {

    /**
     * Content type for bodies built by form(); its boundary must stay equal to the
     * SignTestBoundary lines that form writes, or the service can't split the parts.
     */
    public static final String MULTIPART = "multipart/form-data; boundary=SignTestBoundary";

    /**
     * Writes application.properties for an http service on the port, with a TSA stand-in started
     * here, before the service loads it.
     */
    public static void writeSettings(int port, String... overrides) throws Exception {
        // Defaults for every test; the overrides below replace them, e.g. writeSettings(p,
        // "cert_count", "2") leaves cert_count at 2 instead of 5.
        Properties properties = new Properties();
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("useHttp", "Y");
        properties.setProperty("max_file_size", "1");
        properties.setProperty("lang", "ru");
        properties.setProperty("cert_count", "5");
        properties.setProperty("allow_adresses", "http://127.0.0.1:8000");
        // The server is built with 0 and asked for its port, which goes into tsa_URL; every call
        // starts another such server.
        properties.setProperty("tsa_URL", "http://127.0.0.1:" + new TimeStampServer(0).getPort());
        // Overrides come as key, value pairs; an odd count leaves the last key without a value and
        // ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            properties.setProperty(overrides[i], overrides[i + 1]);
        }
        // The directory string and the file name are joined as they are; mkdirs creates the parent
        // folders on a machine where the service never ran.
        File file = new File(PropertyUtil.getUserDataDirectory() + "application.properties");
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            properties.store(os, null);
        }
    }

    /**
     * @return application.properties as the service saved it
     */
    public static Properties savedSettings() throws Exception {
        // Reads back what the service wrote, e.g. after its Properties dialog saved a new port.
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(PropertyUtil.getUserDataDirectory() + "application.properties")) {
            saved.load(in);
        }
        return saved;
    }

    /**
     * Returns the reply whatever its status; a server that isn't listening shows up as an
     * IOException from send, which TrayMenuTest relies on.
     */
    public static HttpResponse<String> post(int port, String path, byte[] body, String contentType, String origin)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).header("Content-Type", contentType);
        // A null origin leaves the header out, so requests can be made with and without one.
        if (origin != null) {
            request.header("Origin", origin);
        }
        // a client of its own, so no connection outlives a restart of the service
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends the JSON as text/plain with no Origin and parses the reply; a reply that isn't a JSON
     * object fails with a ParseException or ClassCastException.
     */
    public static JSONObject postJson(int port, String path, String json) throws Exception {
        return parse(post(port, path, json.getBytes(StandardCharsets.UTF_8), "text/plain", null).body());
    }

    public static JSONObject parse(String json) throws Exception {
        return (JSONObject) new JSONParser().parse(json);
    }

    /**
     * A multipart form of an optional uid field and a file.
     */
    public static byte[] form(String uid, byte[] file) throws Exception {
        // Each part opens with --SignTestBoundary and CRLF, and its headers end in a blank line;
        // the uid part comes before the file part, and only when uid is not null.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (uid != null) {
            body.write(("--SignTestBoundary\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n" + uid + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--SignTestBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        // The closing delimiter has -- after the boundary; the file bytes go in unescaped, so they
        // must not contain a boundary line.
        body.write("\r\n--SignTestBoundary--\r\n".getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    /**
     * Asks for the status until the user and the signer are done with the request.
     */
    public static JSONObject awaitResult(int port, String uid) throws Exception {
        // Up to 600 polls 100 ms apart, about a minute, which leaves time for the dialogs of a
        // signing to be answered.
        for (int i = 0; i < 600; i++) {
            JSONObject answer = postJson(port, "/signRequestHanlder/checkSignStatus", "{\"uid\":\"" + uid + "\"}");
            // Read as Long because json-simple parses JSON integers as Long.
            long action = (Long) answer.get("action");
            // Actions 1 to 3 count as still pending; anything else is final, e.g. 4 for a signed
            // result, 5 or 6 for a closed or cancelled dialog, as the dialog tests expect.
            if (action < 1 || action > 3) {
                return answer;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no result for " + uid);
    }

    /**
     * Makes a PKCS12 container with keytool: an RSA key whose subject carries the attributes the
     * service reads.
     */
    public static File createContainer(String name, String password, String keyUsage, String startDate)
            throws Exception {
        // The container lands in the working directory; an older file of that name is deleted
        // first, since keytool refuses to add the alias user to a store that already holds it.
        File file = new File(name + ".p12").getAbsoluteFile();
        file.delete();
        // keytool of the running JDK; -startdate takes a relative value such as -1d, one day back,
        // -validity 30 counts 30 days from there, and inheritIO puts its output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password, "-alias", "user",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-startdate", startDate, "-ext",
                "KeyUsage=" + keyUsage, "-dname", "CN=IVANOV IVAN, SURNAME=IVANOV, GIVENNAME=IVANOVICH, "
                        + "SERIALNUMBER=IIN880101300123, O=TOO Test, OU=BIN123456789012, C=KZ")
                .inheritIO().start();
        // A non-zero exit or no file fails here rather than later when the container is loaded.
        assertTrue(keytool.waitFor() == 0 && file.isFile(), "keytool failed");
        return file;
    }

    /**
     * Checks a Base64 CMS: the signature against the certificate it carries, the content, and a
     * time-stamp token over the GOST digest of the signature value.
     */
    public static X509CertificateHolder verifyCms(Object base64, byte[] content) throws Exception {
        // The value comes straight from the JSON reply, so it must be a Base64 string.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode((String) base64));
        // Only the first signer is checked; a CMS with no signer throws NoSuchElementException.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        // The certificate is the one among those the CMS carries that matches the signer's
        // identifier; the signature is then verified with its public key.
        X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                .iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The content must be encapsulated in the CMS and equal the expected bytes exactly.
        assertArrayEquals(content, (byte[]) cms.getSignedContent().getContent());
        // The stamp sits among the unsigned attributes, so adding it after signing doesn't change
        // what verify checked.
        Attribute stamp = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        assertNotNull(stamp, "no time-stamp");
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(stamp.getAttrValues().getObjectAt(0)));
        // The token must cover the signature value, not the content: its imprint is compared with
        // the GOST R 34.11-94 digest of the signer's signature bytes, computed through a
        // BouncyCastle provider instance that needn't be registered.
        byte[] digest = MessageDigest.getInstance("GOST3411", new BouncyCastleProvider()).digest(signer.getSignature());
        assertArrayEquals(digest, token.getTimeStampInfo().getMessageImprintDigest());
        return cert;
    }

    /**
     * Waits for a showing component of the type that passes the test, in a window that is up: one
     * that has the focus, as a shown dialog takes it, or a popup that takes none.
     */
    public static <T extends Component> T await(Class<T> type, Predicate<T> test) throws Exception {
        // 150 rounds 100 ms apart, about 15 seconds.
        for (int i = 0; i < 150; i++) {
            for (Window window : Window.getWindows()) {
                // A focusable window that isn't active is skipped, so older windows holding the
                // same kind of component don't match; a non-focusable one, as a popup is, is
                // searched although it never becomes active.
                if (!window.isActive() && window.isFocusableWindow()) {
                    continue;
                }
                T found = search(window, type, test);
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Depth first over the component tree, returning the first match in child order; the test
     * predicate runs only on showing components of the type, so parts of a hidden window are
     * passed over.
     */
    private static <T extends Component> T search(Component component, Class<T> type, Predicate<T> test) {
        if (type.isInstance(component) && component.isShowing() && test.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = search(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the showing button with this text, later on the event thread, as a user would.
     */
    public static void click(String text) throws Exception {
        // The button is matched by its exact text, so callers pass the resource bundle string in
        // the language the settings chose.
        AbstractButton button = await(AbstractButton.class, b -> text.equals(b.getText()));
        // invokeLater rather than invokeAndWait, because a click that opens a modal dialog returns
        // only when that dialog closes, which would stall the test that has to answer it.
        SwingUtilities.invokeLater(button::doClick);
    }
}
