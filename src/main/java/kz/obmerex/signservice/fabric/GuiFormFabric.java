/*
 * Creates the localized Swing dialogs and the resource bundle on first request and returns the
 * same instances afterwards. Each dialog is built with the bundle from getBundle, so all of them
 * share the language chosen by the lang property when the bundle was first loaded. The static
 * block sets the Metal look and feel once, when the class is first used, before any dialog is
 * created.
 */
package kz.obmerex.signservice.fabric;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import kz.obmerex.signservice.gui.ConfirmDialog;
import kz.obmerex.signservice.gui.Parameters;
import kz.obmerex.signservice.gui.PasswordDialog;
import kz.obmerex.signservice.gui.SelectCertificateDialog;
import kz.obmerex.signservice.gui.utilities.UTF8Control;
import kz.obmerex.signservice.util.PropertyUtil;

public class GuiFormFabric {

    static {
        try {
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        } catch (Exception e) {
            // A failure here is only printed, and the dialogs then use the default look and feel.
            System.out.println("Ошибка при загрузке Metal-Look-And-Feel");
        }
    }

    private static ResourceBundle resourceBundle;
    private static Parameters parameters;
    private static ConfirmDialog restartServerConfirmDialog;
    private static SelectCertificateDialog selectCertificateDialog;
    private static PasswordDialog passwordDialog;

    public static Parameters getParameters() {
        if (parameters == null) {
            parameters = new Parameters(getBundle());
        }
        return parameters;
    }

    public static ResourceBundle getBundle() {
        if (resourceBundle == null) {
            // The locale is read only once; changing lang later does not reload this cached
            // bundle.
            Locale locale = new Locale(PropertyUtil.get("lang"));
            resourceBundle = ResourceBundle.getBundle("SignWorkarround", locale, new UTF8Control());
        }
        return resourceBundle;
    }

    public static ConfirmDialog getRestartServerConfirmDialog() {
        if (restartServerConfirmDialog == null) {
            ResourceBundle bundle = getBundle();
            restartServerConfirmDialog = new ConfirmDialog(bundle);
            // The prompt text is set only once, when the dialog is first created.
            restartServerConfirmDialog.setText(bundle.getString("Dialog.confirm.restart"));
        }
        return restartServerConfirmDialog;
    }

    public static SelectCertificateDialog getSelectCertificateDialog() {
        if (selectCertificateDialog == null) {
            selectCertificateDialog = new SelectCertificateDialog(getBundle());
        }
        return selectCertificateDialog;
    }

    public static PasswordDialog getPasswordDialog() {
        if (passwordDialog == null) {
            passwordDialog = new PasswordDialog(getBundle());
        }
        return passwordDialog;
    }
}
