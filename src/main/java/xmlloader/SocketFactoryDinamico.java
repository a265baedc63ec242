/*
 * Builds TLS sockets for commons-httpclient that present an A1 certificate and private key held in
 * memory as the client identity, and that trust only the servers whose certificates are in a JKS
 * truststore file. Each createSocket call builds a new SSLContext from the three fields.
 * setFileCacerts must therefore be called before any socket is opened. With no path set, the
 * FileInputStream step throws, and the connection fails with an IOException.
 */
package xmlloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class SocketFactoryDinamico implements ProtocolSocketFactory {

	/**
	 * One password guards both the in-memory key entry and the cacerts file, so the truststore
	 * given to setFileCacerts must open with it.
	 */
	private static final char[] SENHA_CACERTS = "changeit".toCharArray();
	private X509Certificate certificado;
	private PrivateKey chavePrivada;
	private String arquivoCacerts;

	public SocketFactoryDinamico(X509Certificate certificado, PrivateKey chavePrivada) {
		this.certificado = certificado;
		this.chavePrivada = chavePrivada;
	}

	public void setFileCacerts(String arquivoCacerts) {this.arquivoCacerts = arquivoCacerts;}

	//contexto SSL que apresenta o certificado A1 e confia nos servidores do arquivo cacerts
	private SSLContext criaContextoSSL() throws IOException {
		try {
			KeyStore chaves = KeyStore.getInstance("JKS");
			// Loading with null gives an empty keystore; without this initialisation setKeyEntry
			// throws KeyStoreException.
			chaves.load(null, null);
			// The chain holds only the client certificate, so the server must be able to accept it
			// without intermediate certificates.
			chaves.setKeyEntry("a1", chavePrivada, SENHA_CACERTS, new Certificate[] {certificado});
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(chaves, SENHA_CACERTS);
			KeyStore confiaveis = KeyStore.getInstance("JKS");
			InputStream entrada = new FileInputStream(arquivoCacerts);
			try {
				confiaveis.load(entrada, SENHA_CACERTS);
			} finally {
				entrada.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(confiaveis);
			SSLContext contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return contexto;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public Socket createSocket(String host, int port) throws IOException {
		return criaContextoSSL().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return criaContextoSSL().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// A null params or a timeout of 0 means no connect timeout, and the plain overload is
		// used; with a timeout of 5000 the socket is created unconnected, bound locally, then
		// connect waits at most 5000 ms.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = criaContextoSSL().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}
}
