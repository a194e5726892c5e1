/*
 * Fills the certificate list file by hand with one existing and one missing container, then checks
 * what KeyContainer loads, saves and keeps as entries are added while cert_count is 2. Three
 * copies of one keytool container give distinct paths that hold the same certificate.
 */
package kz.obmerex.signservice.gui.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import kz.obmerex.signservice.TestSupport;
import kz.obmerex.signservice.items.Certificates;
import kz.obmerex.signservice.items.ShowCertificate;
import kz.obmerex.signservice.util.PropertyUtil;

import org.junit.jupiter.api.Test;

/**
 * The rules of the saved certificate list: missing files dropped at load, no duplicate path, at
 * most cert_count entries.
 */
class KeyContainerTest {

    @Test
    void listDropsMissingFilesSkipsDuplicatesAndKeepsTheLastCertCount() throws Exception {
        TestSupport.writeSettings(18401, "cert_count", "2");
        // PropertyUtil reads the settings here, since no service is started in this test.
        PropertyUtil.init();
        File container = TestSupport.createContainer("listed", "123456", "nonRepudiation", "-1d");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(container), "123456".toCharArray());
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("user");
        String[] paths = new String[3];
        for (int i = 0; i < paths.length; i++) {
            File copy = new File("copy" + i + ".p12").getAbsoluteFile();
            Files.copy(container.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            paths[i] = copy.getPath();
        }
        File list = new File("certlocation.clf");
        // Written before getCertificates first reads the file: paths[0] exists and /gone.p12
        // doesn't.
        Files.writeString(list.toPath(), "<certificates><showCertificates><path>" + paths[0]
                + "</path></showCertificates><showCertificates><path>/gone.p12</path></showCertificates></certificates>");

        List<ShowCertificate> loaded = KeyContainer.getCertificates();
        assertEquals(1, loaded.size());
        assertEquals(paths[0], loaded.get(0).getPath());
        // Loading already rewrites the file without the missing path.
        assertFalse(Files.readString(list.toPath()).contains("/gone.p12"));

        // With a cap of 2: [copy0] becomes [copy0, copy1], the same path again changes nothing,
        // and copy2 pushes out the oldest, leaving [copy1, copy2].
        KeyContainer.addCertificate(certificate, paths[1]);
        KeyContainer.addCertificate(certificate, paths[1]);
        assertEquals(2, KeyContainer.getCertificates().size());
        KeyContainer.addCertificate(certificate, paths[2]);
        assertEquals(2, KeyContainer.getCertificates().size());
        assertEquals(paths[1], KeyContainer.getCertificates().get(0).getPath());
        String saved = Files.readString(list.toPath());
        assertTrue(saved.contains(paths[1]) && saved.contains(paths[2]) && !saved.contains(paths[0]), saved);

        // a list that no file filled takes and gives up entries too
        ShowCertificate entry = KeyContainer.getCertificates().get(0);
        Certificates fresh = new Certificates();
        fresh.addCertificate(entry);
        assertEquals(List.of(entry), fresh.getShowCertificates());
        // Deleting from an empty list passes as long as it doesn't throw.
        new Certificates().delCertificate(entry);
    }
}
