/*
 * Starts the whole service under a system tray and drives its tray icon menu, checking each item's
 * effect through HTTP status calls, the icon's image and tooltip, and the saved settings file.
 * Menu items are fired by calling their first action listener, and the Properties dialog is
 * answered through its Swing fields and buttons.
 */
package kz.obmerex.signservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kz.obmerex.signservice.fabric.GuiFormFabric;

import org.junit.jupiter.api.Test;

/**
 * The tray menu, under a tray host: Stop, Start and Properties with a restart on the new port.
 * Exit ends the JVM and is left to a run by hand.
 */
class TrayMenuTest {

    /**
     * Two fixed ports, before and after the Properties dialog changes it; both must be free on the
     * machine running the test.
     */
    private static final int PORT = 18101;
    private static final int NEW_PORT = 18102;

    /**
     * Any reply, even for an unknown uid, shows the server listens; a stopped server refuses the
     * connection, which HttpClient raises as an IOException.
     */
    private static int status(int port) throws Exception {
        return TestSupport.post(port, "/signRequestHanlder/checkSignStatus", "{\"uid\":\"none\"}".getBytes(), "text/plain", null)
                .statusCode();
    }

    /**
     * Fires the item's listener on the event thread, as a click in the tray menu does, and waits
     * for it unless it opened a modal dialog.
     */
    private static void fire(MenuItem item) throws Exception {
        // AWT menu items have no doClick, so the first listener gets the event directly.
        SwingUtilities.invokeLater(() -> item.getActionListeners()[0]
                .actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel())));
        // The empty task queues behind the listener, so waiting for it waits for the listener; if
        // the listener opens a modal dialog, the dialog's own event loop still runs this task, so
        // the call returns while the dialog is up.
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    @Test
    void stopStartAndPropertiesRestartOnTheNewPort() throws Exception {
        assertTrue(SystemTray.isSupported(), "no tray host on this display");
        TestSupport.writeSettings(PORT);
        SignService.main(new String[0]);
        ResourceBundle bundle = GuiFormFabric.getBundle();

        // The first tray icon is taken as the service's and its items by position, so reordering
        // the menu breaks this test.
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        PopupMenu menu = icon.getPopupMenu();
        MenuItem start = menu.getItem(0);
        MenuItem stop = menu.getItem(1);
        MenuItem properties = menu.getItem(3);
        // Kept to check that Stop swaps the image and Start brings back this same object.
        Image running = icon.getImage();
        assertEquals(200, status(PORT));

        fire(stop);
        assertThrows(IOException.class, () -> status(PORT));
        assertNotSame(running, icon.getImage());
        assertTrue(icon.getToolTip().endsWith(bundle.getString("Service.stopped") + ")"), icon.getToolTip());
        assertTrue(start.isEnabled());

        fire(start);
        assertEquals(200, status(PORT));
        assertSame(running, icon.getImage());
        assertTrue(icon.getToolTip().endsWith(bundle.getString("Service.running") + ")"), icon.getToolTip());
        assertTrue(stop.isEnabled());

        fire(properties);
        // The fields are found by the values writeSettings put in: the port and cert_count 5.
        JTextField port = TestSupport.await(JTextField.class, f -> f.getText().equals(String.valueOf(PORT)));
        JTextField certCount = TestSupport.await(JTextField.class, f -> f.getText().equals("5"));
        // Swing components are touched only on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            port.setText(String.valueOf(NEW_PORT));
            certCount.setText("12");
        });
        TestSupport.click(bundle.getString("Dialog.saveButton"));
        // Save brings up a question that is answered with the Yes button.
        TestSupport.click(bundle.getString("Dialog.yesButton"));
        // the restart waits up to 2 seconds for the old server to stop
        for (int i = 0; i < 100; i++) {
            try {
                status(NEW_PORT);
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertEquals(200, status(NEW_PORT));
        assertThrows(IOException.class, () -> status(PORT));

        Properties saved = TestSupport.savedSettings();
        assertEquals(String.valueOf(NEW_PORT), saved.getProperty("port"));
        // 12 was typed, yet the saved cert_count must read 7.
        assertEquals("7", saved.getProperty("cert_count"));
    }
}
