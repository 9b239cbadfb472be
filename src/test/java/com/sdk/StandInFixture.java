package com.sdk;

import com.sdk.standin.DeviceStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the device stand-in in-process on a free port and logs in as SuperA with a PIN. */
abstract class StandInFixture {
    static final String PIN = "1234";
    static DeviceStandIn standIn;
    static Device device;
    static SuperA superA;

    @BeforeAll
    static void startStandIn() throws Exception {
        Logger.details = Logger.LOG_OFF;
        standIn = open(-1);
        device = Device.discover("127.0.0.1", standIn.getTcpPort(), 1, 100);
        superA = login(device);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    static DeviceStandIn open(int udpPort) throws Exception {
        DeviceStandIn d = new DeviceStandIn();
        d.udpPort = udpPort;
        return d.start();
    }

    static SuperA login(Device device) throws Exception {
        // Built with the initial key, the SuperA syncs its fields before the PIN is set.
        SuperA s = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
        s.syncroFields();
        s.setPin(PIN);
        return s;
    }
}
