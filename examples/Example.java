import com.sdk.Device;
import com.sdk.DeviceLogger;
import com.sdk.Door;
import com.sdk.Logger;
import com.sdk.RemoteAuthenticator;
import com.sdk.SuperA;

/**
 * Discovers a device by host and port, logs in as SuperA with the initial pass phrase, sets a PIN,
 * creates and names a door, switches it on with the PIN and prints its output and the last log
 * entry. Run: java -cp target/classes examples/Example.java HOST PORT
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Logger.details = Logger.LOG_OFF;
        Device device = Device.discover(args[0], Integer.parseInt(args[1]), 3, 1000);
        System.out.println("Found " + device.getDeviceName() + " (" + device.getDeviceId() + "), software "
                + device.getSwVersion());

        SuperA superA = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
        superA.syncroFields();
        String pin = "1234";
        superA.setPin(pin);

        Door door = new Door(superA);
        door.setName("Front door");
        door.setSecurity(Door.SE_DOOR_SECURITY_PIN);
        door.update(superA);
        System.out.println("Door " + door.getObjectId() + " '" + new Door(superA, door.getObjectId()).getName()
                + "' output: " + door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON, pin));

        int last = DeviceLogger.getLastEntryIndex(superA);
        System.out.print("Last log entry (" + last + "):\n" + DeviceLogger.getEntry(superA, last));
    }
}
