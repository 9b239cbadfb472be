package com.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.sdk.standin.DeviceStandIn;
import com.sdk.standin.MqttSide;
import com.valradex.MQTTClient;
import com.valradex.MQTTConnectFlags;
import com.valradex.MQTTConnectParameters;
import com.valradex.MQTTPublishFlags;
import com.valradex.MQTTReceivedPacket;
import com.valradex.MQTTSubAckControlPacket;
import com.valradex.MQTTSubscribeTopic;
import org.apache.activemq.broker.BrokerService;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MQTT and TLS MQTT transports end to end: an in-process broker, the stand-in on it, the SDK's client. */
class MqttJobsTest {
    static BrokerService broker;
    static DeviceStandIn standIn;
    static int plainPort;
    static int tlsPort;
    /**
     * The broker's own certificate is pinned by the trusted TLS test. otherCertificate is a second
     * self-signed certificate that the broker never presents, so pinning it must fail the
     * handshake.
     */
    static Certificate brokerCertificate;
    static Certificate otherCertificate;

    @BeforeAll
    static void startBrokerAndStandIn() throws Exception {
        Logger.details = Logger.LOG_OFF;
        Path dir = Files.createTempDirectory("mqtt");
        // Both stores live in the same fresh temp directory, and only broker.p12 is handed to the
        // broker.
        brokerCertificate = selfSigned(dir.resolve("broker.p12"));
        otherCertificate = selfSigned(dir.resolve("other.p12"));
        plainPort = freePort();
        tlsPort = freePort();
        broker = MqttSide.startBroker("127.0.0.1", plainPort, tlsPort, dir.resolve("broker.p12").toFile(), "changeit");
        standIn = new DeviceStandIn();
        standIn.udpPort = -1;
        standIn.mqttBroker = "tcp://127.0.0.1:" + plainPort;
        standIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
        broker.stop();
    }

