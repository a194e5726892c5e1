/*
 * Button that paints only its plain BUTTON_COLOR background instead of the look-and-feel's filled
 * content area.
 */
package kz.obmerex.signservice.gui.formAndControllers;

import javax.swing.JButton;

import kz.obmerex.signservice.gui.utilities.GuiUtilities;

public class TButton extends JButton {
    public TButton() {
        initComponent();
    }

    public TButton(final String text) {
        super(text);
        initComponent();
    }

    private void initComponent() {
        this.setContentAreaFilled(false);
        this.setOpaque(true);
        setBackground(GuiUtilities.BUTTON_COLOR);
    }
}
