/*
 * Records TLS handshake timing and the peer's certificates on an SslRemoteConnection, and lets
 * other threads block until that handshake finishes. The timer starts at construction, so the
 * listener must be made just before the handshake begins. handshakeCompleted sets a flag under
 * this object's monitor and wakes every thread waiting in awaitHandshake.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.util.logging.Level;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

final class HandshakeListener implements HandshakeCompletedListener {

    private final ProxyEvent event;
    private final long t;
    private SslRemoteConnection connection;
    private boolean handshakeDone;

    public HandshakeListener(SslRemoteConnection connection, ProxyEvent event) {
        this.connection = connection;
        this.event = event;
        this.t = System.currentTimeMillis();
    }

    public final void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
        // Elapsed time since construction becomes the event's SSL duration.
        this.event.setSslDuration(System.currentTimeMillis() - this.t);
        try {
            this.connection.peerCertificates = handshakeCompletedEvent.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            // If the peer is unverified, the certificates are left unassigned, but the handshake
            // still counts as done below.
            SslRemoteConnection.LOG.log(Level.WARNING, "Error getting peer certificates: " + e, e);
        }
        synchronized (this) {
            this.handshakeDone = true;
            this.notifyAll();
        }
    }

    public final boolean awaitHandshake() {
        synchronized (this) {
            // The loop re-checks the flag after each wakeup, and interrupts are swallowed, so this
            // returns only after handshakeCompleted has run.
            while (!this.handshakeDone) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return true;
    }
}
