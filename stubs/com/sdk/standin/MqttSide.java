/*
 * Part of the device stand-in (see DeviceStandIn): its MQTT side, joined to a broker with the
 * Paho client, and the in-process MQTT broker (Apache ActiveMQ) that tests and runs by hand start.
 */
package com.sdk.standin;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import javax.net.ssl.KeyManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MqttSide {

    private MqttSide() {
    }

    /** Subscribes DEVICEID/+/command and answers each frame on DEVICEID/CLIENTID/response, QoS 0. */
    static AutoCloseable join(DeviceStandIn device, String brokerUri) throws MqttException {
        MqttClient client = new MqttClient(brokerUri, device.deviceId + "-device", new MemoryPersistence());
        ExecutorService replies = Executors.newSingleThreadExecutor();
        client.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String clientId = topic.split("/")[1];
                byte[] answer = device.handle(Arrays.copyOf(message.getPayload(), 256));
                if (null != answer) {
                    replies.execute(() -> {
                        try {
                            client.publish(device.deviceId + "/" + clientId + "/response", answer, 0, false);
                        } catch (MqttException e) {
                            // the SDK times out and retries
                        }
                    });
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        client.subscribe(device.deviceId + "/+/command", 0);
        return () -> {
            replies.shutdownNow();
            client.disconnect();
            client.close();
        };
    }

    /**
     * Starts an MQTT broker on host:port that lets any client in; with a keystore (and its
     * password), also a TLS listener on tlsPort that presents the keystore's certificate.
     */
    public static BrokerService startBroker(String host, int port, int tlsPort, File keyStore, String password)
            throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("mqtt-" + port);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.addConnector("mqtt://" + host + ":" + port);
        if (null != keyStore) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream in = new FileInputStream(keyStore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            broker.setSslContext(new SslContext(kmf.getKeyManagers(), null, null));
            broker.addConnector("mqtt+ssl://" + host + ":" + tlsPort);
        }
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }
}
