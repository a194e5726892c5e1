package kz.obmerex.signservice.gui.formAndControllers;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 *  default panel, contains 2 buttons 
 */
public class BottomButtonPanel extends JPanel {
    private JButton firstButton;
    private JButton secondButton;

    /**
     *
     * @param button1Text first button text
     * @param button2Text second button text
     */
    public BottomButtonPanel(String button1Text, String button2Text) {
        // Leading horizontal glue pushes both buttons to the right edge, with a fixed 10-pixel gap
        // between them.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(new EmptyBorder(10, 10, 10, 10));
        setOpaque(false);
        add(Box.createHorizontalGlue());
        firstButton = new TButton(button1Text);
        secondButton = new TButton(button2Text);
        add(firstButton);
        add(Box.createRigidArea(new Dimension(10, 0)));
        add(secondButton);
    }

    /**
     * adds Action Listener to first button
     * @param listener custom action listener
     */
    public void addFirstButtonActionListener(ActionListener listener) {
        // Listeners are added, not replaced, so calling this twice makes both run on each click.
        firstButton.addActionListener(listener);
    }

    /**
     * adds Action Listener to second button
     * @param listener custom action listener
     */
    public void addSecondButtonActionListener(ActionListener listener) {
        secondButton.addActionListener(listener);
    }
}
