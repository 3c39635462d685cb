package com.obrazo.sdk.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps another factory and limits every SSL socket it creates to TLSv1.2. Cipher suite queries
 * pass straight to the delegate.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

  public static final String[] tlsProtocols = { "TLSv1.2" };

  public final SSLSocketFactory delegate;

  public Tls12SocketFactory(SSLSocketFactory base) {
    this.delegate = base;
  }

  /**
   * Non-SSL sockets are returned untouched. If the platform does not support TLSv1.2,
   * setEnabledProtocols throws IllegalArgumentException.
   */
  public final Socket enableTls12(Socket socket) {
    if (socket instanceof SSLSocket) {
      ((SSLSocket) socket).setEnabledProtocols(tlsProtocols);
    }
    return socket;
  }

  @Override
  public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

  @Override
  public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

  @Override
  public Socket createSocket(String host, int port) throws IOException { return enableTls12(delegate.createSocket(host, port)); }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException { return enableTls12(delegate.createSocket(host, port, localAddress, localPort)); }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException { return enableTls12(delegate.createSocket(host, port)); }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return enableTls12(delegate.createSocket(address, port, localAddress, localPort)); }

  /**
   * Layered sockets, such as those over a proxy tunnel, also get the TLSv1.2 restriction.
   */
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException { return enableTls12(delegate.createSocket(socket, host, port, autoClose)); }
}
