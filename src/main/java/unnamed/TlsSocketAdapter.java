/*
 * Contract for TLS socket adapters: report support, match a socket, configure extensions for a
 * hostname and protocols, and read the selected protocol.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;

public interface TlsSocketAdapter {
    void configureTlsExtensions(SSLSocket sslSocket, String hostname, List<? extends Protocol> protocols);

    boolean isSupported();

    boolean matchesSocket(SSLSocket sslSocket);

    String getSelectedProtocol(SSLSocket sslSocket);
}
