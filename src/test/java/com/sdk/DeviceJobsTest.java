/*
 * Runs SDK jobs end to end against a DeviceStandIn. The inherited standIn, device, superA and PIN
 * serve most tests. Tests that change keys or need an empty log open their own DeviceStandIn and
 * work against that instead. Some tests write shared state back before they end, such as the
 * device name, the PIN and its retry limit.
 */
package com.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.sdk.standin.DeviceStandIn;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.jupiter.api.Test;

/** Device, user and audit log jobs through the SDK against the device stand-in. */
class DeviceJobsTest extends StandInFixture {

    @Test
    void discoversByBroadcastAndById() throws Exception {
        // Broadcast discovery is aimed at the local host, so the DeviceStandIn opened next can
        // answer it.
        Device.DISCOVERY_ADDRESS = "127.0.0.1";
        try (DeviceStandIn onUdp = open(230)) {
            ObjectList<Device> found = Device.discover(300);
            assertEquals(1, found.size());
            Device d = found.get(0);
            assertEquals(onUdp.deviceId, d.getDeviceId());
            assertEquals("Device stand-in", d.getDeviceName());
            assertEquals("1.0.0", d.getHwVersion());
            assertEquals("1.2.3", d.getSwVersion());
            assertEquals("1.2.0", d.getAppPackVersion());
            // A device found by broadcast reports bearer 01, with the host and TCP port the
            // DeviceStandIn listens on.
            assertEquals("01", d.getConnectionDetails().getBearer());
            assertEquals("127.0.0.1", d.getConnectionDetails().getHostName());
            assertEquals(onUdp.getTcpPort(), d.getConnectionDetails().getPort());

            // Discovery by id keeps the requested bearer 02 in the connection details; an id no
            // device answers to raises DiscoveryException.
            Device wifi = Device.discover(onUdp.deviceId, "02", 2, 300);
            assertEquals("02", wifi.getConnectionDetails().getBearer());
            // The 08 element of the ping reply holds the name as zero-padded ASCII hex.
            assertEquals("Device stand-in", Util.hexStringtoAscii(wifi.ping().lookUpFirstTlvOccurrence((byte) 0x08).toString()));
            assertThrows(DiscoveryException.class, () -> Device.discover("0000000000000099", "01", 2, 200));
        }
    }

    @Test
    void discoversByHostAndPortThenPings() throws Exception {
        Device d = Device.discover("127.0.0.1", standIn.getTcpPort(), 1, 100);
        assertNotNull(d.ping());
        assertEquals(standIn.deviceId, d.getDeviceId());
        assertEquals("Device stand-in", d.getDeviceName());
        assertEquals("1.0.0", d.getHwVersion());
        assertEquals("1.2.3", d.getSwVersion());
        assertEquals("1.2.0", d.getAppPackVersion());
        assertEquals("00000001", d.getAppPackType());
        // The ServerSocket is closed before discovery runs, so the port number is valid but this
        // listener is gone and discover fails.
        int unused;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            unused = s.getLocalPort();
        }
        assertThrows(DiscoveryException.class, () -> Device.discover("127.0.0.1", unused, 1, 100));

        // 3B06 wraps one 6-byte 81 element, and the frame is padded to the 256 bytes passed as its
        // length.
        byte[] ping = Util.stringToHexByte("3B06" + "8104ACA5555A");
        byte[] rx = new byte[256];
        d.sendAndReceive(Arrays.copyOf(ping, 256), 0, 256, rx, 0);
        // A device whose details point at the closed port fails with IOException instead of
        // returning a length.
        Device gone = new Device();
        gone.setConnectionDetails(new ConnectionDetailsEthernet());
        gone.getConnectionDetails().setHostName("127.0.0.1");
        gone.getConnectionDetails().setPort(unused);
        assertThrows(IOException.class, () -> gone.sendAndReceive(Arrays.copyOf(ping, 256), 0, 256, rx, 0));
        // Setting an RS485 bearer on these details makes ping throw IOException.
        Device serial = new Device(standIn.deviceId);
        serial.setConnectionDetails(new ConnectionDetailsEthernet());
        serial.getConnectionDetails().setBearer(ConnectionDetails.BEARER_RS485);
        assertThrows(IOException.class, serial::ping);

