/*
 * Runs SelectCertificateDialog.main on a thread of its own, clicks the one entry put into the
 * shared certificate list, and checks what main prints to standard output.
 */
package kz.obmerex.signservice.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kz.obmerex.signservice.TestSupport;
import kz.obmerex.signservice.gui.obj.KeyContainer;
import kz.obmerex.signservice.items.ShowCertificate;

import org.junit.jupiter.api.Test;

/**
 * SelectCertificateDialog.main, in a JVM of its own as when it runs by hand.
 */
class SelectCertificateDialogMainTest {

    @Test
    void mainShowsTheListAndPrintsTheChoice() throws Exception {
        ShowCertificate entry = new ShowCertificate();
        entry.setPath(new File("listed.p12").getAbsolutePath());
        entry.setUserName("IVANOV IVAN");
        TestSupport.writeSettings(18311);
        // The entry goes into KeyContainer's list before main runs, and is removed afterwards so
        // later work in this JVM sees the list without it.
        KeyContainer.getCertificates().add(entry);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing UTF-8 buffer and restored in finally, even
        // when the click fails.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // main runs off the test thread, which stays free to click; join waits at most 15
            // seconds.
            Thread main = new Thread(() -> SelectCertificateDialog.main(new String[0]));
            main.start();
            TestSupport.click(entry.toString());
            main.join(15000);
        } finally {
            System.setOut(out);
            KeyContainer.getCertificates().remove(entry);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("выбрали -> " + entry.getPath()),
                printed.toString(StandardCharsets.UTF_8));
    }
}
