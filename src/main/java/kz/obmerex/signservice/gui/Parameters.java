/*
 * Modal settings dialog that shows the stored service parameters, lets the user edit them and
 * writes them back through PropertyUtil. Each show reloads every field from PropertyUtil via
 * setValues. Checkbox listeners enable or clear the dependent proxy and authentication fields and
 * toggle the expert-mode panel. The save button copies all fields into PropertyUtil's Properties
 * and persists them before hiding, and isParamsSaved tells the caller, after the modal show
 * returns, whether the last button pressed was save. PropertyUtil must already be initialised
 * before the dialog is shown.
 */
package kz.obmerex.signservice.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import kz.obmerex.signservice.fabric.GuiFormFabric;
import kz.obmerex.signservice.gui.formAndControllers.BottomButtonPanel;
import kz.obmerex.signservice.gui.utilities.GuiUtilities;
import kz.obmerex.signservice.util.PropertyUtil;

public class Parameters extends JDialog {
    
    
    /**
     * Supplies every label and the title; a missing key throws from getString while the dialog is
     * being built.
     */
    private ResourceBundle bundle;
    
    private JTextField portTextField;
    private JTextField certCountTextField;
    private JCheckBox useProxy;
    private JTextField httpTextField;
    private JTextField portProxyTextField;
    private JCheckBox useAuth;
    private JTextField userLoginTextField;
    private JPasswordField userPasswordField;
    private JCheckBox useNtlm;
    private JCheckBox expertMode;
    private JPanel expertModePanel;
    private JTextArea originTextArea;
    private JTextField fileSizeTextField;
    private JComboBox<String> lang;

    /**
     * Flag values written for use_proxy, use_auth and use_ntlm.
     */
    private static final String YES = "Y";
    private static final String NO = "N";

    /**
     * True only after the save button ran saveParameters; the cancel button sets it false, and
     * closing the window leaves whatever the last button set.
     */
    private Boolean isSaved = false;

    public Parameters(ResourceBundle bundle) {
        this.bundle = bundle;
        init();
    }

    private void init() {
        setAlwaysOnTop(true);
        setModal(true);
        setTitle(bundle.getString("Dialog.parameters.title"));
        setResizable(false);
        // Hiding keeps the built components, so the same instance can be shown again and reloaded.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        initComponents();
    }

    /**
     * Reloading on every show discards edits from a session that ended without saving; because the
     * dialog is modal, super.setVisible(true) blocks until a button hides it.
     */
    public void setVisible(boolean b) {
        if (b)
            setValues();
        super.setVisible(b);
    }


    private void setValues() {
        portTextField.setText(String.valueOf(PropertyUtil.getPort()));
        certCountTextField.setText(String.valueOf(PropertyUtil.getCertCount()));
        // Each checkbox is set and then its setUse method is called directly: an ItemListener
        // fires only when the selection changes, so when the stored flag equals the current state
        // the dependent fields would otherwise not be refreshed.
        Boolean cUseProxy = PropertyUtil.useProxy();
        useProxy.setSelected(cUseProxy);
        setUseProxy(cUseProxy);
        Boolean cUseAuth = PropertyUtil.useAuth();
        useAuth.setSelected(cUseAuth);
        setUseAuth(cUseAuth);
        // Expert mode always starts collapsed, and setExpertModePanelVisible repacks so the dialog
        // shrinks to the main panel.
        expertMode.setSelected(false);
        setExpertModePanelVisible(false);
        originTextArea.setText(PropertyUtil.getAllowAddresses());
        fileSizeTextField.setText(PropertyUtil.get("max_file_size"));
        // If the stored language is not kz, ru or en, the non-editable combo keeps its previous
        // selection.
        lang.setSelectedItem(PropertyUtil.get("lang"));
    }

    private void setExpertModePanelVisible(Boolean visible) {
        expertModePanel.setVisible(visible);
        pack();
    }

