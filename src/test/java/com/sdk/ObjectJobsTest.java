package com.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.sdk.standin.DeviceStandIn;
import java.io.IOException;
import java.util.Calendar;
import org.junit.jupiter.api.Test;

/** The object jobs through the SDK against the device stand-in. */
class ObjectJobsTest extends StandInFixture {

    @Test
    void doorFieldsOutputPinAndDelete() throws Exception {
        Door door = new Door(superA);
        door.setName("Back door");
        door.setStatus(Door.SE_DOOR_ENABLED);
        door.setGpioId(5);
        door.setMode(Door.SE_DOOR_MODE_PULSE);
        door.setPulseDuration(500);
        door.setInitialOutputValue(Door.SE_DOOR_STATUS_HIGH);
        door.setRestoreLastOuptutValue(Door.SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_TRUE);
        door.setBeaconId("00000042");
        door.setDeviceExtensionId("00000043");
        door.update(superA);
        // A second instance built from the id fetches the stored fields, so these assertions check
        // what update wrote rather than the local copy.
        Door read = new Door(superA, door.getObjectId());
        assertEquals("Back door", read.getName());
        assertEquals(Door.SE_DOOR_ENABLED, read.getStatus());
        // Int setters come back as zero-padded hex: gpio 5 becomes "05" and a pulse of 500 becomes
        // "01F4".
        assertEquals("05", read.getGpioId());
        assertEquals(Door.SE_DOOR_MODE_PULSE, read.getMode());
        assertEquals("01F4", read.getPulseDuration());
        assertEquals("01", read.getInitialOutputValue());
        assertEquals("01", read.getRestoreLastOutputValue());
        assertEquals("00000042", read.getBeaconId());
        assertEquals("00000043", read.getDeviceExtensionId());

        assertEquals(Door.SE_DOOR_STATUS_HIGH, door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON));
        assertEquals(Door.SE_DOOR_STATUS_HIGH, door.getOutput(superA));
        assertEquals(Door.SE_DOOR_STATUS_LOW, door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_OFF));
        assertEquals(Door.SE_DOOR_STATUS_LOW, door.getLastOutputValue());
        int logged = DeviceLogger.getLogCount(superA);
        // A raw "1" in place of a DOOR_COMMAND constant yields "00000000", and the unchanged log
        // count shows it adds no log entry.
        assertEquals("00000000", door.setOutput(superA, "1"));
        assertEquals(logged, DeviceLogger.getLogCount(superA));

        door.setSecurity(Door.SE_DOOR_SECURITY_PIN);
        door.update(superA);
        // With PIN security the PIN goes with each command: the fixture PIN switches the door, and
        // "9999" is refused with a command error.
        assertEquals(Door.SE_DOOR_STATUS_HIGH, door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON, PIN));
        assertThrows(CommandErrorException.class, () -> door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_OFF, "9999"));
        // Re-applies the fixture PIN on the shared SuperA after the refused attempt, before other
        // tests use it.
        superA.setPin(PIN);

        door.delete(superA);
        // After delete, reading the id fails with a command error, the same check that each test
        // ends with.
        assertThrows(CommandErrorException.class, () -> new Door(superA, door.getObjectId()));
    }

    @Test
    void beaconEidResolvesAndOpensItsDoor() throws Exception {
        Beacon beacon = new Beacon(superA);
        beacon.setName("Badge");
        beacon.setStatus(Beacon.SE_BEACON_ENABLED);
        // EID mode uses rotation exponent "0A", which is 10, the same exponent passed to
        // eddystoneEid below.
        beacon.setMode(Beacon.SE_BEACON_MODE_EID);
        beacon.setRotationExponent("0A");
        beacon.setCrossTime("05");
        beacon.setBeaconId("00112233445566778899AABBCCDDEEFF");
        beacon.update(superA);
        int logged = DeviceLogger.getLogCount(superA);
        // A two-byte identity key is rejected, and the log count shows that the rejection writes
        // no log entry.
        assertThrows(CommandErrorException.class, () -> beacon.setIdentityKey(superA, "0011"));
        assertEquals(logged, DeviceLogger.getLogCount(superA));
        String key = "000102030405060708090A0B0C0D0E0F";
        beacon.setIdentityKey(superA, key);
        beacon.setCounter(superA, "00012345");
        Beacon read = new Beacon(superA, beacon.getObjectId());
        assertEquals("Badge", read.getName());
        assertEquals("0A", read.getRotationExponent());
        assertEquals("05", read.getCrossTime());

        // Computes locally the EID the beacon would broadcast from the same key, exponent and
        // counter, so resolveEid must map it back to the beacon id set above.
        String eid = Util.bytesToHexString(DeviceStandIn.eddystoneEid(Util.stringToHexByte(key), 10,
                Util.stringToHexByte("00012345")));
        assertEquals("00112233445566778899AABBCCDDEEFF", Device.resolveEid(superA, eid));
        // An EID that matches no beacon raises a command error instead of returning a value.
        assertThrows(CommandErrorException.class, () -> Device.resolveEid(superA, "0000000000000000"));

        Door door = new Door(superA);
        door.setSecurity(Door.SE_DOOR_SECURITY_NO_PIN_EID);
        door.setBeaconId(beacon.getObjectId());
        door.update(superA);
        // The door's security mode ties it to this beacon. The argument is a 16-character prefix
        // followed by the EID, and the same prefix without the EID is refused.
        assertEquals(Door.SE_DOOR_STATUS_HIGH, door.setOutputEid(superA, Door.DOOR_COMMAND_SWITCH_ON, "1111111111111111" + eid));
        assertThrows(CommandErrorException.class,
                () -> door.setOutputEid(superA, Door.DOOR_COMMAND_SWITCH_ON, "1111111111111111"));
        beacon.delete(superA);
        assertThrows(CommandErrorException.class, () -> new Beacon(superA, beacon.getObjectId()));
    }

    @Test
    void sensorMeasuresByType() throws Exception {
        // The low threshold set as the int 100 reads back as "00000064", while the high threshold
        // is given already in hex.
        Sensor sensor = new Sensor(superA, Sensor.SENSOR_TEMPERATURE_HTS221_TYPE, true);
        sensor.setName("Hall");
        sensor.setLowThreshold(100);
        sensor.setHighThreshold("000001F4");
        sensor.setGpioId(3);
        sensor.setEvent("01");
        sensor.update(superA);
        Sensor read = new Sensor(superA, sensor.getObjectId());
        assertEquals("Hall", read.getName());
        assertEquals("00000064", read.getLowThreshold());
        assertEquals("000001F4", read.getHighThreshold());
        assertEquals("03", read.getGpioId());
        assertEquals("01", read.getEvent());
        // The raw reading "000000FA" is 250, and getLastMeasure shows it as 25.00, a tenth of the
        // raw value. The expected text is built with String.format so that it follows the default
        // locale's decimal separator.
        assertEquals("000000FA", sensor.getMeasure(superA));
        assertEquals(String.format("%.2f", 25.0), sensor.getLastMeasure());
        standIn.sensorReadings.put("02", "FFFFFF9C");
        sensor.getMeasure(superA);
        standIn.sensorReadings.put("02", "000000FA");
        assertEquals(String.format("%.2f", -10.0), sensor.getLastMeasure());

        Sensor humidity = new Sensor(superA, Sensor.SENSOR_HUMIDITY_HTS221_TYPE, true);
        humidity.getMeasure(superA);
        // The humidity value is read through geLastMeasure and shown as a whole percentage.
        assertEquals("45%", humidity.geLastMeasure());
        Sensor ds3231 = new Sensor(superA, Sensor.SENSOR_TYPE_TEMPERATURE_DS3231_TYPE, true);
        ds3231.getMeasure(superA);
        // The DS3231 type yields 25.25, a value that tenths alone could not express.
        assertEquals(String.format("%.2f", 25.25), ds3231.getLastMeasure());

        sensor.delete(superA);
        assertThrows(CommandErrorException.class, () -> new Sensor(superA, sensor.getObjectId()));
    }

    @Test
    void accessPolicyDatesAndWeeklyPolicy() throws Exception {
        AccessPolicy policy = new AccessPolicy(superA);
        policy.setName("Office hours");
        // The arguments are year, month and day, stored as "240115". The expiration Calendar set
        // below is stored in the same two-digit form, as "251231".
        policy.setStartingDate("24", "01", "15");
        Calendar end = Calendar.getInstance();
        end.set(2025, Calendar.DECEMBER, 31);
        policy.setExpirationDate(end);
        DailyPolicy monday = new DailyPolicy();
        // The two intervals fill slots 0 and 1 of Monday, and slot 1's start "1300" is read back
        // below.
        monday.setInterval("0800", "1200", 0);
        monday.setInterval("1300", "1700", 1);
        policy.setDailyPolicy(monday, DailyPolicy.MONDAY);
        policy.update(superA);
        AccessPolicy read = new AccessPolicy(superA, policy.getObjectId());
        assertEquals("Office hours", read.getName());
        assertEquals("240115", read.getStartingDate());
        assertEquals("251231", read.getExpirationgDate());
        assertEquals(2025, read.getExpirationCalendar().get(Calendar.YEAR));
        assertEquals(31, read.getExpirationCalendar().get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.JANUARY, read.getStartingCalendar().get(Calendar.MONTH));
        assertEquals("1300", read.getDailyPolicy(DailyPolicy.MONDAY).getStartTime(1));
        // Comparing the whole weekly policy string checks every day, not only Monday.
        assertEquals(policy.getWeeklyPolicyString(), read.getWeeklyPolicyString());

        // After setAlwaysWeeklyPolicy and update, Saturday's slot 2 ends at "2359", day index 0
        // holds no daily policy, and the stored expiration becomes "FFFFFF", whose Calendar lands
        // past year 2100.
        policy.setAlwaysWeeklyPolicy();
        policy.update(superA);
        // syncroFields refreshes the existing read instance instead of building a new one.
        read.syncroFields(superA);
        assertEquals("2359", read.getDailyPolicy(DailyPolicy.SATURDAY).getEndTime(2));
        assertNull(read.getDailyPolicy(0));
        assertEquals("FFFFFF", read.getExpirationgDate());
        assertTrue(read.getExpirationCalendar().get(Calendar.YEAR) > 2100);
        policy.delete(superA);
        assertThrows(CommandErrorException.class, () -> new AccessPolicy(superA, policy.getObjectId()));
    }

    @Test
    void functionBlockFollowsItsTruthTable() throws Exception {
        Door a = new Door(superA);
        Door b = new Door(superA);
        DigitalFunctionBlock dfb = new DigitalFunctionBlock(superA);
        dfb.setName("Both doors");
        dfb.setStatus(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_STATUS_ACTIVE);
        dfb.setFunction(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_AND_2_INPUT);
        dfb.setInputId(a.getObjectId(), 0);
        dfb.setInputId(b.getObjectId(), 1);
        dfb.setInputWire("01", 1);
        // The int setter scales its value: an on-delay of 2 reads back as "00000014", which is 20.
        // The off-delay and pulse are given as hex strings and come back unchanged.
        dfb.setOnDelay(2);
        dfb.setOffDelay("00000005");
        dfb.setPulse("00000064");
        dfb.setWeeklyPolicy(AccessPolicy.DEFAULT_ACCCESS_POLICY_ID);
        dfb.setLogEvent(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_LOG_WHEN_OUTPUT_SET);
        dfb.setResetObjectId(a.getObjectId());
        dfb.update(superA);
        DigitalFunctionBlock read = new DigitalFunctionBlock(superA, dfb.getObjectId());
        assertEquals("Both doors", read.getName());
        // AND_2_INPUT is stored and read back as "1111".
        assertEquals("1111", read.getFunction());
        assertEquals(b.getObjectId(), read.getInputId(1));
        // Input slot 2 was never set, so it holds the null object id.
        assertEquals(DeviceObject.NULL_OBJECT_ID, read.getInputId(2));
        assertEquals("01", read.getInputWire(1));
        assertEquals("00000014", read.getOnDelay());
        assertEquals("00000005", read.getOffDelay());
        assertEquals("00000064", read.getPulse());
        assertEquals(AccessPolicy.DEFAULT_ACCCESS_POLICY_ID, read.getWeeklyPolicyId());
        assertEquals("01", read.getLogEvent());
        assertEquals(a.getObjectId(), read.getResetObjectId());

        // With only door a high the AND output is LOW. Once b is also high it turns HIGH, and
        // after the function is switched to NOR with both inputs high the output is LOW again.
        a.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON);
        assertEquals(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_OUT_LOW, dfb.getOutput(superA));
        b.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON);
        assertEquals(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_OUT_HIGH, dfb.getOutput(superA));
        dfb.setFunction(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_NOR);
        dfb.update(superA);
        assertEquals(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_OUT_LOW, dfb.getOutput(superA));
        dfb.delete(superA);
        assertThrows(CommandErrorException.class, () -> new DigitalFunctionBlock(superA, dfb.getObjectId()));
    }

    @Test
    void stateMachineTablesAndLines() throws Exception {
        FiniteStateMachine fsm = new FiniteStateMachine(superA);
        fsm.setName("Lock cycle");
        fsm.setStatus(FiniteStateMachine.SE_FSM_STATUS_ACTIVE);
        // Only gpio 0 and input slot 7 are set, and gpio 1 reads back as "FF".
        fsm.setGpio(0, "04");
        fsm.setInputId("00000020", 7);
        fsm.setInputWire("02", 7);
        fsm.update(superA);
        FiniteStateMachine read = new FiniteStateMachine(superA, fsm.getObjectId());
        assertEquals("Lock cycle", read.getName());
        assertEquals("04", read.getGpio(0));
        assertEquals("FF", read.getGpio(1));
        assertEquals("00000020", read.getInputId(7));
        assertEquals("02", read.getInputWire(7));

        // State i moves to (i + 1) % 16 after 100 * i. For state 3 that is next state 4 ("04")
        // after 300, which is "0000012C".
        for (int state = 0; state < FiniteStateMachine.SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE; state++) {
            fsm.setTimeWaitingTable((state + 1) % 16, 100 * state, state);
        }
        // The waiting table has its own write and read calls, separate from update and the
        // constructor read.
        fsm.updateStateWaitingTable(superA);
        read.syncroStateWaitingTable(superA);
        assertEquals("04", read.getNextStatusInTimeWaitingTable(3));
        assertEquals("0000012C", read.getWaitingTimeInTimeWaitingTable(3));

        String line = "0A".repeat(128);
        fsm.setStateTransitionFunction(superA, line, 3);
        assertEquals(line, fsm.getStateTransitionFunction(superA, 3));
        assertEquals("00".repeat(128), fsm.getStateTransitionFunction(superA, 4));
        String outputs = "00000001" + "0B".repeat(124);
        fsm.setOutputFunction(superA, outputs, 0);
        assertEquals(outputs, fsm.getOutputFunction(superA, 0));
        assertEquals(FiniteStateMachine.SE_FINITE_STATE_MACHINE_HIGH, fsm.getOutput(superA));
        assertEquals(FiniteStateMachine.SE_FINITE_STATE_MACHINE_HIGH, fsm.getLastOutput());
        fsm.delete(superA);
        assertThrows(CommandErrorException.class, () -> new FiniteStateMachine(superA, fsm.getObjectId()));
    }

    @Test
    void deviceExtenderAndItsExtensionDevice() throws Exception {
        // The passphrase must be given again when the extender is read back, and both instances
        // report the same remote authenticator id.
        DeviceExtender extender = new DeviceExtender(superA, "extender phrase");
        extender.setName("Annex");
        extender.setStatus(DeviceExtender.SE_DEVICE_EXTENDER_ENABLED);
        extender.setDeviceId("1122334455667788");
        extender.setRemoteUserId("00000003");
        // The RS485 bearer is stored as "03".
        extender.setBearer(DeviceExtender.SE_DEVICE_EXTENDER_BEARER_RS485);
        extender.update(superA);
        // setPin is a device command that takes the session, and it runs after update, unlike the
        // field setters that update applies.
        extender.setPin(superA, "5555");
        DeviceExtender read = new DeviceExtender(superA, extender.getObjectId(), "extender phrase");
        assertEquals("Annex", read.getName());
        assertEquals("1122334455667788", read.getDeviceId());
        assertEquals("00000003", read.getRemoteUserId());
        assertEquals("03", read.getBearer());
        assertNotNull(read.getRemoteAuthenticatorObject().getObjectId());
        assertEquals(extender.getRemoteAuthenticatorObject().getObjectId(), read.getRemoteAuthenticatorObject().getObjectId());

        // The extension device is found by the extender's device id. It takes the extender's name
        // and has the main device as its gateway.
        Device annex = device.getExtensionDevice("1122334455667788");
        assertEquals("1122334455667788", annex.getDeviceId());
        assertEquals("Annex", annex.getDeviceName());
        assertEquals(device.getDeviceId(), annex.getGatewayDeviceId());
        extender.delete(superA);
        // Once the extender is deleted, the lookup fails with an IOException rather than a command
        // error.
        assertThrows(IOException.class, () -> device.getExtensionDevice("1122334455667788"));
    }

    @Test
    void deviceObjectsAndScanPages() throws Exception {
        try (DeviceStandIn own = open(-1)) {
            Device d = Device.discover("127.0.0.1", own.getTcpPort(), 1, 100);
            SuperA s = login(d);
            for (int i = 0; i < 18; i++) {
                new Door(s);
            }
            new AccessPolicy(s);
            new Sensor(s, Sensor.SENSOR_VBATT_TYPE, true);
            Beacon beacon = new Beacon(s);

            // Object "00000003" is SuperA's user. Read as a generic DeviceObject it keeps its name
            // but gets TAG_INVALID_OBJECT, whereas a beacon keeps its own tag.
            DeviceObject superAObject = new DeviceObject(s, "00000003");
            assertEquals("SuperA", superAObject.getName());
            assertEquals(DeviceObject.TAG_INVALID_OBJECT, superAObject.getTag());
            DeviceObject beaconObject = new DeviceObject(s, beacon.getObjectId());
            assertEquals(Beacon.TAG, beaconObject.getTag());

            // Scans return pages of 16 here: 18 doors give 16 from the start id, and the remaining
            // 2 when scanning again from the first page's last identifier.
            assertEquals(16, Device.scanId(s, null, Door.TAG).size());
            ObjectList<Door> first = Device.scan(s, Device.SCAN_START_ID, Door.TAG);
            assertEquals(16, first.size());
            ObjectList<Door> second = Device.scan(s, first.getLastIdentifier(), Door.TAG);
            assertEquals(2, second.size());
            // The next page starts strictly after the given identifier, so no door appears on both
            // pages.
            assertTrue(second.get(0).getObjectId().compareTo(first.getLastIdentifier()) > 0);

            ObjectList<User> users = Device.scan(s, Device.SCAN_START_ID, User.TAG);
            assertEquals(1, users.size());
            assertEquals("00000003", users.get(0).getObjectId());
            // One access policy, one sensor and one beacon were created above, so each of these
            // scans finds exactly that object.
            assertEquals(1, Device.scan(s, Device.SCAN_START_ID, AccessPolicy.TAG).size());
            assertEquals(1, Device.scan(s, Device.SCAN_START_ID, Sensor.TAG).size());
            assertEquals(beacon.getObjectId(), ((Beacon) Device.scan(s, Device.SCAN_START_ID, Beacon.TAG).get(0)).getObjectId());
        }
    }
}
