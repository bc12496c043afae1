/*
 * Builds a Swing form with labelled fields for the parts of a URL, laid out by MigLayout in a
 * label column and a growing field column. The protocol combo box and the path and query fields
 * are optional and stay null when not requested. setLocation and getLocation convert between these
 * fields and a Location. The package-private fields are shared with the focus listener on the host
 * field, which splits a pasted full URL into the other fields.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class UrlPanel {

    private final JPanel panel;

    /**
     * Null when the panel was built without a protocol selector; every reader checks for that.
     */
    JComboBox protocolBox;
    final JTextField hostField;
    final JTextField portField;
    /**
     * This field and queryField are null when the panel was built without path and query.
     */
    JTextField pathField;
    JTextField queryField;

    public UrlPanel() {
        this(null);
    }

    public UrlPanel(String title) {
        this(title, true);
    }

    public UrlPanel(String title, boolean pathAndQuery) {
        this(title, pathAndQuery, true);
    }

    public UrlPanel(String title, boolean pathAndQuery, boolean protocol) {
        // Two components per row because of "wrap" with two columns. An untitled panel also drops
        // its insets ("ins 0"), so it sits flush inside an enclosing form.
        this.panel = new JPanel(new MigLayout("wrap,fill" + (title == null ? ",ins 0" : ""), "[label][fill,grow]"));
        // Runs before any field is created or added, so an override sees an empty panel.
        customizePanel(this.panel);

        if (protocol) {
            protocolBox = new JComboBox();
        }
        this.hostField = new JTextField(20);
        this.portField = new JTextField(6);
        if (pathAndQuery) {
            this.pathField = new JTextField(20);
            this.queryField = new JTextField(20);
        }

        if (protocol) {
            protocolBox.setEditable(true);
            // The leading null item lets the protocol be left unset, and the editable box accepts
            // protocols beyond the two listed.
            protocolBox.addItem(null);
            protocolBox.addItem("http");
            protocolBox.addItem("https");
            panel.add(new JLabel("Protocol:"), "label");
            panel.add(protocolBox, "grow 0");
        }
        panel.add(new JLabel("Host:"), "label");
        panel.add(hostField);
        panel.add(new JLabel("Port:"), "label");
        panel.add(portField, "grow 0");
        if (pathAndQuery) {
            panel.add(new JLabel("Path:"), "label");
            panel.add(pathField);
            panel.add(new JLabel("Query:"), "label");
            panel.add(queryField);
        }

        // Only a titled panel gets a border
        if (title != null) {
            panel.setBorder(FormUtils.createTitledBorder(title));
        }
        // Passes the same flags used above, so the listener writes only to fields that were built.
        hostField.addFocusListener(new UrlFocusListener(this, protocol, pathAndQuery));
    }

    protected void customizePanel(JPanel panel) {
    }

    public final JPanel getPanel() {
        return panel;
    }

    public final void setLocation(Location location) {
        // A null argument is replaced with a default Location, so the fields are still written
        // rather than skipped.
        if (location == null) {
            location = new Location();
        }

        if (protocolBox != null) {
            protocolBox.setSelectedItem(location.getProtocol());
        }
        hostField.setText(location.getHost());
        portField.setText(location.getPort());
        if (pathField != null) {
            pathField.setText(location.getPath());
        }
        if (queryField != null) {
            queryField.setText(location.getQuery());
        }
    }

    public final Location getLocation() {
        // Blank text and absent fields both map to null. For example, host "example.com" with an
        // empty port gives a Location with that host and a null port. The protocol is cast from
        // the combo's selected item, which may be text typed into the editable box.
        return new Location(
                protocolBox != null ? (String) protocolBox.getSelectedItem() : null,
                hostField.getText().length() > 0 ? hostField.getText() : null,
                portField.getText().length() > 0 ? portField.getText() : null,
                pathField != null && pathField.getText().length() > 0 ? pathField.getText() : null,
                queryField != null && queryField.getText().length() > 0 ? queryField.getText() : null);
    }

}
