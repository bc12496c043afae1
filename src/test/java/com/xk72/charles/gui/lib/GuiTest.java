package com.xk72.charles.gui.lib;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.*;
import com.xk72.net.Location;
import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.swing.*;
import org.junit.*;

public class GuiTest {
    static File dir;
    static String latest;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("gui").toFile();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] b = latest == null ? null : latest.getBytes();
                x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                if (b != null) x.getResponseBody().write(b);
                x.close();
            }
        });
        s.start();
        File f = new File(dir, "charles.config");
        Files.write(f.toPath(), ("updates.url=http://127.0.0.1:" + s.getAddress().getPort() + "/v\n").getBytes());
        System.setProperty("charles.config", f.getPath());
        new CharlesContext(true).init();
    }

    // Runs an action on the EDT, answering OK to every dialog it opens (a file chooser saves ca.crt).
    static void run(final Action a) throws Exception {
        final boolean[] done = {false};
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                a.actionPerformed(new ActionEvent(this, 0, ""));
                done[0] = true;
            }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) {
                        if (!(w instanceof JDialog) || !w.isShowing()) continue;
                        JFileChooser c = find(w, JFileChooser.class);
                        JOptionPane p = find(w, JOptionPane.class);
                        if (c != null) {
                            c.setSelectedFile(new File(dir, "ca.crt"));
                            c.approveSelection();
                        } else if (p != null) {
                            p.setInputValue("x");
                            p.setValue(0);
                        } else w.dispose();
                    }
                }
            });
        }
        assertTrue(a.getValue(Action.NAME) + " blocked", done[0]);
    }

    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
            T t = find(k, type);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void windowAndHelpMenu() throws Exception {
        final CharlesFrame f = new CharlesFrame();
        f.setVisible(true);
        f.addSessionLine("GET http://a.test/ 200");
        latest = "0.1";
        JMenu help = f.getJMenuBar().getMenu(0);
        assertEquals("Register Charles...", help.getItem(0).getText());
        for (int i = 0; i < help.getItemCount(); i++)
            if (help.getItem(i) != null) run(help.getItem(i).getAction());
        assertTrue(new String(Files.readAllBytes(new File(dir, "ca.crt").toPath())).startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertEquals("GET http://a.test/ 200", find(f, JList.class).getModel().getElementAt(0));
        f.dispose();
    }

    static String check(String version, boolean menu) {
        latest = version;
        PrintStream o = System.out, e = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        System.setErr(System.out);
        try {
            UpdateChecker.checkForUpdates(menu);
        } finally {
            System.setOut(o);
            System.setErr(e);
        }
        return b.toString();
    }

    @Test
    public void updateCheck() {
        String v = UpdateChecker.VERSION;
        assertTrue(check(v + ".1", false).contains(v + ".1 is available"));
        assertTrue(check("99", true).contains("99 is available"));
        assertTrue(check(v, true).contains("up to date"));
        assertEquals("", check(v, false));
        assertEquals("", check(null, false));
        assertTrue(check(null, true).contains("Could not check"));
    }

    @Test
    public void urlPanel() throws Exception {
        final UrlPanel u = new UrlPanel("URL");
        u.setLocation(new Location("https", "a.test", "8443", "/p", "q=1"));
        Location l = u.getLocation();
        assertEquals("https a.test 8443 /p q=1", l.getProtocol() + " " + l.getHost() + " " + l.getPort() + " " + l.getPath() + " " + l.getQuery());
        u.setLocation(null);
        assertNull(u.getLocation().getHost());
        u.hostField.setText("http://b.test:81/x?y=2");
        for (FocusListener f : u.hostField.getFocusListeners())
            if (f instanceof UrlFocusListener) f.focusLost(null);
        l = u.getLocation();
        assertEquals("http b.test 81 /x y=2", l.getProtocol() + " " + l.getHost() + " " + l.getPort() + " " + l.getPath() + " " + l.getQuery());
    }
}
