/*
 * Starts the service once, then sends signing requests of a short text and answers the certificate
 * and password dialogs they open by finding and clicking their Swing components. Each signing ends
 * in a result action read through the status call: 4 with a CMS that verifies, 5 when the
 * certificate dialog is closed and 6 when the password is cancelled. Both tests share the running
 * service and the certlocation.clf list in the working directory.
 */
package kz.obmerex.signservice.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import kz.obmerex.signservice.SignService;
import kz.obmerex.signservice.TestSupport;
import kz.obmerex.signservice.fabric.GuiFormFabric;
import kz.obmerex.signservice.gui.obj.KeyContainer;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The certificate and password dialogs that a signing asks through, answered through their Swing
 * components.
 */
class SelectCertificateDialogTest {

    private static final int PORT = 18301;
    /**
     * The list of chosen containers in the working directory, the same file KeyContainerTest
     * writes.
     */
    private static final File LIST = new File("certlocation.clf");

    private static File container;
    private static ResourceBundle bundle;

    @BeforeAll
    static void startService() throws Exception {
        // Deleted first so the list starts empty and the first signing has to go through the file
        // chooser.
        LIST.delete();
        container = TestSupport.createContainer("chosen", "secret1", "digitalSignature,nonRepudiation", "-1d");
        TestSupport.writeSettings(PORT);
        SignService.main(new String[0]);
        bundle = GuiFormFabric.getBundle();
    }

    private static void startSigning(String uid) throws Exception {
        // Action 1 is the immediate answer to an accepted request; the dialogs open while the
        // status stays pending.
        assertEquals(1L, TestSupport.postJson(PORT, "/signRequestHanlder/signUserData",
                "{\"uid\":\"" + uid + "\",\"type\":\"text\",\"data\":\"Привет\"}").get("action"));
    }

    private static void chooseContainerFile() throws Exception {
        TestSupport.click(bundle.getString("Dialog.showCert.selectFile"));
        JFileChooser chooser = TestSupport.await(JFileChooser.class, c -> true);
        // Selection and approval run later on the event thread; approveSelection closes the
        // chooser and hands the file on.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(container);
            chooser.approveSelection();
        });
    }

    private static void typePassword(String password) throws Exception {
        JPasswordField field = TestSupport.await(JPasswordField.class, f -> true);
        // each time it opens empty, so OK or Enter alone gives no password
        assertEquals(0, field.getPassword().length);
        SwingUtilities.invokeAndWait(() -> field.setText(password));
        TestSupport.click(bundle.getString("Dialog.okButton"));
    }

    private static void assertSigned(String uid) throws Exception {
        JSONObject result = TestSupport.awaitResult(PORT, uid);
        assertEquals(4L, result.get("action"), result.toString());
        // The signed data must be the UTF-8 bytes of the text sent, and its time-stamp must cover
        // the signature.
        TestSupport.verifyCms(((JSONObject) result.get("sign_data")).get("sign_value"),
                "Привет".getBytes(StandardCharsets.UTF_8));
    }

    private static String savedList() throws Exception {
        return Files.readString(LIST.toPath());
    }

    @Test
    void chosenContainerSignsIsListedAndCanBeRemoved() throws Exception {
        startSigning("c1");
        chooseContainerFile();
        typePassword("secret1");
        assertSigned("c1");
        // After a signing the chosen path is saved to the list file inside a path element.
        assertTrue(savedList().contains("<path>" + container.getPath() + "</path>"), savedList());

        startSigning("c2");
        // A listed container shows as a button labelled with its entry's toString and with its
        // path in the tooltip; clicking it skips the file chooser.
        String text = KeyContainer.getCertificates().get(0).toString();
        JButton listed = TestSupport.await(JButton.class, b -> b.getText().equals(text));
        assertTrue(listed.getToolTipText().contains(container.getPath()));
        TestSupport.click(text);
        typePassword("secret1");
        assertSigned("c2");

        startSigning("c3");
        JButton button = TestSupport.await(JButton.class, b -> b.getText().equals(text));
        // A right-button press with the popup trigger flag set, at 5,5 inside the button, opens
        // the entry's context menu.
        SwingUtilities.invokeAndWait(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
        JMenuItem delete = TestSupport.await(JMenuItem.class,
                i -> i.getText().equals(bundle.getString("Dialog.popupMenu.deleteCert")));
        // as a mouse release on the item does: the menu closes, then the item fires
        SwingUtilities.invokeLater(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            delete.doClick();
        });
        // Deleting removes the button from the open dialog; up to 5 seconds are given for that.
        for (int i = 0; i < 50 && button.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertFalse(button.isShowing());
        // The entry leaves both the in-memory list and the saved file, and the dialog, still open,
        // can sign by choosing the file again.
        assertTrue(KeyContainer.getCertificates().isEmpty());
        assertFalse(savedList().contains(container.getPath()), savedList());
        chooseContainerFile();
        typePassword("secret1");
        assertSigned("c3");
    }

    @Test
    void closedCertificateDialogAnswers5AndCancelledPasswordAnswers6() throws Exception {
        startSigning("d1");
        SelectCertificateDialog dialog = TestSupport.await(SelectCertificateDialog.class, d -> true);
        // WINDOW_CLOSING is what the title bar's close button sends.
        SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertEquals(5L, TestSupport.awaitResult(PORT, "d1").get("action"));

        startSigning("d2");
        chooseContainerFile();
        TestSupport.await(JPasswordField.class, f -> true);
        // The password field is awaited first so that Cancel is clicked in the password dialog and
        // not in an earlier one.
        TestSupport.click(bundle.getString("Dialog.cancelButton"));
        assertEquals(6L, TestSupport.awaitResult(PORT, "d2").get("action"));
    }
}