    /**
     * Enabling reloads login, password and NTLM flag from stored settings; disabling blanks the
     * fields and unticks NTLM without touching the stored values, so turning it back on restores
     * them.
     */
    private void setUseAuth(Boolean useAuth) {
        userLoginTextField.setEditable(useAuth);
        userPasswordField.setEditable(useAuth);
        useNtlm.setEnabled(useAuth);
        if (useAuth) {
            userLoginTextField.setText(PropertyUtil.getAuthLogin());
            userPasswordField.setText(PropertyUtil.getAuthPassword());
            useNtlm.setSelected(PropertyUtil.useNTLM());
        } else {
            userLoginTextField.setText(null);
            userPasswordField.setText(null);
            useNtlm.setSelected(useAuth);
        }
    }

    /**
     * Same pattern as setUseAuth for proxy host and port: editable and filled from storage when
     * on, read-only and empty when off.
     */
    private void setUseProxy(Boolean useProxy) {
        httpTextField.setEditable(useProxy);
        portProxyTextField.setEditable(useProxy);
        if (useProxy) {
            httpTextField.setText(PropertyUtil.getProxyHost());
            portProxyTextField.setText(PropertyUtil.getProxyPort());
        } else {
            httpTextField.setText(null);
            portProxyTextField.setText(null);
        }
    }


    private void itemUseProxyChanged() {
        setUseProxy(useProxy.isSelected());
    }

    private void itemUseAuthChanged() {
        setUseAuth(useAuth.isSelected());
    }

    private void itemExpertModeChanged() {
        setExpertModePanelVisible(expertMode.isSelected());
    }

    public Boolean isParamsSaved() {
        return isSaved;
    }


    /**
     * Writes into the shared Properties object from PropertyUtil and then asks PropertyUtil to
     * persist it, so the order of the setProperty calls does not matter but saveProperty must come
     * last.
     */
    private void saveParameters() {
        Properties properties = PropertyUtil.getProperties();
        String port = portTextField.getText();
        // Port, origin list and file size are stored as typed, without parsing.
        properties.setProperty("port", port);
        String sUseProxy = NO;
        if (useProxy.isSelected()) {
            sUseProxy = YES;
        }
        properties.setProperty("use_proxy", sUseProxy);
        // Host, port, login and password are written only when non-empty; since disabling a
        // section blanks its fields, unticking it keeps the previously stored values while its
        // flag becomes N.
        String sHttpHost = httpTextField.getText();
        if (sHttpHost != null && !sHttpHost.isEmpty()) {
            properties.setProperty("proxy_host", sHttpHost);
        }
        String sHttpPort = portProxyTextField.getText();
        if (sHttpPort != null && !sHttpPort.isEmpty()) {
            properties.setProperty("proxy_port", sHttpPort);
        }
        String sUseAuth = NO;
        if (useAuth.isSelected()) {
            sUseAuth = YES;
        }
        properties.setProperty("use_auth", sUseAuth);
        String sUserLogin = userLoginTextField.getText();
        if (sUserLogin != null && !sUserLogin.isEmpty()) {
            properties.setProperty("auth_login", sUserLogin);
        }
        // The field's char array is turned into a String so it can be stored in Properties; an
        // empty field gives an empty string and is skipped.
        String sUserPassword = new String(userPasswordField.getPassword());
        if (sUserPassword != null && !sUserPassword.isEmpty()) {
            properties.setProperty("auth_pass", sUserPassword);
        }
        String sUseNTLM = NO;
        if (useNtlm.isSelected()) {
            sUseNTLM = YES;
        }
        properties.setProperty("use_ntlm", sUseNTLM);
        String allowAdresses = originTextArea.getText();
        properties.setProperty("allow_adresses", allowAdresses);
        String fileSize = fileSizeTextField.getText();
        properties.setProperty("max_file_size", fileSize);
        // cert_count falls back to 5 when the text is not an integer and is capped at 7: "3" stays
        // 3, "12" becomes 7, and "abc", "" or " 3" becomes 5.
        int certCount = 5;
        try {
            certCount = Integer.valueOf(certCountTextField.getText());
        } catch (NumberFormatException e) {
            certCount = 5;
        }
        if (certCount > 7) {
            certCount = 7;
        }
        properties.setProperty("cert_count", String.valueOf(certCount));
        // Stores one of kz, ru or en, the only items the combo offers.
        properties.setProperty("lang", (String) lang.getSelectedItem());
        PropertyUtil.saveProperty();
    }

