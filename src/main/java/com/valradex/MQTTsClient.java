package com.valradex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * MQTT client over TLS that trusts only the CA certificate it is given.
 */
public class MQTTsClient extends MQTTClient {

	private final Certificate ca;

	public MQTTsClient(Certificate ca) {
		this.ca = ca;
	}

	/**
	 * Open a TLS connection with the specified MQTT broker, whose certificate must be signed by ca
	 * @param hostNameInput host name or IP of the MQTT broker to connect
	 * @param port port number of the connection
	 * @throws IOException also when the handshake fails
	 */
	@Override
	public void openSocket(String hostNameInput, int port) throws IOException {
		closeSocket();
		hostName = hostNameInput;
		portNumber = port;
		SSLSocket socket;
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			trusted.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			socket = (SSLSocket) context.getSocketFactory().createSocket();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		commandSocket = socket;
		commandSocket.connect(new InetSocketAddress(hostName, portNumber), TIMEOUT_8S);
		socket.startHandshake();

		out = new DataOutputStream(commandSocket.getOutputStream());
		in = new DataInputStream(commandSocket.getInputStream());
		timestamp = 0;
	}
}
