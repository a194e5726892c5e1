/*
 * Opens the settings dialog from both entry points and drives its Save through Swing, finding
 * fields by their text or column count and clicking buttons by their localized labels.
 */
package kz.obmerex.signservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kz.obmerex.signservice.fabric.GuiFormFabric;
import kz.obmerex.signservice.gui.GuiTest;
import kz.obmerex.signservice.gui.Parameters;
import kz.obmerex.signservice.util.PropertyUtil;

import org.junit.jupiter.api.Test;

/**
 * The settings dialog from its two mains, and what its Save stores for the certificate count.
 */
class ParametersTest {

    /**
     * Port written into the settings and later recognised as the text of the port field.
     */
    private static final int PORT = 18111;

    private static void awaitHidden(JTextField field) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, before the assertion fails.
        for (int i = 0; i < 100 && field.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertEquals(false, field.isShowing());
    }

    @Test
    void parametersMainAndGuiTestMainOpenTheSettingsDialog() throws Exception {
        TestSupport.writeSettings(PORT);
        // The next main starts only after the previous dialog is hidden, so the field search
        // cannot find the earlier dialog.
        for (Runnable main : new Runnable[] { () -> Parameters.main(new String[0]), () -> GuiTest.main(new String[0]) }) {
            new Thread(main).start();
            JTextField port = TestSupport.await(JTextField.class, f -> f.getText().equals(String.valueOf(PORT)));
            TestSupport.click(GuiFormFabric.getBundle().getString("Dialog.closeButton"));
            awaitHidden(port);
        }
    }

    @Test
    void certCountThatIsNotANumberIsSavedAs5AndASmallOneAsTyped() throws Exception {
        TestSupport.writeSettings(PORT, "cert_count", "2");
        // Reloads the settings file just written, so the dialog starts from cert_count 2.
        PropertyUtil.init();
        ResourceBundle bundle = GuiFormFabric.getBundle();
        Parameters parameters = GuiFormFabric.getParameters();
        for (String[] typedAndSaved : new String[][] { { "abc", "5" }, { "3", "3" } }) {
            SwingUtilities.invokeLater(() -> parameters.setVisible(true));
            // the certificate count is the only 4-column field outside the folded expert panel
            JTextField certCount = TestSupport.await(JTextField.class, f -> f.getColumns() == 4);
            // invokeAndWait sets the text on the event thread and returns only once it is set,
            // before Save is clicked.
            SwingUtilities.invokeAndWait(() -> certCount.setText(typedAndSaved[0]));
            TestSupport.click(bundle.getString("Dialog.saveButton"));
            awaitHidden(certCount);
            assertEquals(typedAndSaved[1], TestSupport.savedSettings().getProperty("cert_count"));
        }
    }
}