        try (ServerSocket terse = new ServerSocket(0)) {
            // A bare server reads the 256-byte request and replies with 3B0A, whose 10 bytes hold
            // only an E4 element with 8 id bytes.
            Thread answer = new Thread(() -> {
                try (Socket s = terse.accept()) {
                    s.getInputStream().readNBytes(256);
                    s.getOutputStream().write(Util.stringToHexByte("3B0A" + "E408" + "0A0B0C0D0E0F1011"));
                } catch (IOException e) {
                    // the test fails on the missing answer
                }
            });
            answer.start();
            Device minimal = Device.discover("127.0.0.1", terse.getLocalPort(), 1, 100);
            assertEquals("0A0B0C0D0E0F1011", minimal.getDeviceId());
            // With no other fields in the reply, the id is taken from E4 and the hardware version
            // stays empty.
            assertEquals("", minimal.getHwVersion());
        }
    }

    @Test
    void clockNameAndTelemetry() throws Exception {
        Calendar set = Calendar.getInstance();
        set.set(2027, Calendar.MARCH, 4, 10, 20, 30);
        device.setTimeAndDate(set, superA, PIN);
        Calendar read = device.getTimeAndDate();
        assertEquals(2027, read.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, read.get(Calendar.MONTH));
        assertEquals(4, read.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, read.get(Calendar.HOUR_OF_DAY));
        assertEquals(20, read.get(Calendar.MINUTE));
        // A 2-second tolerance on the seconds allows for the clock running between set and read.
        assertEquals(30, read.get(Calendar.SECOND), 2);
        assertThrows(CommandErrorException.class, () -> device.setTimeAndDate(set, superA, "9999"));

        device.setName(superA, "Gate", PIN);
        // ping refreshes the cached name, and the name is then written back so later tests still
        // see it.
        device.ping();
        assertEquals("Gate", device.getDeviceName());
        device.setName(superA, "Device stand-in", PIN);

        // 0xBB8 is 3000; the read of sensor 07 below returns the same value as 00000BB8.
        assertEquals(0xBB8, device.getBatteryVoltage(superA));
        assertEquals(3.3, device.getVcc(superA), 1e-9);
        assertEquals(25.0, device.getMicroTemperature(superA), 1e-9);
    }

    @Test
    void systemParametersAndWifi() throws Exception {
        device.setBatteryRechargeStatus(superA, Device.BATTERY_RECHARGE_STATUS_DISABLED, PIN);
        device.setMqttStatus(superA, Device.MQTT_STATUS_ENABLED, PIN);
        // Writing 77 raises no error, yet the read-back below still shows MQTT_STATUS_ENABLED.
        device.setMqttStatus(superA, "77", PIN);
        device.syncronizeSystemParameters(superA);
        assertEquals(Device.BATTERY_RECHARGE_STATUS_DISABLED, device.getBatteryRechargeStatus());
        assertEquals(Device.MQTT_STATUS_ENABLED, device.getMqttStatus());
        assertEquals(Device.BATTERY_TYPE_RECHARGABLE, device.getBatteryType());

        device.setStationSSID("home-net");
        device.setStationPassword("secret");
        device.updateWifiStationSetting(superA, PIN);
        // The local SSID is overwritten before the read, so the assertion proves that
        // syncroWifiStationSettings replaced it with the stored value.
        device.setStationSSID("other");
        device.syncroWifiStationSettings(superA);
        assertEquals("home-net", device.getStationSSID());
    }

    @Test
    void resetsKeepOnlySuperA() throws Exception {
        Door door = new Door(superA);
        // After a system reset the door can still be read; after a factory reset reading it fails,
        // while superA can still sync.
        device.systemReset(PIN, superA, false);
        new Door(superA, door.getObjectId());
        device.systemFactoryReset(PIN, superA, false);
        assertThrows(CommandErrorException.class, () -> new Door(superA, door.getObjectId()));
        superA.syncroFields();
    }

    @Test
    void superAByPassPhraseAndKeystore() throws Exception {
        superA.syncroFields();
        // These are the ids the DeviceStandIn assigns to superA's remote and local authenticators.
        assertEquals("00000005", superA.getRemoteAuthenticatorObject().getObjectId());
        assertEquals(RemoteAuthenticator.REMOTE_AUTH_PERSO, superA.getRemoteAuthenticatorObject().getStatus());
        assertEquals("00000004", superA.getLocalAuthenticatorObject().getObjectId());
        superA.setRole("02");
        superA.update();
        assertEquals("AA", new DeviceObject(superA, "00000003").getStatus());

        // A SuperA with a different pass phrase derives other keys, so its first command fails.
        assertThrows(CommandErrorException.class, () -> new SuperA("wrong phrase", device).syncroFields());
        new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device).syncroFields();

        File store = Files.createTempFile("keys", ".p12").toFile();
        // The keystore holds keys derived for this device id, and SuperA loads them from the file;
        // saving to a directory path fails with IOException.
        new RemoteAuthenticator(RemoteAuthenticator.SUPERA_INITIAL_KEY, device.getDeviceId()).saveKeyInKeystore(store);
        new SuperA(store, device).syncroFields();
        store.delete();
        assertThrows(IOException.class, () -> new RemoteAuthenticator("any phrase", null)
                .saveKeyInKeystore(store.getParentFile()));
    }

    @Test
    void resetKeySwitchesPassPhrase() throws Exception {
        // Runs on its own DeviceStandIn so the changed key does not reach the shared device.
        try (DeviceStandIn own = open(-1)) {
            Device d = Device.discover("127.0.0.1", own.getTcpPort(), 1, 100);
            SuperA s = login(d);
            s.resetKey("new phrase");
            s.syncroFields();
            // After resetKey the same object keeps working and the new phrase logs in, while the
            // initial phrase no longer does.
            new SuperA("new phrase", d).syncroFields();
            assertThrows(CommandErrorException.class,
                    () -> new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, d).syncroFields());
        }
    }

    @Test
    void pinSetChangeResetAndRetries() throws Exception {
        LocalAuthenticator la = superA.getLocalAuthenticatorObject();
        la.setMaxRetries(superA, (byte) 5);
        // With five retries allowed, setPin returns 05 and the PIN object becomes ready.
        assertEquals("05", superA.setPin("4321"));
        assertEquals(LocalAuthenticator.AUTHOBJ_PIN_READY, la.getStatus());
        assertThrows(CommandErrorException.class, () -> superA.changePin("0000", "5678"));
        la.syncroFields(superA);
        // One wrong old PIN lowers the retry counter from 05 to 04; the correct PIN then returns
        // 05 again, and the old PIN is refused afterwards.
        assertEquals("04", la.getRetryCounter());
        assertEquals("05", superA.changePin("4321", "5678"));
        Calendar now = Calendar.getInstance();
        assertThrows(CommandErrorException.class, () -> device.setTimeAndDate(now, superA, "4321"));
        // After resetPin the PIN object is not ready, and even the latest PIN is refused.
        superA.resetPin();
        assertEquals(LocalAuthenticator.AUTHOBJ_PIN_NOT_READY, la.getStatus());
        assertThrows(CommandErrorException.class, () -> device.setTimeAndDate(now, superA, "5678"));
        // The fixture PIN and a retry limit of 10 are restored for later tests.
        superA.setPin(PIN);
        la.setMaxRetries(superA, (byte) 10);
    }

    @Test
    void gpioAndSensorData() throws Exception {
        // Switching output 02 on returns 00000001 and shows in slot 2 of getDataGpio, while slot 3
        // stays 00000000.
        assertEquals("00000001", superA.putDataOutput(PIN, "02", SuperA.SE_OUTPUT_ON, 0));
        String[] gpio = superA.getDataGpio();
        assertEquals("00000001", gpio[2]);
        assertEquals("00000000", gpio[3]);
        assertEquals("00000000", superA.putDataOutput(PIN, "02", SuperA.SE_OUTPUT_OFF, 0));
        assertEquals("00000000", superA.getDataGpio()[2]);

        // Sensor ids 00 and 01 each return eight 8-digit values, while ids 02 and 07 return a
        // single one.
        assertArrayEquals(new String[] {"00000001", "00000000", "00000000", "00000000", "00000000", "00000000",
                "00000000", "00000000"}, superA.getDataSensors("00"));
        assertArrayEquals(new String[] {"000000FA"}, superA.getDataSensors("02"));
        assertArrayEquals(new String[] {"00000BB8"}, superA.getDataSensors("07"));
        String[] ds3231 = superA.getDataSensors("01");
        assertEquals(8, ds3231.length);
        assertEquals("00004019", ds3231[0]);
    }

    @Test
    void auditLogEntries() throws Exception {
        Calendar set = Calendar.getInstance();
        set.set(2027, Calendar.JUNE, 5, 14, 30, 0);
        device.setTimeAndDate(set, superA, PIN);
        Door door = new Door(superA);

        // The log is not full here, so the last index is the count minus one.
        int count = DeviceLogger.getLogCount(superA);
        int last = DeviceLogger.getLastEntryIndex(superA);
        assertEquals(count - 1, last);
        LogEntry entry = DeviceLogger.getEntry(superA, last);
        // The newest entry is the door creation, with result 9000 and the date and time just set,
        // formatted as day/month/two-digit year and hours:minutes.
        assertEquals("00000003", entry.requesterId);
        assertEquals(door.getObjectId(), entry.objectId);
        assertEquals(DeviceLogger.LOG_APDU_CREATE_EVENT, entry.getEventInt());
        assertEquals("9000", entry.result);
        assertEquals("5/6/27", entry.getDate());
        assertEquals("14:30", entry.getTime());

        // entries.get(last) needs last below 10, so the log must hold at most ten entries at this
        // point; the entry before the creation is the clock change.
        LogEntryList entries = DeviceLogger.getEntries(superA, 0, 10);
        assertEquals(10, entries.size());
        assertTrue(entries.get(last).equals(entry));
        assertEquals(DeviceLogger.SE_LOG_SET_TIME, entries.get(last - 1).event);
    }

    @Test
    void lastEntryOfAnEmptyANearlyFullAndAFullLog() throws Exception {
        // A fresh DeviceStandIn starts with an empty log, whose last index is -1.
        try (DeviceStandIn own = open(-1)) {
            Device d = Device.discover("127.0.0.1", own.getTcpPort(), 1, 100);
            SuperA s = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, d);
            assertEquals(0, DeviceLogger.getLogCount(s));
            assertEquals(-1, DeviceLogger.getLastEntryIndex(s));
            own.appendLog(DeviceLogger.LOG_ENTRY_NUMBER - 1);
            // One entry short of LOG_ENTRY_NUMBER, the last index is LOG_ENTRY_NUMBER - 2; one
            // more entry fills the log and the index becomes LOG_ENTRY_NUMBER - 1.
            assertEquals(DeviceLogger.LOG_ENTRY_NUMBER - 2, DeviceLogger.getLastEntryIndex(s));
            own.appendLog(1);
            assertEquals(DeviceLogger.LOG_ENTRY_NUMBER - 1, DeviceLogger.getLastEntryIndex(s));
        }
    }
}
