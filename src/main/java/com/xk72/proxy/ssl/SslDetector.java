package com.xk72.proxy.ssl;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class provides a way to check if SSL proxying is available. SSL proxying can be enabled
 * by the availability of the JSSE.
 */
public final class SslDetector {

    /**
     * 0 means not yet checked, 1 means the JSSE classes are absent and 2 means they are present.
     * The result is kept after the first call.
     */
    private static int sslSupportState = 0;
    private static final int HANDSHAKE_RECORD_TYPE = 22;
    private static final int NULL_MARKER = 0;

    /**
     * Returns <code>true</code> if the JSSE is available, and SSL proxying is possible,
     * <code>false</code> otherwise.
     * @return true if the JSSE is available, and SSL proxying is possible, false otherwise.
     */
    public static boolean isAvailable() {
        if (sslSupportState == 0) {
            try {
                // The class only serves as a probe. Whether it can be loaded is the signal, and
                // the class itself is never used.
                Class.forName("javax.net.ssl.KeyManagerFactory");
                sslSupportState = 2;
            } catch (ClassNotFoundException e) {
                sslSupportState = 1;
            }
        }
        if (sslSupportState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Sets the given timeout on the socket and then restores the original timeout.
     *
     * @param socket
     * @param timeout
     * @return always true.
     * @throws SocketException
     */
    private static boolean probeSoTimeout(Socket socket, int timeout) throws SocketException {
        // Only exercises the setter. The socket always ends up with the timeout it had on entry.
        int originalTimeout = socket.getSoTimeout();
        socket.setSoTimeout(timeout);
        socket.setSoTimeout(originalTimeout);
        return true;
    }

    /**
     * Returns <code>true</code> if it looks as if the given {@link PushbackInputStream} contains an SSL
     * handshake record at the start of its input. This method reads up to ten bytes from the stream,
     * and pushes them back when more than five were read.
     * @param pushbackInputStream The stream to be inspected
     * @return true if the stream appears to contain an SSL handshake, false otherwise.
     * @throws IOException if an IO error occurs
     */
    @SuppressWarnings("unused")
    private static boolean isTlsClientHello(PushbackInputStream pushbackInputStream) throws IOException {
        final byte[] b = new byte[10];
        int i = 0;
        // At end of stream read returns -1, which fails this test, so an empty stream gives false.
        if ((i = pushbackInputStream.read(b)) > 5) {
            // Unread the bytes
            pushbackInputStream.unread(b, 0, i);
            // Byte 0 of a TLS record is its content type, and 22 marks a handshake record.
            if (b[0] == HANDSHAKE_RECORD_TYPE && b[5] == NULL_MARKER) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

}