    /** A self-signed certificate for localhost made with the JDK's keytool. */
    static Certificate selfSigned(Path store) throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        // A non-zero exit would leave the store missing or incomplete, so the test fails here
        // instead of at load.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        // Returns only the public certificate under alias "broker", the alias given to
        // -genkeypair.
        return ks.getCertificate("broker");
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS pick an unused port. The socket is closed on return so that
        // the broker can bind the port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Device mqttDevice(ConnectionDetailsMqtt details, String bearer, int port) {
        // The client id derives from the bearer, so the plain and TLS devices connect with
        // different ids. An MQTT broker drops an existing connection when a second one arrives
        // with the same client id.
        return mqttDevice(details, bearer, port, standIn.deviceId, "sdk-" + bearer);
    }

    /**
     * Fills in every field the MQTT connection needs and attaches the details to a new Device with
     * the same device id. The details object is mutated in place, so each caller passes a fresh
     * one.
     */
    static Device mqttDevice(ConnectionDetailsMqtt details, String bearer, int port, String deviceId, String clientId) {
        details.setBearer(bearer);
        details.setHostName("127.0.0.1");
        details.setPort(port);
        details.setDeviceId(deviceId);
        details.setClientId(clientId);
        details.setUserName("user");
        details.setPassword("password");
        details.setKeepAliveTime(60);
        Device device = new Device(deviceId);
        device.setConnectionDetails(details);
        return device;
    }

    static void useDoor(Device device) throws Exception {
        device.startCommandSession();
        // The ping must answer with TLV tag 0xE4, which singleCommandModeOpensASessionPerCommand
        // shows carries the device id.
        assertNotNull(device.ping().lookUpFirstTlvOccurrence((byte) 0xE4));
        // syncroFields runs before the Door is built from this SuperA, in the same order as
        // StandInFixture.login.
        SuperA superA = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
        superA.syncroFields();
        Door door = new Door(superA);
        // Switching on must report HIGH both in the command's reply and in a separate read, so the
        // round trip is checked twice.
        assertEquals(Door.SE_DOOR_STATUS_HIGH, door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON));
        assertEquals(Door.SE_DOOR_STATUS_HIGH, door.getOutput(superA));
        // Closes the session opened at the top, so no useDoor call leaves a session open.
        device.completeCommandSession();
    }

    @Test
    void deviceOverMqtt() throws Exception {
        useDoor(mqttDevice(new ConnectionDetailsMqtt(), ConnectionDetails.BEARER_MQTT_OVER_ETHERNET, plainPort));
    }

    @Test
    void deviceOverTlsMqtt() throws Exception {
        ConnectionDetailsTlsMqtt trusted = new ConnectionDetailsTlsMqtt();
        // Pins the broker's own certificate, so the handshake to the TLS listener succeeds.
        trusted.setCertificate(brokerCertificate);
        useDoor(mqttDevice(trusted, ConnectionDetails.BEARER_MQTT_TLS_OVER_ETHERNET, tlsPort));

        ConnectionDetailsTlsMqtt untrusted = new ConnectionDetailsTlsMqtt();
        untrusted.setCertificate(otherCertificate);
        Device refused = mqttDevice(untrusted, ConnectionDetails.BEARER_MQTT_TLS_OVER_ETHERNET, tlsPort);
        // The failure surfaces at startCommandSession, where the TLS connection is opened, and not
        // when the Device is built.
        assertThrows(javax.net.ssl.SSLException.class, refused::startCommandSession);
    }

    @Test
    void singleCommandModeOpensASessionPerCommand() throws Exception {
        try (DeviceStandIn own = new DeviceStandIn()) {
            own.udpPort = -1;
            own.deviceId = "0A0B0C0D0E0F0001";
            own.mqttBroker = standIn.mqttBroker;
            own.start();
            Device device = mqttDevice(new ConnectionDetailsMqtt(), ConnectionDetails.BEARER_MQTT_OVER_ETHERNET,
                    plainPort, own.deviceId, "sdk-single");
            // Mode 2 is set before any command. The loop then issues commands without calling
            // startCommandSession, and repeating them three times checks that each command gets
            // through on its own.
            device.setConnectionMode(2);
            SuperA superA = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
            for (int i = 0; i < 3; i++) {
                // 0xBB8 is 3000 in decimal.
                assertEquals(0xBB8, device.getBatteryVoltage(superA));
                assertEquals("0A0B0C0D0E0F0001", device.ping().lookUpFirstTlvOccurrence((byte) 0xE4).toString());
            }
        }
    }

    @Test
    void clientAgainstTheBroker() throws Exception {
        // Client a uses a one-second keep-alive and client b uses sixty seconds.
        MQTTClient a = connected("client-a", (short) 1);
        MQTTClient b = connected("client-b", (short) 60);
        assertTrue(a.isExpired());
        // topics gives each topic a QoS equal to its index, so the broker grants QoS 0, 1 and 2 in
        // that order.
        assertArrayEquals(new byte[] {MQTTSubAckControlPacket.SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_0,
                MQTTSubAckControlPacket.SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_1,
                MQTTSubAckControlPacket.SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_2},
                a.subscribe(topics("t/one", "t/two", "t/three")).getReturnCodeList());
        b.subscribe(topics("t/one"));

        MQTTPublishFlags qos0 = new MQTTPublishFlags();
        byte[] message = {1, 2, 3};
        // a is subscribed to t/one, so it receives its own message back, and b, also subscribed,
        // gets a copy.
        MQTTReceivedPacket own = a.publishAndReceive(qos0, "t/one", message, 0, 3, 5000);
        assertEquals("t/one", own.getTopic());
        assertArrayEquals(message, own.getMessage());
        assertArrayEquals(message, b.receive(5000).getMessage());
        // Publishing at QoS 0 has no acknowledgement, so publish returns null. At QoS 1 and 2 it
        // returns the broker's reply, even for a topic that nobody subscribes to.
        assertNull(b.publish(qos0, "t/two", new byte[] {9}, 0, 1));
        MQTTPublishFlags qos1 = new MQTTPublishFlags();
        qos1.qos = 1;
        assertNotNull(b.publish(qos1, "t/none", new byte[] {8}, 0, 1));
        long start = System.currentTimeMillis();
        // No client subscribes to t/none, so nothing arrives and the 500 ms timeout must fire. The
        // elapsed-time check makes sure the given timeout is used rather than a longer one.
        assertThrows(java.net.SocketTimeoutException.class, () -> b.publishAndReceive(qos1, "t/none", message, 0, 3, 500));
        assertTrue(System.currentTimeMillis() - start < 4000);
        MQTTPublishFlags qos2 = new MQTTPublishFlags();
        qos2.qos = 2;
        assertNotNull(b.publish(qos2, "t/none", new byte[] {7}, 0, 1));
        // a subscribed to t/two, so the {9} message that b published earlier at QoS 0 is still
        // waiting for it. Messages to t/none never reach a.
        assertArrayEquals(new byte[] {9}, a.receive(5000).getMessage());
        assertNotNull(b.pingRequest());

        Thread.sleep(2100);
        assertFalse(a.isExpired());
        // a drops the socket without a DISCONNECT packet while b sends one, so both ways of ending
        // a session are exercised.
        a.closeSocket();
        b.disconnect();
    }

    static MQTTClient connected(String clientId, short keepAlive) throws Exception {
        MQTTClient client = new MQTTClient();
        client.openSocket("127.0.0.1", plainPort);
        MQTTConnectFlags flags = new MQTTConnectFlags();
        flags.cleanSession = true;
        MQTTConnectParameters parameters = new MQTTConnectParameters();
        parameters.setConnectFlags(flags);
        parameters.setClientId(clientId);
        parameters.setKeepAlive(keepAlive);
        // Return code 0 in the CONNACK means the broker accepted the connection. cleanSession
        // makes the broker keep no state from earlier runs with the same client id.
        assertEquals(0, client.connect(parameters).getReturnCode());
        return client;
    }

    static MQTTSubscribeTopic[] topics(String... names) {
        MQTTSubscribeTopic[] out = new MQTTSubscribeTopic[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = new MQTTSubscribeTopic();
            out[i].setTopic(names[i]);
            // QoS equals the index, so callers pass at most three names. A fourth name would ask
            // for QoS 3, which MQTT does not allow.
            out[i].setQoS((byte) i);
        }
        return out;
    }
}