    /**
     * Builds every field before any setVisible(true), since setValues relies on them being
     * non-null.
     */
    private void initComponents() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createMainPanel(), BorderLayout.NORTH);
        contentPane.add(createButtonPanel(), BorderLayout.SOUTH);
        pack();
    }

    private JPanel createButtonPanel() {
        // The first button saves and hides; the second hides without saving. Both leave the dialog
        // reusable.
        BottomButtonPanel buttonPanel = GuiUtilities.createSaveBottomButtonPanel();
        buttonPanel.addFirstButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveParameters();
                isSaved = true;
                setVisible(false);
            }
        });
        buttonPanel.addSecondButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                isSaved = false;
                setVisible(false);
            }
        });
        return buttonPanel;
    }

    /**
     * Also assigns expertModePanel, originTextArea and fileSizeTextField, which setValues and
     * saveParameters read, so it must run during construction. The grid has four columns: the
     * label and the seven-row text area span all four, and row 2 puts the size label over columns
     * 0 and 1, the field in column 2 and the unit label in column 3.
     */
    private JPanel createExpertModePanel() {
        expertModePanel = new JPanel();
        expertModePanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.PAGE_START;
        c.insets = new Insets(5, 5, 5, 5);
        JLabel originLabel = new JLabel(bundle.getString("Dialog.originLabel"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 4;
        expertModePanel.add(originLabel, c);
        originTextArea = new JTextArea(7, 40);
        originTextArea.setLineWrap(true);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 4;
        expertModePanel.add(originTextArea, c);
        JLabel fileSizeLabel = new JLabel(bundle.getString("Dialog.maxFileSize"));
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        expertModePanel.add(fileSizeLabel, c);
        fileSizeTextField = new JTextField(4);
        c.gridx = 2;
        c.gridy = 2;
        c.gridwidth = 1;
        expertModePanel.add(fileSizeTextField, c);
        // gridwidth is still 1 from the field above, because the constraints object is reused.
        JLabel mbLabel = new JLabel("Mb");
        c.gridx = 3;
        c.gridy = 2;
        expertModePanel.add(mbLabel, c);

        return expertModePanel;
    }


    /**
     * A single GridBagConstraints is reused for every cell, so insets and gridwidth carry over to
     * later components until reassigned; each add therefore sets gridx, gridy and gridwidth
     * explicitly where they differ.
     */
    private JPanel createMainPanel() {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;

        JLabel portLabel = new JLabel(bundle.getString("Dailog.portLabel"));
        portLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        portLabel.setVerticalAlignment(SwingConstants.CENTER);
        c.anchor = GridBagConstraints.PAGE_START;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = 0;
        c.gridy = 0;
        mainPanel.add(portLabel, c);
        portTextField = new JTextField(8);
        portTextField.setHorizontalAlignment(SwingConstants.LEFT);
        c.gridx = 1;
        c.gridy = 0;
        mainPanel.add(portTextField, c);

        // The certificate-count label spans columns 0 and 1 so its field sits in column 2, right
        // of the port field's column.
        JLabel certCountLabel = new JLabel(bundle.getString("Dialog.certCount"));
        certCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.insets = new Insets(0, 5, 0, 5);
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 1;
        mainPanel.add(certCountLabel, c);
        certCountTextField = new JTextField(4);
        certCountTextField.setHorizontalAlignment(SwingConstants.LEFT);
        c.gridwidth = 1;
        c.gridx = 2;
        c.gridy = 1;
        mainPanel.add(certCountTextField, c);

        useProxy = new JCheckBox();
        useProxy.setText(bundle.getString("Dialog.useProxy"));
        // Toggling the box enables and fills, or clears, the host and port fields below it.
        useProxy.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                itemUseProxyChanged();
            }
        });
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 3;
        mainPanel.add(useProxy, c);
        JLabel httpProxyLabel = new JLabel(bundle.getString("Dialog.httpLabel"));
        httpProxyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        mainPanel.add(httpProxyLabel, c);
        httpTextField = new JTextField(20);
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 2;
        mainPanel.add(httpTextField, c);
        JLabel portProxyLabel = new JLabel(bundle.getString("Dialog.httpPortLabel"));
        portProxyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        mainPanel.add(portProxyLabel, c);
        portProxyTextField = new JTextField(8);
        c.gridx = 1;
        c.gridy = 4;
        mainPanel.add(portProxyTextField, c);
        useAuth = new JCheckBox(bundle.getString("Dialog.Auth"));
        useAuth.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                itemUseAuthChanged();
            }
        });
        c.insets = new Insets(5, 5, 0, 5);
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 3;
        mainPanel.add(useAuth, c);
        JLabel userLoginLabel = new JLabel(bundle.getString("Dialog.userLogin"));
        userLoginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.insets = new Insets(0, 5, 0, 5);
        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 1;
        mainPanel.add(userLoginLabel, c);
        userLoginTextField = new JTextField(20);
        c.gridx = 1;
        c.gridy = 6;
        c.gridwidth = 2;
        mainPanel.add(userLoginTextField, c);
        JLabel userPasswordLabel = new JLabel(bundle.getString("Dialog.userPassword"));
        userPasswordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy = 7;
        c.gridwidth = 1;
        mainPanel.add(userPasswordLabel, c);
        userPasswordField = new JPasswordField(20);
        c.gridx = 1;
        c.gridy = 7;
        c.gridwidth = 2;
        mainPanel.add(userPasswordField, c);
        // Enabled only while useAuth is ticked; see setUseAuth.
        useNtlm = new JCheckBox(bundle.getString("Dialog.useNTLM"));
        c.gridx = 0;
        c.gridy = 8;
        c.gridwidth = 3;
        mainPanel.add(useNtlm, c);

        expertMode = new JCheckBox(bundle.getString("Dialog.useExpertMode"));
        expertMode.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                itemExpertModeChanged();
            }
        });
        c.insets = new Insets(5, 5, 0, 5);
        c.gridx = 0;
        c.gridy = 9;
        c.gridwidth = 4;
        mainPanel.add(expertMode, c);
        // Zero insets let the expert panel's own 5-pixel insets set its spacing; GridBagLayout
        // skips the panel while it is hidden, so its row collapses.
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 10;
        c.gridwidth = 4;
        mainPanel.add(createExpertModePanel(), c);

        JLabel langLabel = new JLabel(bundle.getString("Dialog.param.lang"));
        langLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        langLabel.setVerticalAlignment(SwingConstants.CENTER);
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 11;
        c.gridwidth = 1;
        mainPanel.add(langLabel, c);
        lang = new JComboBox<String>();
        lang.addItem("kz");
        lang.addItem("ru");
        lang.addItem("en");
        c.gridx = 1;
        c.gridy = 11;
        c.gridwidth = 1;
        mainPanel.add(lang, c);

        return mainPanel;
    }

    /**
     * Standalone entry for viewing the dialog with the bundle from GuiFormFabric; PropertyUtil is
     * initialised first so setValues has data.
     */
    public static void main(String args[]) {
        PropertyUtil.init();
        Parameters parameters = new Parameters(GuiFormFabric.getBundle());
        parameters.setVisible(true);
    }
}
