package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RegistrationConfiguration;
import com.xk72.charles.gui.menus.HelpMenu;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window: the session's lines in a list, and a menu bar holding the Help menu. Closing
 * it ends the program.
 */
public class CharlesFrame extends JFrame {

    /**
     * Changed only on the event thread; addSessionLine hands lines from other threads over to it.
     */
    private final DefaultListModel<String> sessionLines = new DefaultListModel<String>();

    /** Shows the program's name and version. */
    public final Action aboutCharlesAction = new AbstractAction("About Charles") {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Shows the same VERSION the update check compares against.
            JOptionPane.showMessageDialog(CharlesFrame.this,
                    "Charles " + UpdateChecker.VERSION + "\nWeb debugging proxy",
                    "About Charles", JOptionPane.INFORMATION_MESSAGE);
        }
    };

    public CharlesFrame() {
        super("Charles");
        // Exiting runs the shutdown hook, so the configuration is saved.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        getContentPane().add(new JScrollPane(new JList<String>(sessionLines)));
        buildMenuBar();
        setSize(800, 500);
        setLocationRelativeTo(null);
    }

    /** The Help menu reflects the registration when built, so it is rebuilt when that changes. */
    private void buildMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(new HelpMenu("Help", this));
        setJMenuBar(menuBar);
        // Revalidating lays out the replaced menu bar at once.
        getRootPane().revalidate();
    }

    /** Appends a line to the session list; callable from any thread. */
    public void addSessionLine(final String line) {
        if (SwingUtilities.isEventDispatchThread()) {
            sessionLines.addElement(line);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    sessionLines.addElement(line);
                }
            });
        }
    }

    /** Asks for a name and key; the stand-in Licence refuses every key, so nothing is stored. */
    public void registerCharles() {
        JTextField name = new JTextField(20);
        JTextField key = new JTextField(20);
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel("Registered name:"));
        panel.add(name);
        panel.add(new JLabel("Licence key:"));
        panel.add(key);
        if (JOptionPane.showConfirmDialog(this, panel, "Register Charles",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        // Both fields are trimmed. The name and key are stored, and the menu rebuilt, only when
        // Licence.register accepts them.
        if (Licence.register(name.getText().trim(), key.getText().trim())) {
            RegistrationConfiguration config = CharlesContext.getInstance().getConfiguration().getRegistrationConfiguration();
            config.setName(name.getText().trim());
            config.setKey(key.getText().trim());
            buildMenuBar();
        } else {
            CharlesContext.getInstance().error("The registration key is not valid.");
        }
    }

    /** Forgets the registration and removes it from the configuration. */
    public void unregisterCharles() {
        Licence.unregister();
        RegistrationConfiguration config = CharlesContext.getInstance().getConfiguration().getRegistrationConfiguration();
        // Null removes each key, and each removal rewrites the configuration file.
        config.setName(null);
        config.setKey(null);
        buildMenuBar();
    }
}
