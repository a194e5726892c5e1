/*
 * Modal dialog that returns a certificate file path, either one chosen from the saved list held by
 * KeyContainer or one picked through a file chooser. Every call to setVisible(true) clears the
 * previous result and rebuilds one button per saved entry before the dialog blocks. A click stores
 * the path and hides the dialog, which lets the caller's blocked setVisible(true) return so it can
 * read getSelectedCertificate and isNewCert. A right-click menu on each button deletes that entry
 * from KeyContainer and rebuilds the list in place.
 */
package kz.obmerex.signservice.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import kz.obmerex.signservice.fabric.GuiFormFabric;
import kz.obmerex.signservice.gui.formAndControllers.TButton;
import kz.obmerex.signservice.gui.obj.KeyContainer;
import kz.obmerex.signservice.gui.utilities.GuiUtilities;
import kz.obmerex.signservice.items.ShowCertificate;
import kz.obmerex.signservice.util.PropertyUtil;

public class SelectCertificateDialog extends JDialog {
    private ResourceBundle resourceBundle;

    /**
     * Stays null when the user closes the window without choosing, because setVisible(true) resets
     * it on each show.
     */
    private String selectedCertificate = null;
    /**
     * Set to true only by the file chooser path, so the caller can tell a newly browsed file from
     * a saved entry.
     */
    private Boolean selectByOtherPath = false;
    private JPanel certPanel;
    /**
     * Lets anonymous listeners pass the dialog as the chooser's parent, since inside them this
     * refers to the listener.
     */
    private JDialog dialog;

    /**
     *
     * @param bundle translate bundle
     */
    public SelectCertificateDialog(ResourceBundle bundle) {
        resourceBundle = bundle;
        setAlwaysOnTop(true);
        setModal(true);
        setFocusable(true);
        setTitle(resourceBundle.getString("Dialog.showCert.title"));
        setResizable(false);
        // Hiding rather than disposing keeps the dialog reusable, and closing it this way leaves
        // the result null.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // Builds the layout before pack sizes it; the certificate panel stays empty until the
        // first show fills it.
        initComponents();
        pack();
        setLocationRelativeTo(null);
        dialog = this;
    }

    @Override
    public void setVisible(boolean visible) {
        // For a modal dialog, super.setVisible(true) blocks until the dialog is hidden, so the
        // reset and rebuild must happen before that call.
        if (visible) {
            selectByOtherPath = false;
            selectedCertificate = null;
            refreshListButton();
        }
        super.setVisible(visible);
    }
    
    /**
     * 
     * @return true if select new cert (from file system)
     */
    public Boolean isNewCert() {
        return selectByOtherPath;
    }

    /**
     * Create all components
     */
    private void initComponents() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);
        mainPanel.add(createCertificateListPanel());

        mainPanel.setBackground(GuiUtilities.FORM_COLOR);
        getContentPane().add(mainPanel);
    }

    /**
     *
     * @return panel with buttons
     */
    private JPanel createCertificateListPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(GuiUtilities.FORM_COLOR);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(3, 3, 3, 3));

        panel.add(createSelectCertPanel());

        panel.add(Box.createRigidArea(new Dimension(0, 5)));
        JButton selectFromFileSystemButton = new TButton(resourceBundle.getString("Dialog.showCert.selectFile"));

        selectFromFileSystemButton.setMargin(new Insets(5, 5, 5, 0));
        selectFromFileSystemButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null result means the chooser was cancelled, and the dialog then stays open
                // with nothing changed.
                String filePath = GuiUtilities.chooseCertificatePath(dialog);
                if (filePath != null) {
                    // Both fields are set before hiding, because hiding releases the caller, which
                    // reads them right away.
                    selectByOtherPath = true;
                    selectedCertificate = filePath;
                    setVisible(false);
                }
            }
        });
        panel.add(selectFromFileSystemButton);

        panel.add(Box.createRigidArea(new Dimension(0, 5)));

        return panel;
    }

    private JPanel createSelectCertPanel() {
        certPanel = new JPanel();
        certPanel.setBackground(GuiUtilities.FORM_COLOR);
        // Zero rows with one column lets the grid grow one equal-height row per certificate
        // button.
        GridLayout gridLayout =  new GridLayout(0, 1, 5, 3);
        certPanel.setLayout(gridLayout);
        return certPanel;
    }

    /**
     * Show list of all saved certificates
     */
    private void refreshListButton() {
        // Clears the old buttons so that repeated shows or deletions do not stack duplicates.
        certPanel.removeAll();
        List<ShowCertificate> certificateList = KeyContainer.getCertificates();
        // Each listener below captures its own loop entry, so every button and menu item acts only
        // on its certificate.
        for (final ShowCertificate certificate : certificateList) {
            JButton button = new TButton(certificate.toString());
            JMenuItem menuItem = new JMenuItem(resourceBundle.getString("Dialog.popupMenu.deleteCert"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    KeyContainer.deleteCertificate(certificate);
                    // Rebuilds the list while the dialog stays open, so the deleted entry's button
                    // disappears at once.
                    refreshListButton();
                }
            });
            JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.add(menuItem);
            MouseListener mouseListener = new PopupListener(popupMenu);
            button.addMouseListener(mouseListener);
            button.setFocusPainted(true);
            button.setMargin(new Insets(5, 3, 5, 3));
            button.setBorderPainted(true);
            button.setToolTipText(certificate.getDescription());
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    selectedCertificate = certificate.getPath();
                    setVisible(false);
                }
            });
            certPanel.add(button);
        }
        // Re-sizes the dialog to fit the new number of rows.
        pack();
    }
    
    public String getSelectedCertificate() {
        return selectedCertificate;
    }

    /**
     * creates and shows {@link SelectCertificateDialog}, prints the selected certificate
     */
    public static void createGuiAndRun() {
        SelectCertificateDialog frame = new SelectCertificateDialog(GuiFormFabric.getBundle());
        frame.setVisible(true);
        // Runs only after the modal dialog is hidden, and prints null if it was closed without a
        // choice.
        System.out.println("выбрали -> " + frame.getSelectedCertificate());
    }

    public static void main(String[] args) {
        PropertyUtil.init();
        try {
            // Builds the dialog on the event thread and waits for it; an exception thrown inside
            // run arrives wrapped in InvocationTargetException.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    createGuiAndRun();
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    class PopupListener extends MouseAdapter {
        private JPopupMenu popupMenu;

        public PopupListener(JPopupMenu popupMenu) {
            this.popupMenu = popupMenu;
        }

        public void mousePressed(MouseEvent e) {
            mayBeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            mayBeShowPopup(e);
        }

        /**
         * Both press and release are checked because platforms differ on which of the two events
         * is the popup trigger.
         */
        private void mayBeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
