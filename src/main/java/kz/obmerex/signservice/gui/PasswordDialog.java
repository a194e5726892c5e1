/*
 * Modal, always-on-top prompt that collects a password and records whether the user confirmed it.
 * Pressing Enter in the field or the first bottom button sets okPressed and hides the dialog,
 * while the second button or closing the window clears it. After the modal setVisible(true)
 * returns, getPassword hands back the entered characters only when confirmed, otherwise null.
 */
package kz.obmerex.signservice.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

import kz.obmerex.signservice.gui.formAndControllers.BottomButtonPanel;
import kz.obmerex.signservice.gui.utilities.GuiUtilities;

public class PasswordDialog extends JDialog {

    private JPasswordField pass;
    /**
     * Read by getPassword to decide between the field's contents and null.
     */
    private boolean okPressed = false;
    private ResourceBundle bundle;

    public PasswordDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        setAlwaysOnTop(true);
        setModal(true);
        setTitle(bundle.getString("Dialog.passworddialog.title"));
        Container container = getContentPane();
        container.setBackground(GuiUtilities.FORM_COLOR);
        container.setLayout(new BorderLayout());


        JPanel panel = new JPanel();
        panel.setBackground(GuiUtilities.FORM_COLOR);
        container.add(panel, BorderLayout.CENTER);
        container.add(createButtonPanel(), BorderLayout.SOUTH);



        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(10, 5, 10, 5));
        JLabel message = new JLabel(bundle.getString("Dialog.passwordDialog.message"));
        panel.add(message);
        pass = new JPasswordField();
        pass.setFont(new Font("Tahoma", Font.BOLD, 14));
        // Enter in the field confirms the same way as the first button.
        pass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed = true;
                setVisible(false);
            }
        });
        panel.add(pass);

 

        panel.add(Box.createVerticalGlue());
        setResizable(false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Closing via the frame counts as cancel, so a closed dialog never yields a password.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                okPressed = false;
                setVisible(false);
            }
        });
        pack();
        // Centering comes after pack because it uses the packed width and height.
        setFrameToScreenCenter();

 

    }

 

    private JPanel createButtonPanel() {
        // The first button confirms and the second cancels; each hides the dialog to end the modal
        // wait.
        BottomButtonPanel buttonPanel = GuiUtilities.createOkBottomButtonPanel();
        buttonPanel.addFirstButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed = true;
                setVisible(false);
            }

 

        });
        buttonPanel.addSecondButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed = false;
                setVisible(false);
            }
        });

 

        return buttonPanel;
    }

 

    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        // For a 1920×1080 screen and a 300×120 dialog this puts the top-left corner at (810, 480).
        setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
    }

 

    public Boolean isOkPressed() {
        return okPressed;
    }

 

    /**
     * Each show empties the field and resets okPressed, so an earlier password or confirmation is
     * never reused.
     */
    public void setVisible(boolean b) {
        if (b) {
            pass.setText("");
            pass.selectAll();
            pass.requestFocus();
            okPressed = false;
        }

 

        super.setVisible(b);
    }

 

    /**
     * Callers must treat null as cancellation rather than an empty password; a confirmed empty
     * entry returns an empty array.
     */
    public char[] getPassword() {
        if (okPressed) {
            return pass.getPassword();
        }
        return null;
    }

 

}
