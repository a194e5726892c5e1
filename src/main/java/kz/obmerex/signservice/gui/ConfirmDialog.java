/*
 * Builds a modal, always-on-top confirmation dialog with a text label in the centre and a
 * two-button panel below. Each button records YES or NO in status and hides the dialog, which
 * releases the caller blocked in setVisible(true).
 */
package kz.obmerex.signservice.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;

import kz.obmerex.signservice.gui.formAndControllers.BottomButtonPanel;
import kz.obmerex.signservice.gui.utilities.GuiUtilities;

/**
 * Modal yes/no prompt. Callers show it, then read getStatus() once setVisible(true) returns.
 * Closing the window without a button leaves status unchanged, and it starts at NO.
 */
public class ConfirmDialog extends JDialog {

 

    private int status = GuiUtilities.NO;
    private ResourceBundle resourceBundle;
    private JLabel confirmText;

 

    public ConfirmDialog(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
        setAlwaysOnTop(true);
        setModal(true);
        setTitle(resourceBundle.getString("Dialog.confirm.title"));
        setResizable(false);
        initComponents();
        // pack sizes the dialog to the still-empty label and the buttons; setText packs again once
        // real text exists.
        pack();
    }

 

    private void initComponents() {
        confirmText = new JLabel();
        Container root = getContentPane();
        root.setLayout(new BorderLayout());
        root.add(confirmText, BorderLayout.CENTER);
        BottomButtonPanel panel = GuiUtilities.createYesNoBottomButtonPanel();
        panel.addFirstButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                status = GuiUtilities.YES;
                // Hiding rather than disposing keeps the dialog reusable and returns control to
                // the code waiting on the modal show.
                setVisible(false);
            }
        });
        panel.addSecondButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                status = GuiUtilities.NO;
                setVisible(false);
            }
        });

 

        root.add(panel, BorderLayout.SOUTH);
    }

 

    public void setText(String text) {
        confirmText.setText(text);
        // Repacks so the dialog grows or shrinks to fit the new text, since the label sits in
        // BorderLayout.CENTER of a non-resizable dialog.
        pack();
    }

 

    public int getStatus() {
        return status;
    }

 

}
