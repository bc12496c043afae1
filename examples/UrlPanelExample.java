import com.xk72.charles.gui.lib.UrlPanel;
import com.xk72.net.Location;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows one titled UrlPanel. Typing a full URL into Host and leaving the field splits it into the
 * other fields. Closing the window prints the panel's location and exits.
 * Run: java -cp "target/classes:target/lib/*" examples/UrlPanelExample.java
 */
public class UrlPanelExample {

    public static void main(String[] args) {
        // Swing components are built and shown on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final UrlPanel urlPanel = new UrlPanel("Location");
                urlPanel.setLocation(new Location("http", "example.test", "8080", "/index.html", "q=1"));
                JFrame frame = new JFrame("UrlPanel example");
                // The window listener prints and then exits itself, so the frame must not close on
                // its own.
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.out.println(urlPanel.getLocation());
                        System.exit(0);
                    }
                });
                frame.getContentPane().add(urlPanel.getPanel());
                // Packing first gives the frame its size, which centring it on the screen needs.
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
