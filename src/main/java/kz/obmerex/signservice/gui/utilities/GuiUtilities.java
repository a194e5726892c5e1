package kz.obmerex.signservice.gui.utilities;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import kz.obmerex.signservice.fabric.GuiFormFabric;
import kz.obmerex.signservice.gui.ConfirmDialog;
import kz.obmerex.signservice.gui.formAndControllers.BottomButtonPanel;

/**
 * Shared colours, status codes and dialog helpers. Button labels come from the bundle read when
 * the class loads.
 */
public class GuiUtilities {
    /**
     * Status codes that dialogs report. confirmRestart compares getStatus() with YES.
     */
    public static final int OK = 0;
    public static final int CANCEL = 1;
    public static final int YES = 2;
    public static final int NO = 3;
    public static final Color FORM_COLOR = Color.WHITE;
    public static final Color BUTTON_COLOR = Color.WHITE;
    public static final Color COMPONENTS_BACKGROUND_COLOR = new Color(14145245);
    /**
     * The bundle is read once at class load, so later changes to GuiFormFabric's bundle are not
     * seen here.
     */
    private static ResourceBundle bundle = GuiFormFabric.getBundle();

    /**
     * Creates a default save bottomButtonPanel. This panel contains 2 buttons - save and close
     * @return BottomButtonPanel
     */
    public static BottomButtonPanel createSaveBottomButtonPanel() {
        return new BottomButtonPanel(bundle.getString("Dialog.saveButton"),
                bundle.getString("Dialog.closeButton"));
    }

    /**
     * Creates a default ok-cancel bottomButtonPanel. This panel contains 2 buttons - "Ok" and "Cancel"
     * @return BottomButtonPanel
     */

    public static BottomButtonPanel createOkBottomButtonPanel() {
        return new BottomButtonPanel(bundle.getString("Dialog.okButton"),
                bundle.getString("Dialog.cancelButton"));
    }

    /**
     * Creates a default yes-no bottomButtonPanel. This panel contains 2 buttons - "Yes" and "No".
     * @return BottomButtonPanel
     */
    public static BottomButtonPanel createYesNoBottomButtonPanel() {
        return new BottomButtonPanel(bundle.getString("Dialog.yesButton"),
                bundle.getString("Dialog.noButton"));
    }

    /**
     * @return true if user click on "Yes" button
     */
    public static Boolean confirmRestart() {
        ConfirmDialog dialog = GuiFormFabric.getRestartServerConfirmDialog();
        dialog.setVisible(true);
        // Any status other than YES gives false.
        if (dialog.getStatus() == YES) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Show simple dialog, for choose certificate path from file system
     * @param dialog parent dialog
     * @return chosen file path, or null if nothing was chosen
     */
    public static String chooseCertificatePath(JDialog dialog) {
        String filePath = null;
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only files can be chosen, and the extension filter is preselected. The chooser still
        // offers its all-files option, so the returned path need not end in .p12 or .pfx.
        fileChooser.setFileFilter(new FileNameExtensionFilter(".p12, .pfx", "p12", "pfx"));
        // Blocks until the chooser is closed.
        int returnValue = fileChooser.showOpenDialog(dialog);
        // Cancel and error both leave filePath null.
        if (returnValue == JFileChooser.APPROVE_OPTION)
            filePath = fileChooser.getSelectedFile().getAbsolutePath();
        return filePath;
    }

}
