/*
 * Builds the Help menu from anonymous Swing actions at construction time. Which items appear
 * depends on the licence state when the menu is built and on the platform. Registration items
 * delegate to the owning frame. Certificate installation is dispatched by operating system. On
 * macOS, an extra item runs an external script and reports its exit status through the context's
 * info and error dialogs.
 */
package com.xk72.charles.gui.menus;

import com.xk72.io.StreamDrainer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.Licence;
import com.xk72.charles.gui.UpdateChecker;
import com.xk72.charles.macosx.MacSupport;
import com.xk72.proxy.ssl.SSLContextFactory;
import com.xk72.util.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class HelpMenu extends JMenu {
    /**
     * One static instance shared by every HelpMenu, created when the class loads; it only opens
     * the purchase page in the browser.
     */
    public static Action purchaseLicenseAction = new AbstractAction("Purchase License...") {
        @Override
        public void actionPerformed(ActionEvent event) {
            BrowserLauncher.openURL("http://www.proxy-tool.example/purchase/");
        }
    };

    public HelpMenu(String title, final CharlesFrame frame) {
        super(title);
        // The licence state is read once here, so the registered and unregistered items stay fixed
        // for the life of this menu.
        if (Licence.isRegistered()) {
            // Selecting the registered name calls registerCharles, the same as the unregistered
            // menu's Register item.
            add(new AbstractAction("Registered to: " + Licence.getRegisteredName()) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    frame.registerCharles();
                }
            });
            add(new AbstractAction("Unregister Charles...") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    frame.unregisterCharles();
                }
            });
        } else {
            add(new AbstractAction("Register Charles...") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    frame.registerCharles();
                }
            });
            add(purchaseLicenseAction);
        }
        addSeparator();
        add(new AbstractAction("About Java...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                com.xk72.util.MacOSXFacade.showAboutJava(frame);
            }
        });
        add(new AbstractAction("Local IP Address...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Kept as the displayed text when the local host name cannot be resolved.
                String ipAddress = "Not connected to a TCP/IP network";
                try {
                    ipAddress = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException e) {
                    // Ignore
                }

                // Shows the address as the dialog's initial field value; whatever the user returns
                // is ignored.
                JOptionPane.showInputDialog(
                        frame,
                        "Your local IP address is:\n\n",
                        ipAddress);
            }
        });
        addSeparator();
        add(new AbstractAction("Install Charles CA SSL Certificate") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The MacSupport check comes first; otherwise the os.name prefix picks the
                // installer, and any other system gets an error that names the OS.
                if (MacSupport.isMacOSX()) {
                    MacSupport.installCertificate(HelpMenu.this);
                    return;
                }
                String osName = System.getProperty("os.name");
                if (osName.startsWith("Mac")) {
                    MacSupport.installCertificate(HelpMenu.this);
                    return;
                }
                if (osName.startsWith("Windows")) {
                    WindowsSupport.installCertificate(HelpMenu.this);
                    return;
                }
                if (osName.startsWith("Linux")) {
                    LinuxSupport.installCertificate(HelpMenu.this);
                    return;
                }
                CharlesContext.getInstance().error("This feature is only supported on Windows, macOS or Linux,\nbut Charles is running on " + osName + '.');
            }
        });
        if (MacSupport.isMacOSX()) {
            add(new AbstractAction("Install Charles CA SSL Certificate in iOS Simulators") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // The script is looked up under the home directory property; if it is missing
                    // or not executable, the path goes to stdout and the user sees an error.
                    File f = new File(System.getProperty("charles.home") + "/MacOS/install-charles-ca-cert-for-iphone-simulator.sh");
                    if (!f.exists() || !f.canExecute()) {
                        System.out.println("Script not found or not executable: " + f.getAbsolutePath());
                        CharlesContext.getInstance().error("Cannot find the required script.");
                        return;
                    }
                    try {
                        Process p = Runtime.getRuntime().exec(f.getAbsolutePath());
                        // Both output streams are drained, so the child cannot block on a full
                        // pipe buffer while waitFor is waiting.
                        StreamDrainer.drain(p.getInputStream());
                        StreamDrainer.drain(p.getErrorStream());
                        int r = p.waitFor();
                        p.destroy();
                        // Only exit status 0 counts as success; any other status reports that
                        // installation failed.
                        if (r == 0) {
                            CharlesContext.getInstance().info("The Charles CA SSL Certificate has been added to your iOS Simulators. You can now use Charles SSL Proxying from the Simulator.\n\nIf Simulator traffic doesn\u2019t appear in Charles, please try running Charles before you run the Simulator.");
                        } else {
                            CharlesContext.getInstance().error("The Charles CA SSL Certificate could not be installed.");
                        }
                    } catch (IOException e) {
                        CharlesContext.getInstance().error(e);
                        return;
                    } catch (InterruptedException e) {
                        CharlesContext.getInstance().error(e);
                    }
                }
            });
        }
        add(new AbstractAction("View Generated SSL Certificates Keystore Password...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Shows the keystore password as the dialog's initial field value; the returned
                // input is ignored.
                JOptionPane.showInputDialog(
                        frame,
                        "The password used on the keystore files Charles creates when it generates SSL certificates is:",
                        SSLContextFactory.getPassword());
            }
        });

        addSeparator();
        add(new AbstractAction("Check for Updates...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Calls the update checker directly, so unlike the startup path it is not limited
                // by the four-day interval.
                UpdateChecker.checkForUpdates(true);
            }
        });

        add(new AbstractAction("Visit Website...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                BrowserLauncher.openURL("http://www.proxy-tool.example/");
            }
        });
        // The About item reuses the action object owned by the frame.
        add(frame.aboutCharlesAction);
    }

}
