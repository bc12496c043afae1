package com.xk72.proxy.socks.server;

import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.ssl.ProxyServerSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Negotiates SOCKS 4, 4a or 5 CONNECT with a client, then serves the connection as HTTP to the
 * requested host and port.
 */
final class SOCKSProxyHandler implements ProxyHandler {
  private static final int SOCKS5_SUCCEEDED = 0;
  private static final int SOCKS5_NOT_ALLOWED = 2;
  private static final int SOCKS5_COMMAND_NOT_SUPPORTED = 7;
  private static final int SOCKS5_ADDRESS_NOT_SUPPORTED = 8;
  private static final int SOCKS5_NO_AUTH = 0;
  private static final int SOCKS5_USERNAME_PASSWORD = 2;
  private static final int SOCKS5_NO_ACCEPTABLE_METHODS = 0xFF;
  private static final int SOCKS4_GRANTED = 90;
  private static final int SOCKS4_REJECTED = 91;

  private SOCKSProxyServer server;

  SOCKSProxyHandler(SOCKSProxyServer server, ProxyServerSettings settings) {
    this.server = server;
  }

  @Override
  public void handle(Socket socket) throws IOException {
    // Unbuffered, so nothing past the negotiation is read here
    DataInputStream in = new DataInputStream(socket.getInputStream());
    OutputStream out = socket.getOutputStream();
    int version = in.readUnsignedByte();
    String host;
    int port;
    if (version == SOCKSProxyServer.socks5Version) {
      int methodCount = in.readUnsignedByte();
      boolean noAuth = false;
      boolean usernamePassword = false;
      for (int i = 0; i < methodCount; i++) {
        int method = in.readUnsignedByte();
        noAuth |= method == SOCKS5_NO_AUTH;
        usernamePassword |= method == SOCKS5_USERNAME_PASSWORD;
      }
      if (server.requireAuth ? !usernamePassword : !noAuth) {
        out.write(new byte[] { (byte) SOCKSProxyServer.socks5Version, (byte) SOCKS5_NO_ACCEPTABLE_METHODS });
        return;
      }
      out.write(new byte[] { (byte) SOCKSProxyServer.socks5Version, (byte) (server.requireAuth ? SOCKS5_USERNAME_PASSWORD : SOCKS5_NO_AUTH) });
      if (server.requireAuth) {
        // RFC 1929: no users are kept, so any username and password is accepted
        in.readUnsignedByte();
        in.readFully(new byte[in.readUnsignedByte()]);
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[] { 1, 0 });
      }
      in.readUnsignedByte();
      int command = in.readUnsignedByte();
      in.readUnsignedByte();
      int addressType = in.readUnsignedByte();
      if (addressType == SOCKSProxyServer.ipv4AddressType) {
        byte[] address = new byte[4];
        in.readFully(address);
        host = InetAddress.getByAddress(address).getHostAddress();
      } else if (addressType == SOCKSProxyServer.domainAddressType) {
        byte[] name = new byte[in.readUnsignedByte()];
        in.readFully(name);
        host = new String(name, "ISO-8859-1");
      } else if (addressType == SOCKSProxyServer.ipv6AddressType) {
        byte[] address = new byte[16];
        in.readFully(address);
        host = InetAddress.getByAddress(address).getHostAddress();
      } else {
        replySocks5(out, SOCKS5_ADDRESS_NOT_SUPPORTED);
        return;
      }
      port = in.readUnsignedShort();
      if (addressType == SOCKSProxyServer.ipv6AddressType && !server.allowIpv6) {
        replySocks5(out, SOCKS5_ADDRESS_NOT_SUPPORTED);
        return;
      }
      if (command != SOCKSProxyServer.connectCommand) {
        replySocks5(out, SOCKS5_COMMAND_NOT_SUPPORTED);
        return;
      }
      if (!isAllowedPort(port)) {
        replySocks5(out, SOCKS5_NOT_ALLOWED);
        return;
      }
      replySocks5(out, SOCKS5_SUCCEEDED);
    } else if (version == SOCKSProxyServer.socks4Version) {
      int command = in.readUnsignedByte();
      port = in.readUnsignedShort();
      byte[] address = new byte[4];
      in.readFully(address);
      readNullTerminated(in);
      // SOCKS 4a: an address of 0.0.0.x (x not 0) means a host name follows the user id
      if (address[0] == 0 && address[1] == 0 && address[2] == 0 && address[3] != 0) {
        host = readNullTerminated(in);
      } else {
        host = InetAddress.getByAddress(address).getHostAddress();
      }
      boolean granted = command == SOCKSProxyServer.connectCommand && !server.requireAuth && isAllowedPort(port);
      out.write(new byte[] { 0, (byte) (granted ? SOCKS4_GRANTED : SOCKS4_REJECTED), (byte) (port >> 8), (byte) port, address[0], address[1], address[2], address[3] });
      if (!granted) {
        return;
      }
    } else {
      return;
    }
    out.flush();
    new SocksHttpConnectHandler(this, server, host, port).handle(socket);
  }

  private boolean isAllowedPort(int port) {
    if (server.allowedPorts == null) {
      return true;
    }
    for (int i = 0; i < server.allowedPorts.length; i++) {
      if (server.allowedPorts[i] == port) {
        return true;
      }
    }
    return false;
  }

  private static void replySocks5(OutputStream out, int reply) throws IOException {
    out.write(new byte[] { (byte) SOCKSProxyServer.socks5Version, (byte) reply, 0, (byte) SOCKSProxyServer.ipv4AddressType, 0, 0, 0, 0, 0, 0 });
  }

  private static String readNullTerminated(DataInputStream in) throws IOException {
    StringBuilder s = new StringBuilder();
    int b;
    while ((b = in.readUnsignedByte()) != 0) {
      s.append((char) b);
    }
    return s.toString();
  }
}
