/*
 * Manual launcher that loads settings, reads the Russian bundle through UTF8Control, prints one
 * bundle string to check the encoding, then opens the Parameters dialog.
 */
package kz.obmerex.signservice.gui;

import java.util.Locale;
import java.util.ResourceBundle;

import kz.obmerex.signservice.gui.utilities.UTF8Control;
import kz.obmerex.signservice.util.PropertyUtil;

public class GuiTest {

    public static void main(String args[]) {
        // Must run first because Parameters fills its fields from PropertyUtil when shown.
        PropertyUtil.init();
        Locale locale = new Locale("ru");

        ResourceBundle resourceBundle = ResourceBundle.getBundle("SignWorkarround", locale, new UTF8Control());
        System.out.println("Тестируем формы");
        System.out.println(resourceBundle.getString("Dialog.closeButton"));
        Parameters parameters = new Parameters(resourceBundle);
        parameters.setVisible(true);
    }
}
