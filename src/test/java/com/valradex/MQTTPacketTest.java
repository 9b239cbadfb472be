/*
 * Checks the MQTT client's packet encoding byte for byte against the MQTT 3.1.1 layout, and checks
 * how it parses received packets. Outgoing packets are built from flags and parameters and
 * compared as hex strings. Incoming ones are built from raw bytes and a length, and bad input must
 * raise MQTTException with a specific reason.
 */
package com.valradex;

import static org.junit.jupiter.api.Assertions.*;

import com.sdk.Util;
import org.junit.jupiter.api.Test;

/** The bytes of the client's MQTT control packets and the checks on the packets it receives. */
class MQTTPacketTest {

    @Test
    void connectCarriesFlagsKeepAliveAndPayload() throws MQTTException {
        MQTTConnectFlags flags = new MQTTConnectFlags();
        flags.cleanSession = true;
        flags.userNameFlag = true;
        flags.userPassword = true;
        MQTTConnectParameters p = new MQTTConnectParameters();
        p.setConnectFlags(flags);
        p.setClientId("c1");
        p.setKeepAlive((short) 60);
        p.setUserName("u");
        p.setPassword("pw");
        // Fixed header 0x10 has remaining length 21. Then come protocol name "MQTT", level 4,
        // flags C2 (user name 0x80, password 0x40, clean session 0x02) and keep-alive 60. Last are
        // the client id, user name and password, each with a two-byte length.
        assertEquals("1015" + "00044D515454" + "04" + "C2" + "003C" + "00026331" + "000175" + "00027077",
                Util.bytesToHexString(new MQTTConnectControlPacket(p).getBytes()));

        flags.userNameFlag = false;
        flags.userPassword = false;
        flags.willFlag = true;
        flags.willQoS = 1;
        p.setWillTopic("t");
        p.setWillMessage("m");
        // Flags 0E are clean session 0x02, will 0x04 and will QoS 1 in bits 4–3 (0x08). The will
        // topic and message replace the user name and password, so the remaining length drops to
        // 20.
        assertEquals("1014" + "00044D515454" + "04" + "0E" + "003C" + "00026331" + "000174" + "00016D",
                Util.bytesToHexString(new MQTTConnectControlPacket(p).getBytes()));
        // QoS 3 is reserved in MQTT, so building the packet fails with INCORRECT_QOS.
        flags.willQoS = 3;
        assertEquals(MQTTException.MQTT_EXCEPTION_INCORRECT_QOS,
                assertThrows(MQTTException.class, () -> new MQTTConnectControlPacket(p)).getReason());
    }

    @Test
    void publishPutsQoSInBits2And1() throws MQTTException {
        MQTTPublishFlags flags = new MQTTPublishFlags();
        flags.qos = 2;
        flags.retainFlag = true;
        MQTTPublishControlPacket publish = new MQTTPublishControlPacket(flags, "t", new byte[] {7}, 0, 1);
        // The packet assigns its own identifier, so the expected bytes take it from the packet.
        String id = String.format("%04X", publish.getPacketIdentifier());
        // 0x35 is PUBLISH 0x30 plus QoS 2 in bits 2–1 (0x04) plus retain 0x01. The remaining
        // length of 6 is topic 3, identifier 2 and payload 1.
        assertEquals("3506" + "000174" + id + "07", Util.bytesToHexString(publish.getBytes()));
        flags.qos = 3;
        assertEquals(MQTTException.MQTT_EXCEPTION_INCORRECT_QOS, assertThrows(MQTTException.class,
                () -> new MQTTPublishControlPacket(flags, "t", new byte[] {7}, 0, 1)).getReason());
    }

    @Test
    void subscribePingAndDisconnectBytes() throws MQTTException {
        MQTTSubscribeTopic topic = new MQTTSubscribeTopic();
        topic.setTopic("a/b");
        topic.setQoS((byte) 1);
        MQTTSubscribeControlPacket subscribe = new MQTTSubscribeControlPacket(new MQTTSubscribeTopic[] {topic});
        String id = String.format("%04X", subscribe.getPacketIdentifier());
        // 0x82 is SUBSCRIBE with the required low bits 0010. The remaining length of 8 is
        // identifier 2, topic "a/b" with its length 5, and requested QoS 1.
        assertEquals("8208" + id + "0003612F62" + "01", Util.bytesToHexString(subscribe.getBytes()));
        assertEquals("C000", Util.bytesToHexString(new MQTTPingRequestControlPacket().getBytes()));
        assertEquals("E000", Util.bytesToHexString(new MQTTDisconnectControlPacket().getBytes()));
    }

    @Test
    void pingResponseAcceptedOnlyWhenD000() throws MQTTException {
        // A ping response must be exactly D0 00. A wrong type, a non-zero remaining length or a
        // buffer shorter than two bytes each raise MQTTException.
        new MQTTPingResponseControlPacket(new byte[] {(byte) 0xD0, 0}, 2);
        assertEquals(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR, assertThrows(MQTTException.class,
                () -> new MQTTPingResponseControlPacket(new byte[] {(byte) 0x90, 0}, 2)).getReason());
        assertEquals(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN, assertThrows(MQTTException.class,
                () -> new MQTTPingResponseControlPacket(new byte[] {(byte) 0xD0, 1}, 2)).getReason());
        assertThrows(MQTTException.class, () -> new MQTTPingResponseControlPacket(new byte[] {(byte) 0xD0}, 1));
    }

    @Test
    void bytesOf0x80AndAboveAndPacketIdentifiersPastFFFF() throws MQTTException {
        // The identifier 0x0180 contains a byte of 0x80 or above, which must be read as unsigned
        // to give 384.
        MQTTPubAckControlPacket ack = new MQTTPubAckControlPacket(new byte[] {0x40, 2, 0x01, (byte) 0x80}, 4);
        assertEquals(0x0180, ack.getPubAckPacketIdentifier());
        assertArrayEquals(new byte[] {0x01, (byte) 0x80}, ack.getVariableHeaderBytes());
        MQTTControlPacket packet = new MQTTControlPacket();
        packet.appendToPayload((byte) 0xC1);
        assertArrayEquals(new byte[] {(byte) 0xC1}, packet.getPayloadBytes());
        // Increasing the identifier 65536 times forces a wrap past 0xFFFF. MQTT does not allow
        // packet identifier 0, so the wrap must skip it.
        for (int i = 0; i < 0x10000; i++) {
            packet.increasePacketIdentifier();
            assertNotEquals(0, packet.getPacketIdentifier());
        }
    }

    @Test
    void subAckReadsReturnCodesAfterThePacketIdentifier() throws MQTTException {
        // 90 04 is SUBACK with remaining length 4. Identifier 0x0080 is 128, followed by return
        // codes 00 and 80, where 0x80 is the MQTT failure code.
        MQTTSubAckControlPacket ack = new MQTTSubAckControlPacket(Util.stringToHexByte("9004008000" + "80"), 6);
        assertEquals(128, ack.getSubAckPacketIdentifier());
        assertArrayEquals(new byte[] {0x00, (byte) 0x80}, ack.getReturnCodeList());
    }
}
