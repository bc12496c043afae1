/*
 * When the host field loses focus, tries to parse its text as a complete URL. If it parses,
 * spreads the parts over the owner panel's protocol, host, port, path and query fields; otherwise
 * leaves the typed text as it is. The two flags mirror which optional fields the panel created, so
 * fields that were never built are not touched.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;
import java.net.URL;

final class UrlFocusListener implements FocusListener {

    private boolean protocolEnabled;
    private boolean pathEnabled;
    private UrlPanel owner;

    UrlFocusListener(UrlPanel owner, boolean protocolEnabled, boolean pathEnabled) {
        this.owner = owner;
        this.protocolEnabled = protocolEnabled;
        this.pathEnabled = pathEnabled;
    }

    @Override
    public final void focusLost(FocusEvent focusEvent) {
        String urlText = owner.hostField.getText();
        try {
            URL url = new URL(urlText);
            if (protocolEnabled) {
                owner.protocolBox.setSelectedItem(url.getProtocol());
            }
            owner.hostField.setText(url.getHost());
            owner.portField.setText(url.getPort() != -1 ? "" + url.getPort() : null);
            if (pathEnabled) {
                owner.pathField.setText(url.getPath());
                owner.queryField.setText(url.getQuery());
            }
        } catch (MalformedURLException e) {
            // Not a full URL; leave the host text as entered
        }
    }

    @Override
    public final void focusGained(FocusEvent focusEvent) {
    }

}
