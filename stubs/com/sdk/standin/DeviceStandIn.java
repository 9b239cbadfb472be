/*
 * STAND-IN FOR THE ACCESS-CONTROL DEVICE. The real device (a secure element behind Ethernet/WiFi
 * or an MQTT broker) can't be had here, so this plain program speaks the device's side of the
 * SDK's protocol, written from the SDK's own callers: it decrypts and checks every command,
 * keeps the objects, PINs, clock, settings and audit log it is told about, and computes every
 * answer from them. It is test code, not part of the SDK.
 */
package com.sdk.standin;

import com.sdk.RemoteAuthenticator;
import com.sdk.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStandIn implements AutoCloseable {

    /** Settings, set before start(). */
    public String bindAddress = "127.0.0.1";
    public int tcpPort = 0;
    public int udpPort = 230;
    public String deviceId = "0102030405060708";
    public String passPhrase = RemoteAuthenticator.SUPERA_INITIAL_KEY;
    /** Reading per sensor type, in hex: 4 bytes, or up to 56 for types 00 and 01 (eight values). */
    public final Map<String, String> sensorReadings = new HashMap<>(Map.of(
            "00", "0000000100000000", "01", "00004019", "02", "000000FA", "03", "000001C2",
            "04", "00000200", "05", "00000CE4", "06", "000061A8", "07", "00000BB8"));
    /** Broker to join as the device, as a Paho server URI (tcp://host:port); null for none. */
    public String mqttBroker;

    static final String SUPERA_ID = "00000003";
    static final String SUPERA_LA_ID = "00000004";
    static final String SUPERA_RA_ID = "00000005";
    static final String VOID_ID = "FFFFFFFE";
    static final int LOG_SLOTS = 2048;

    /** Read layouts (tag, length) in the order the SDK's syncroFields patterns spell out. */
    static final Map<String, int[]> LAYOUTS = Map.of(
            "0002", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x0E, 1, 0x02, 1, 0x03, 4, 0x04, 4},
            "0003", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0xE7, 4, 0x0E, 1, 0x10, 1, 0x11, 1, 0x0F, 1,
                    0x14, 1, 0x15, 2, 0x56, 4, 0xE2, 4, 0x16, 1, 0x08, 32},
            "0004", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x08, 32, 0x41, 4, 0x42, 4},
            "0005", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x0D, 4, 0x0E, 1, 0x2A, 1, 0x2B, 1, 0x2C, 1},
            "0006", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x0D, 4, 0x0E, 1, 0x60, 2, 0x61, 1},
            "000A", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x08, 32, 0x70, 1, 0x0E, 1, 0x71, 4, 0x72, 4,
                    0x0F, 1, 0xE7, 4, 0x74, 1, 0xE2, 4},
            "000B", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x0E, 1, 0x59, 1, 0x5A, 1, 0x5E, 1, 0x5D, 16,
                    0x08, 32},
            "000C", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x0E, 1, 0x66, 2, 0x0F, 1, 0x05, 4, 0x6A, 4,
                    0x6B, 4, 0x15, 4, 0x65, 16, 0x6C, 4, 0x6F, 1, 0x6E, 4, 0x08, 32, 0xE2, 4},
            "000D", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x0E, 1, 0x67, 4, 0x65, 32, 0x6C, 8, 0x08, 32,
                    0xE2, 4},
            "000E", new int[] {0x0C, 2, 0x01, 4, 0x0B, 4, 0x0E, 1, 0xE4, 8, 0x04, 4, 0xE6, 4, 0x08, 32,
                    0xE9, 1});

    /** Fields that start at a void or initial value instead of zero. */
    static final Map<String, String[]> INITIAL = Map.of(
            "0003", new String[] {"0F", "FF", "15", "03E8", "56", VOID_ID, "E7", VOID_ID},
            "0005", new String[] {"0E", "55", "2A", "0A", "2B", "0A", "2C", "04"},
            "000A", new String[] {"0F", "FF", "E7", VOID_ID},
            "000C", new String[] {"0F", "FF", "05", VOID_ID, "6E", VOID_ID, "65", VOID_ID.repeat(4)},
            "000D", new String[] {"67", "FFFFFFFF", "65", VOID_ID.repeat(8)});

    /** An object on the device: its tag and its fields by tag (FSM lines by tag << 8 | line). */
    static final class DeviceObject {
        final String tag;
        final Map<Integer, byte[]> fields = new HashMap<>();
        byte[] pin;
        byte[] kic;
        byte[] kid;

        DeviceObject(String tag, String id) {
            this.tag = tag;
            int[] layout = LAYOUTS.get(tag);
            for (int i = 0; i < layout.length; i += 2) {
                fields.put(layout[i], new byte[layout[i + 1]]);
            }
            String[] initial = INITIAL.getOrDefault(tag, new String[0]);
            for (int i = 0; i < initial.length; i += 2) {
                fields.put(Integer.parseInt(initial[i], 16), Util.stringToHexByte(initial[i + 1]));
            }
            fields.put(0x0C, Util.stringToHexByte(tag));
            fields.put(0x01, Util.stringToHexByte(id));
        }

        String hex(int tag) {
            byte[] value = fields.get(tag);
            return null == value ? null : Util.bytesToHexString(value);
        }
    }

    /** The answer of one command: status word and the data TLVs before it. */
    static final class Answer {
        final String sw;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Answer(String sw) {
            this.sw = sw;
        }

        Answer add(int tag, byte[] value) {
            tlv(data, tag, value);
            return this;
        }
    }

    private final Map<String, DeviceObject> objects = new HashMap<>();
    private final Map<String, byte[]> lastCounter = new HashMap<>();
    private final byte[][] log = new byte[LOG_SLOTS][];
    private int logCount;
    private int nextId = 0x10;
    private Duration clockOffset = Duration.ZERO;
    private byte[] name = Util.stringToHexByte(Util.stringToHexAscii("Device stand-in", 32));
    private byte[] batteryStatus = Util.stringToHexByte("010001");
    private byte[] mqttStatus = Util.stringToHexByte("5A00000000");
    private byte[] ssid = new byte[32];
    private byte[] wifiPassword = new byte[64];
    private final byte[][] gpio = new byte[8][4];

    private ServerSocket tcp;
    private DatagramSocket udp;
    private AutoCloseable mqtt;

    public DeviceStandIn() {
    }

    /** Starts the transports that are set; tcpPort 0 takes a free port, udpPort below 0 none. */
    public DeviceStandIn start() throws Exception {
        DeviceObject superA = new DeviceObject("0002", SUPERA_ID);
        superA.fields.put(0x0E, new byte[] {(byte) 0xAA});
        superA.fields.put(0x02, new byte[] {0x01});
        superA.fields.put(0x03, Util.stringToHexByte(SUPERA_LA_ID));
        superA.fields.put(0x04, Util.stringToHexByte(SUPERA_RA_ID));
        objects.put(SUPERA_ID, superA);
        DeviceObject la = new DeviceObject("0005", SUPERA_LA_ID);
        la.fields.put(0x0D, Util.stringToHexByte(SUPERA_ID));
        objects.put(SUPERA_LA_ID, la);
        DeviceObject ra = new DeviceObject("0006", SUPERA_RA_ID);
        ra.fields.put(0x0D, Util.stringToHexByte(SUPERA_ID));
        ra.fields.put(0x0E, Util.stringToHexByte(RemoteAuthenticator.REMOTE_AUTH_PERSO));
        byte[][] keys = keysOf(passPhrase);
        ra.kic = keys[0];
        ra.kid = keys[1];
        objects.put(SUPERA_RA_ID, ra);

        tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(bindAddress, tcpPort));
        daemon(this::serveTcp);
        if (udpPort >= 0) {
            udp = new DatagramSocket(new InetSocketAddress(bindAddress, udpPort));
            daemon(this::serveUdp);
        }
        if (null != mqttBroker) {
            mqtt = MqttSide.join(this, mqttBroker);
        }
        return this;
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        tcp.close();
        if (null != udp) {
            udp.close();
        }
        if (null != mqtt) {
            mqtt.close();
        }
    }

    /**
     * SuperA's keys, derived by the SDK's own public API: saved to a temporary keystore and read
     * back from it.
     */
    static byte[][] keysOf(String passPhrase) throws Exception {
        File store = File.createTempFile("standin", ".p12");
        try {
            new RemoteAuthenticator(passPhrase, null).saveKeyInKeystore(store);
            char[] password = RemoteAuthenticator.BABUINO_FILE_PASSWORD.toCharArray();
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream in = new FileInputStream(store)) {
                ks.load(in, password);
            }
            Key kic = ks.getKey("kic", password);
            Key kid = ks.getKey("kid", password);
            return new byte[][] {kic.getEncoded(), kid.getEncoded()};
        } finally {
            store.delete();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "device-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                byte[] frame = new byte[256];
                new DataInputStream(s.getInputStream()).readFully(frame);
                byte[] answer = handle(frame);
                if (null != answer) {
                    OutputStream out = s.getOutputStream();
                    out.write(answer);
                    out.flush();
                }
            } catch (IOException e) {
                // a broken connection ends only that exchange
            }
        }
    }

    private void serveUdp() {
        byte[] rx = new byte[256];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(rx, rx.length);
                udp.receive(packet);
                byte[] frame = Arrays.copyOf(packet.getData(), 256);
                Arrays.fill(frame, packet.getLength(), 256, (byte) 0);
                byte[] answer = (0x3B == frame[0]) ? handle(frame) : null;
                if (null != answer) {
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // a broken datagram ends only that exchange
            }
        }
    }

    /** Answers one frame as the device does; null when the device stays silent. */
    public synchronized byte[] handle(byte[] frame) {
        Map<Integer, byte[]> top = parse(frame, 0, frame.length);
        try {
            if (top.containsKey(0x3B)) {
                return ping(parse(top.get(0x3B), 0, top.get(0x3B).length), top.get(0xE4));
            }
            return command(top);
        } catch (RuntimeException e) {
            return Util.stringToHexByte("E0026A02");
        }
    }

    // ---------------------------------------------------------------- ping and discovery

    private byte[] ping(Map<Integer, byte[]> request, byte[] extension) {
        byte[] id = Util.stringToHexByte(deviceId);
        byte[] shownName = name;
        byte[] named = null != extension ? extension : request.get(0xE4);
        if (null != named && !Arrays.equals(named, id)) {
            DeviceObject extender = objects.values().stream()
                    .filter(o -> o.tag.equals("000E") && Arrays.equals(o.fields.get(0xE4), named))
                    .findFirst().orElse(null);
            if (null == extender || null == extension) {
                return null;
            }
            id = named;
            shownName = extender.fields.get(0x08);
        }
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        tlv(v, 0xE4, id);
        tlv(v, 0x08, shownName);
        tlv(v, 0xA1, Util.stringToHexByte("00000100"));
        tlv(v, 0xA2, Util.stringToHexByte("03020100"));
        tlv(v, 0xA3, Util.stringToHexByte("00020100"));
        tlv(v, 0xA4, Util.stringToHexByte("00000001"));
        LocalDateTime now = now();
        tlv(v, 0xE5, bcd(now.getSecond(), now.getMinute(), now.getHour(),
                now.getDayOfWeek().getValue() % 7 + 1, now.getDayOfMonth(), now.getMonthValue(),
                now.getYear() - 2000));
        tlv(v, 0xE9, request.getOrDefault(0xE9, new byte[] {0x01}));
        try {
            tlv(v, 0x91, InetAddress.getByName(bindAddress).getAddress());
        } catch (IOException e) {
            tlv(v, 0x91, new byte[4]);
        }
        tlv(v, 0x97, new byte[] {(byte) (getTcpPort() >> 8), (byte) getTcpPort()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, 0x3B, v.toByteArray());
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- secured commands

    private byte[] command(Map<Integer, byte[]> top) {
        String requesterId = hex(top.get(0x80));
        DeviceObject requester = objects.get(requesterId);
        DeviceObject ra = null == requester || !requester.tag.equals("0002") ? null
                : objects.get(requester.hex(0x04));
        byte[] plain = null == ra || null == ra.kic || null == top.get(0x83) ? null : aes(ra.kic, top.get(0x83), false);
        Map<Integer, byte[]> secured = null == plain ? Map.of() : parse(plain, 0, plain.length);
        byte[] apdu = secured.get(0x81);
        byte[] counter = secured.get(0x88);
        if (null == apdu || null == counter || null == secured.get(0x82)
                || !Arrays.equals(mac(ra.kid, Arrays.copyOf(plain, apdu.length + 12)), secured.get(0x82))) {
            return Util.stringToHexByte("E0026AFC");
        }
        byte[] kic = ra.kic;
        byte[] kid = ra.kid;
        byte[] last = lastCounter.getOrDefault(requesterId, new byte[8]);
        if (Arrays.compareUnsigned(counter, last) <= 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            tlv(out, 0xE1, Util.stringToHexByte("6A00"));
            out.writeBytes(secure(kic, kid, last, new Answer("6A00")));
            return out.toByteArray();
        }
        lastCounter.put(requesterId, counter);
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        Map<Integer, byte[]> data = parse(apdu, 5, apdu.length);
        Answer answer = execute(requester, ins, p1, p2, data);
        String event = event(ins, data);
        if (null != event) {
            byte[] created = answer.data.toByteArray();
            byte[] object = data.containsKey(0x01) ? data.get(0x01)
                    : 0xA0 == ins && created.length >= 6 ? Arrays.copyOfRange(created, 2, 6) : top.get(0x80);
            appendLog(top.get(0x80), object, event, answer.sw);
        }
        return secure(kic, kid, counter, answer);
    }

    /** Log event of each state-changing instruction, null for the others. */
    private static String event(int ins, Map<Integer, byte[]> data) {
        String command = hex(data.get(0x13));
        switch (ins) {
            case 0xAB:
                return data.containsKey(0x01) ? "000B" : "000C";
            case 0xAD:
                return "03".equals(command) ? "0010" : "01".equals(command) ? "0013" : "0014";
            default:
                return EVENTS.get(ins);
        }
    }

    static final Map<Integer, String> EVENTS = Map.ofEntries(
            Map.entry(0xA0, "0002"), Map.entry(0xA1, "000F"), Map.entry(0xA2, "0005"),
            Map.entry(0xAA, "000A"), Map.entry(0xAC, "000D"), Map.entry(0xAF, "0011"),
            Map.entry(0xB0, "0012"), Map.entry(0xB3, "0011"), Map.entry(0xB5, "000F"));

    /** 85: 88 counter, 84 data and SW, 82 MAC over both, encrypted. */
    private static byte[] secure(byte[] kic, byte[] kid, byte[] counter, Answer answer) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        tlv(plain, 0x88, counter);
        answer.add(0x86, Util.stringToHexByte(answer.sw));
        tlv(plain, 0x84, answer.data.toByteArray());
        tlv(plain, 0x82, mac(kid, plain.toByteArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, 0x85, aes(kic, plain.toByteArray(), true));
        return out.toByteArray();
    }

    private Answer execute(DeviceObject requester, int ins, int p1, int p2, Map<Integer, byte[]> data) {
        DeviceObject target = objects.get(hex(data.get(0x01)));
        switch (ins) {
            case 0xA0:
                return create(p1, data);
            case 0xA1:
                return null == target ? new Answer("6AF9") : update(target, data);
            case 0xA2:
                return null == objects.remove(hex(data.get(0x01))) ? new Answer("6AF9") : new Answer("9000");
            case 0xA3:
                return null == target ? new Answer("6AF9") : read(target, p1, p2);
            case 0xA7:
                return readLog(((p1 & 0x7F) << 8) | p2, 0 != (p1 & 0x80) ? 8 : 1);
            case 0xAA:
                DeviceObject ra = null == target ? null : objects.get(target.hex(0x04));
                if (null == ra) {
                    return new Answer("6AF9");
                }
                ra.kic = data.get(0x90);
                ra.kid = data.get(0x91);
                return new Answer("9000");
            case 0xAB:
                return pin(requester, target, data);
            case 0xAC:
                if (null == target || !target.tag.equals("0005")) {
                    return new Answer("6AF9");
                }
                target.pin = null;
                target.fields.put(0x0E, new byte[] {0x55});
                target.fields.put(0x2B, target.fields.get(0x2A));
                return new Answer("9000");
            case 0xAD:
                return null == target ? new Answer("6AF9") : trigger(requester, target, data);
            case 0xAE:
                return null == target ? new Answer("6AF9") : new Answer("9000").add(0xE2, output(target, 0));
            case 0xAF:
                return new Answer(checkPin(requester, data.get(0x2E)));
            case 0xB0:
                String sw = checkPin(requester, data.get(0x2E));
                byte[] t = data.get(0xE5);
                if (sw.equals("9000")) {
                    clockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.of(2000 + bcd(t[6]),
                            bcd(t[5]), bcd(t[4]), bcd(t[2]), bcd(t[1]), bcd(t[0])));
                }
                return new Answer(sw);
            case 0xB1:
                return new Answer("9000").add(0xE3, int4(Math.min(logCount, LOG_SLOTS)));
            case 0xB2:
                return scan(hex(data.get(0x0C)), data.containsKey(0x01) ? hex(data.get(0x01)) : "00000000");
            case 0xB3:
                sw = checkPin(requester, data.get(0x2E));
                if (sw.equals("9000")) {
                    objects.keySet().removeIf(id -> !List.of(SUPERA_ID, SUPERA_LA_ID, SUPERA_RA_ID).contains(id));
                }
                return new Answer(sw);
            case 0xB4:
                return getData(p1, data);
            case 0xB5:
                sw = checkPin(requester, data.get(0x2E));
                return sw.equals("9000") ? putData(p1, data) : new Answer(sw);
            case 0xB6:
                for (DeviceObject beacon : objects.values()) {
                    if (beacon.tag.equals("000B") && Arrays.equals(currentEid(beacon), data.get(0x5F))) {
                        return new Answer("9000").add(0x5D, beacon.fields.get(0x5D));
                    }
                }
                return new Answer("6A52");
            default:
                return new Answer("6D00");
        }
    }

    private Answer create(int type, Map<Integer, byte[]> data) {
        String tag = String.format("%04X", type);
        if (!LAYOUTS.containsKey(tag) || tag.equals("0002") || tag.equals("0005") || tag.equals("0006")) {
            return new Answer("6B00");
        }
        String id = String.format("%08X", nextId++);
        DeviceObject created = new DeviceObject(tag, id);
        if (data.containsKey(0x70)) {
            created.fields.put(0x70, data.get(0x70));
        }
        if (data.containsKey(0x90)) {
            String raId = String.format("%08X", nextId++);
            DeviceObject ra = new DeviceObject("0006", raId);
            ra.kic = data.get(0x90);
            ra.kid = data.get(0x91);
            ra.fields.put(0x0D, Util.stringToHexByte(id));
            objects.put(raId, ra);
            created.fields.put(0x04, Util.stringToHexByte(raId));
        }
        objects.put(id, created);
        return new Answer("9000").add(0x01, Util.stringToHexByte(id));
    }

    private Answer update(DeviceObject target, Map<Integer, byte[]> data) {
        for (Map.Entry<Integer, byte[]> field : data.entrySet()) {
            int tag = field.getKey();
            byte[] value = field.getValue();
            if (tag == 0x68 || tag == 0x69) {
                target.fields.put(tag << 8 | (value[0] & 0xFF), Arrays.copyOfRange(value, 1, value.length));
            } else if (tag == 0x2E) {
                target.pin = value;
            } else if (tag != 0x01) {
                target.fields.put(tag, value);
            }
        }
        return new Answer("9000");
    }

    private Answer read(DeviceObject target, int p1, int p2) {
        Answer answer = new Answer("9000");
        if (0x00 == p1) {
            int[] layout = LAYOUTS.get(target.tag);
            for (int i = 0; i < layout.length; i += 2) {
                answer.add(layout[i], target.fields.get(layout[i]));
            }
        } else if (0x01 == p1 && target.tag.equals("0004")) {
            answer.add(0x40, target.fields.getOrDefault(0x40, new byte[84]));
        } else if ((0x80 == p1 || 0x81 == p1) && target.tag.equals("000D")) {
            int tag = 0x80 == p1 ? 0x68 : 0x69;
            answer.add(tag, target.fields.getOrDefault(tag << 8 | p2, new byte[128]));
        } else if (0x82 == p1 && target.tag.equals("000D")) {
            answer.add(0x6D, target.fields.getOrDefault(0x6D, new byte[80]));
        } else {
            return new Answer("6B00");
        }
        return answer;
    }

    /** Set (01 names the PIN object) or change (the requester's own, 2E checked) a PIN. */
    private Answer pin(DeviceObject requester, DeviceObject target, Map<Integer, byte[]> data) {
        if (null == target) {
            if (data.containsKey(0x01)) {
                return new Answer("6AF9");
            }
            String sw = checkPin(requester, data.get(0x2E));
            if (!sw.equals("9000")) {
                return new Answer(sw);
            }
            target = objects.get(requester.hex(0x03));
        }
        target.pin = data.get(0x2F);
        target.fields.put(0x0E, new byte[] {(byte) 0xAA});
        target.fields.put(0x2B, target.fields.get(0x2A));
        return new Answer("9000");
    }

    /** Checks a PIN against the requester's local authenticator, counting down on a wrong one. */
    private String checkPin(DeviceObject requester, byte[] pin) {
        DeviceObject la = objects.get(requester.hex(0x03));
        if (null == la || null == la.pin) {
            return "6A82";
        }
        int retries = la.fields.get(0x2B)[0] & 0xFF;
        if (0 == retries) {
            return "6A81";
        }
        if (!Arrays.equals(la.pin, pin)) {
            la.fields.put(0x2B, new byte[] {(byte) (retries - 1)});
            return "6A80";
        }
        la.fields.put(0x2B, la.fields.get(0x2A));
        return "9000";
    }

    private Answer trigger(DeviceObject requester, DeviceObject door, Map<Integer, byte[]> data) {
        int security = door.fields.get(0x14)[0] & 0xFF;
        if (0x01 == (security & 0x7F)) {
            String sw = checkPin(requester, data.get(0x2E));
            if (!sw.equals("9000")) {
                return new Answer(sw);
            }
        }
        if (0 != (security & 0x80)) {
            DeviceObject beacon = objects.get(door.hex(0x56));
            byte[] eid = null == beacon ? null : currentEid(beacon);
            byte[] list = data.getOrDefault(0x57, new byte[0]);
            boolean listed = false;
            for (int i = 0; null != eid && i + 8 <= list.length; i += 8) {
                listed |= Arrays.equals(eid, Arrays.copyOfRange(list, i, i + 8));
            }
            if (!listed) {
                return new Answer("6985");
            }
        }
        return switched(data.getOrDefault(0x13, new byte[1])[0], output -> door.fields.put(0xE2, output));
    }

    /**
     * Switches an output: 01 on, 02 off, 03 a pulse (on while it lasts, then off). Answers the
     * output during the command and stores the one it leaves.
     */
    private static Answer switched(byte command, Consumer<byte[]> store) {
        byte[] shown = int4(0x02 == command ? 0 : 1);
        store.accept(0x03 == command ? int4(0) : shown);
        return new Answer("9000").add(0xE2, shown);
    }

    /** The output or measure of an object, 4 bytes; depth bounds a loop of function blocks. */
    private byte[] output(DeviceObject target, int depth) {
        switch (target.tag) {
            case "000A":
                byte[] reading = Util.stringToHexByte(sensorReadings.getOrDefault(target.hex(0x70), "00000000"));
                target.fields.put(0xE2, Arrays.copyOf(reading, 4));
                break;
            case "000C":
                int index = 0;
                byte[] inputs = target.fields.get(0x65);
                for (int i = 0; i < 4 && depth < 8; i++) {
                    DeviceObject input = objects.get(Util.bytesToHexString(Arrays.copyOfRange(inputs, 4 * i, 4 * i + 4)));
                    if (null != input && 0 != Arrays.compare(output(input, depth + 1), new byte[4])) {
                        index |= 1 << i;
                    }
                }
                int operation = Integer.parseInt(target.hex(0x66), 16);
                target.fields.put(0xE2, int4((operation >> (15 - index)) & 1));
                break;
            case "000D":
                target.fields.put(0xE2, Arrays.copyOf(target.fields.getOrDefault(0x69 << 8, new byte[4]), 4));
                break;
            default:
                break;
        }
        return target.fields.getOrDefault(0xE2, new byte[4]);
    }

    private Answer scan(String tag, String startId) {
        Answer answer = new Answer("9000");
        List<String> ids = objects.values().stream().filter(o -> o.tag.equals(tag)).map(o -> o.hex(0x01))
                .filter(id -> id.compareTo(startId) > 0).sorted().toList();
        for (int i = 0; i < Math.min(16, ids.size()); i++) {
            answer.add(0x01, Util.stringToHexByte(ids.get(i)));
        }
        if (ids.size() <= 16) {
            answer.add(0x01, Util.stringToHexByte("FFFFFFFF"));
        }
        return answer;
    }

    private Answer getData(int p1, Map<Integer, byte[]> data) {
        Answer answer = new Answer("9000");
        if (0x01 == p1) {
            String type = hex(data.get(0x70));
            if (null == type) {
                byte[] values = new byte[56];
                for (int i = 0; i < 8; i++) {
                    System.arraycopy(gpio[i], 0, values, 4 * i, 4);
                }
                return answer.add(0xE8, values);
            }
            byte[] reading = Util.stringToHexByte(sensorReadings.getOrDefault(type, ""));
            boolean single = type.compareTo("02") >= 0 && type.compareTo("07") <= 0;
            return answer.add(0xE8, Arrays.copyOf(reading, single ? 4 : 56));
        }
        if (0x02 == p1) {
            return answer.add(0x98, ssid);
        }
        if (0x03 == p1) {
            return answer.add(0x1A, batteryStatus).add(0x1B, mqttStatus);
        }
        return new Answer("6B00");
    }

    private Answer putData(int p1, Map<Integer, byte[]> data) {
        if (0x01 == p1) {
            int num = data.get(0x0F)[0] & 0x07;
            return switched(data.get(0x13)[0], output -> gpio[num] = output);
        }
        if (0x02 == p1) {
            ssid = data.getOrDefault(0x98, ssid);
            wifiPassword = data.getOrDefault(0x99, wifiPassword);
        } else if (0x04 == p1) {
            name = data.getOrDefault(0x08, name);
            if (data.containsKey(0x1A)) {
                batteryStatus[0] = data.get(0x1A)[0];
            }
            if (data.containsKey(0x1B)) {
                mqttStatus[0] = data.get(0x1B)[0];
            }
        } else {
            return new Answer("6B00");
        }
        return new Answer("9000");
    }

    // ---------------------------------------------------------------- audit log and clock

    private LocalDateTime now() {
        return LocalDateTime.now().plus(clockOffset);
    }

    private void appendLog(byte[] requester, byte[] object, String event, String sw) {
        LocalDateTime t = now();
        byte[] s = bcd(t.getYear() - 2000, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute());
        byte[] stamp = {s[0], (byte) (s[1] << 3 | (s[2] & 0xFF) >> 3), (byte) ((s[2] & 7) << 5 | (s[3] & 0xFF) >> 1),
                (byte) ((s[3] & 1) << 7 | s[4])};
        log[logCount++ % LOG_SLOTS] = Util.stringToHexByte(Util.bytesToHexString(requester)
                + Util.bytesToHexString(object) + event + sw + Util.bytesToHexString(stamp));
    }

    /** Logs count updates of SuperA by itself, as that many commands would; tests fill the table with it. */
    public synchronized void appendLog(int count) {
        for (int i = 0; i < count; i++) {
            appendLog(Util.stringToHexByte(SUPERA_ID), Util.stringToHexByte(SUPERA_ID), "000F", "9000");
        }
    }

    private Answer readLog(int index, int count) {
        Answer answer = new Answer("9000");
        for (int i = 0; i < count; i++) {
            byte[] entry = log[(index + i) % LOG_SLOTS];
            if (null == entry) {
                entry = new byte[16];
                Arrays.fill(entry, (byte) 0xFF);
            }
            answer.add(0x50, entry);
        }
        return answer;
    }

    // ---------------------------------------------------------------- beacons

    private static byte[] currentEid(DeviceObject beacon) {
        byte[] key = beacon.fields.get(0x58);
        byte[] counter = beacon.fields.getOrDefault(0x5B, new byte[4]);
        return null == key ? null : eddystoneEid(key, beacon.fields.get(0x5A)[0], counter);
    }

    /**
     * Eddystone ephemeral identifier: an AES-128 temporary key from the identity key and the upper
     * counter bytes, then AES of the counter with its low k bits cleared; the first 8 bytes.
     */
    public static byte[] eddystoneEid(byte[] identityKey, int k, byte[] counter) {
        byte[] keyData = new byte[16];
        keyData[11] = (byte) 0xFF;
        keyData[14] = counter[0];
        keyData[15] = counter[1];
        byte[] temporaryKey = ecb(identityKey, keyData);
        long ts = (((counter[0] & 0xFFL) << 24) | ((counter[1] & 0xFF) << 16) | ((counter[2] & 0xFF) << 8)
                | (counter[3] & 0xFF)) & ~((1L << k) - 1);
        byte[] eidData = new byte[16];
        eidData[11] = (byte) k;
        System.arraycopy(int4((int) ts), 0, eidData, 12, 4);
        return Arrays.copyOf(ecb(temporaryKey, eidData), 8);
    }

    // ---------------------------------------------------------------- encoding and crypto

    /** Simple TLVs of buf[from..to) by tag, stopping at a 00 tag or a length past the end. */
    static Map<Integer, byte[]> parse(byte[] buf, int from, int to) {
        Map<Integer, byte[]> out = new LinkedHashMap<>();
        int i = from;
        while (i + 1 < to && 0 != buf[i] && i + 2 + (buf[i + 1] & 0xFF) <= to) {
            int len = buf[i + 1] & 0xFF;
            out.putIfAbsent(buf[i] & 0xFF, Arrays.copyOfRange(buf, i + 2, i + 2 + len));
            i += 2 + len;
        }
        return out;
    }

    static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.writeBytes(value);
    }

    private static String hex(byte[] value) {
        return null == value ? null : Util.bytesToHexString(value);
    }

    private static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] bcd(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) ((values[i] / 10) << 4 | values[i] % 10);
        }
        return out;
    }

    private static int bcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    /** AES-128-CBC, IV zero, with 80 00.. padding added on encryption and removed on decryption. */
    static byte[] aes(byte[] key, byte[] in, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
            if (encrypt) {
                return cipher.doFinal(pad(in));
            }
            if (0 != in.length % 16) {
                return null;
            }
            byte[] plain = cipher.doFinal(in);
            int end = plain.length - 1;
            while (end >= 0 && 0 == plain[end]) {
                end--;
            }
            return end < 0 || (byte) 0x80 != plain[end] ? null : Arrays.copyOf(plain, end);
        } catch (Exception e) {
            return null;
        }
    }

    /** First 8 bytes of the last AES-128-CBC block of the padded data. */
    static byte[] mac(byte[] key, byte[] in) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
            byte[] out = cipher.doFinal(pad(in));
            return Arrays.copyOfRange(out, out.length - 16, out.length - 8);
        } catch (Exception e) {
            return new byte[8];
        }
    }

    private static byte[] ecb(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pad(byte[] in) {
        byte[] out = Arrays.copyOf(in, (in.length / 16 + 1) * 16);
        out[in.length] = (byte) 0x80;
        return out;
    }

    // ---------------------------------------------------------------- run by hand

    /**
     * Options: --bind ADDRESS --port TCP --udp PORT --id DEVICEID --pass PHRASE
     * --sensor TYPE=HEX (repeatable) --mqtt tcp://HOST:PORT --broker PORT (starts a broker here).
     */
    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.tcpPort = 8081;
        int brokerPort = -1;
        int tlsPort = -1;
        File keyStore = null;
        String storePass = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--bind" -> device.bindAddress = value;
                case "--port" -> device.tcpPort = Integer.parseInt(value);
                case "--udp" -> device.udpPort = Integer.parseInt(value);
                case "--id" -> device.deviceId = value;
                case "--pass" -> device.passPhrase = value;
                case "--sensor" -> device.sensorReadings.put(value.substring(0, 2), value.substring(3));
                case "--mqtt" -> device.mqttBroker = value;
                case "--broker" -> brokerPort = Integer.parseInt(value);
                case "--tls" -> tlsPort = Integer.parseInt(value);
                case "--keystore" -> keyStore = new File(value);
                case "--storepass" -> storePass = value;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (brokerPort >= 0) {
            MqttSide.startBroker(device.bindAddress, brokerPort, tlsPort, keyStore, storePass);
            device.mqttBroker = "tcp://" + device.bindAddress + ":" + brokerPort;
        }
        device.start();
        System.out.println("Device stand-in " + device.deviceId + " on " + device.bindAddress + ":"
                + device.getTcpPort() + (device.udpPort >= 0 ? ", discovery on UDP " + device.udpPort : "")
                + (null != device.mqttBroker ? ", MQTT via " + device.mqttBroker : "")
                + (brokerPort >= 0 && null != keyStore ? ", TLS MQTT on port " + tlsPort : ""));
        Thread.currentThread().join();
    }
}
