/*
 * Part of the device stand-in (see DeviceStandIn): its MQTT side, joined to a broker with the
 * Paho client, and the in-process Moquette broker that tests and runs by hand start.
 */
package com.sdk.standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Arrays;
import java.util.Properties;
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
     * Starts a Moquette broker on host:port that lets any client in; tls, when given, adds its
     * settings (ssl_port, jks_path, key_store_password, key_manager_password).
     */
    public static Server startBroker(String host, int port, Properties tls) throws Exception {
        Properties config = new Properties();
        config.setProperty("host", host);
        config.setProperty("port", Integer.toString(port));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        if (null != tls) {
            config.putAll(tls);
        }
        Server server = new Server();
        server.startServer(new MemoryConfig(config));
        return server;
    }
}
