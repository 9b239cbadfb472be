/*
 * Exercises the in-memory building blocks: Util conversions, TlvBuff and BerTlv framing and
 * lookup, Apdu serialization and the wildcard rule of Command.checkResult. It also covers the
 * RemoteAuthenticator encrypt and MAC round trip and its transaction counter. Each test builds its
 * data inline and shares no state with the others.
 */
package com.sdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The conversions, TLV framing and security rules every command rests on; no device needed. */
class CodecTest {

    @Test
    void utilConvertsNamesHexAndBcd() {
        String name = Util.stringToHexAscii("Door A", 32);
        // The 32 bytes come out as 64 hex digits, zero-padded after the six ASCII bytes of the
        // name, and hexStringtoAscii stops at the first 00.
        assertEquals(64, name.length());
        assertTrue(name.startsWith("446F6F7220410000"));
        assertEquals("Door A", Util.hexStringtoAscii(name));
        assertEquals("ABCDEFGH", Util.hexStringtoAscii(Util.stringToHexAscii("ABCDEFGHIJ", 8)));
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x0F}, Util.stringToHexByte("ab0F"));
        assertEquals("AB0F", Util.bytesToHexString(new byte[] {(byte) 0xAB, 0x0F}));
        assertEquals(25, Util.fromBCDtoByte((byte) 0x25));
        assertEquals("25", Util.fromBytetoBCD((byte) 25));
        // %02d pads a single digit, so 7 gives "07".
        assertEquals("07", Util.fromBytetoBCD((byte) 7));
    }

    @Test
    void tlvBuffBuildsAndParsesACommandFrame() {
        TlvBuff frame = new TlvBuff();
        frame.addTlv((byte) 0x80, "00000003");
        frame.addEmptyBerTlv((byte) 0x83);
        frame.appendTlv(new SimpleTlv((byte) 0x81, "ACA30000"));
        frame.appendTlv((byte) 0x88, "0000000000000001");
        // In 8310, the empty 83 element has grown to 16 bytes because the 6-byte 81 element and
        // the 10-byte 88 element were nested into it, which is why 88 is found under 83 after
        // parsing.
        String hex = "800400000003" + "8310" + "8104ACA30000" + "88080000000000000001";
        assertEquals(hex, frame.toString());
        byte[] out = new byte[64];
        assertEquals(hex.length() / 2, frame.toArray(out, 0));

        TlvBuff parsed = new TlvBuff();
        parsed.parse(out, 0, hex.length() / 2);
        assertEquals("00000003", parsed.lookUpFirstTlvOccurrence((byte) 0x80).toString());
        BerTlv command = (BerTlv) parsed.lookUpFirstTlvOccurrence((byte) 0x83);
        assertEquals("0000000000000001", command.lookUpFirstTlvOccurrence((byte) 0x88).toString());
        // There is no second 80 element, so index 2 gives null.
        assertNull(parsed.lookUpTlv((byte) 0x80, 2));

        byte[] ping = Util.stringToHexByte("3B09" + "8104ACA5555A" + "E90101" + "0000");
        // The length byte 09 covers the 6-byte 81 element and the 3-byte E9 element, so with its 2
        // header bytes the frame spans 11 bytes and leaves out the trailing 0000.
        BerTlv answer = new BerTlv(ping, 0, Atlv.getLen(ping, 0) + 2);
        assertEquals("01", answer.lookUpFirstTlvOccurrence((byte) 0xE9).toString());
    }

    @Test
    void tlvLengthsSearchAndSimpleElements() {
        assertEquals(256, TLV.getTLVLen("0F80" + "00".repeat(128), 0));
        assertEquals(-1, TLV.findTLV((byte) 0x0E, Util.stringToHexByte("0101AA"), 0, 1));
        SimpleTlv element = new SimpleTlv((byte) 0);
        element.toTlv(Util.stringToHexByte("0E02AABB"), 0, 4);
        // toString of a SimpleTlv gives only the value, without tag and length.
        assertEquals("AABB", element.toString());
    }

    @Test
    void apduAndResultPattern() {
        Apdu apdu = new Apdu("ACA30000");
        apdu.addTlv((byte) 0x01, "0000000A");
        apdu.addTlv((byte) 0x0E, "AA");
        // Lc 09 counts the 6-byte 01 element and the 3-byte 0E element; the 4 header bytes, Lc and
        // the data make the 14 bytes that toArray writes.
        assertEquals("ACA30000" + "09" + "01040000000A" + "0E01AA", apdu.toString());
        byte[] out = new byte[14];
        apdu.toArray(out, 0);
        assertEquals(apdu.toString(), Util.bytesToHexString(out));
        apdu.setP1((byte) 0x81);
        assertTrue(apdu.toString().startsWith("ACA38100"));

        Command c = new Command();
        // checkResult returns false on a match and true otherwise. ? stands for any one character,
        // a shorter response or a different digit mismatches, letter case counts, and an empty
        // pattern matches everything.
        assertFalse(c.checkResult("9000", "9?00"));
        assertFalse(c.checkResult("9F00", "9?00"));
        assertTrue(c.checkResult("900", "9?00"));
        assertTrue(c.checkResult("6A80", "9?00"));
        assertTrue(c.checkResult("9a00", "9A00"));
        assertFalse(c.checkResult("anything", ""));
    }

    @Test
    void remoteAuthenticatorSecuresAndVerifiesBothWays() {
        RemoteAuthenticator ra = new RemoteAuthenticator("pass phrase", null);
        ra.activateDerivedKeys();

        TlvBuff frame = new TlvBuff();
        frame.addTlv((byte) 0x80, "00000003");
        frame.addEmptyBerTlv((byte) 0x83);
        frame.appendTlv(new SimpleTlv((byte) 0x81, "ACA30000"));
        frame.appendTlv((byte) 0x88, "0000000000000001");
        frame.applySecurity(ra, (byte) 0x83, (byte) 0x01, (short) 0x1618);
        byte[] out = new byte[256];
        int len = frame.toArray(out, 0);
        // The 6-byte counter TLV and the 2-byte 83 header stay plain, while the 26 bytes of 81, 88
        // and the 8208 MAC element become 32 bytes of cipher text.
        assertEquals(6 + 2 + 32, len);
        byte[] plain = ra.decrypt(out, 8, 32);
        assertEquals("8104ACA30000" + "88080000000000000001" + "8208", Util.bytesToHexString(plain).substring(0, 36));
        // The MAC covers the first 16 plain bytes, the 81 and 88 elements, and sits after the 8208
        // header at offset 18.
        assertTrue(ra.verifyMac(plain, 0, 16, plain, 18));

        RemoteAuthenticator other = new RemoteAuthenticator("another phrase", null);
        other.activateDerivedKeys();
        len = answer(ra, ra, out);
        TlvBuff parsed = new TlvBuff();
        assertTrue(parsed.parseAndDecrypt(ra, out, 0, len));
        assertFalse(new Command().checkResult(parsed.toString(), Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE));
        // parseAndDecrypt returns false for an answer whose MAC was made with other keys.
        len = answer(other, ra, out);
        assertFalse(new TlvBuff().parseAndDecrypt(ra, out, 0, len));
    }

    /** A success answer MAC'd with macKeys and encrypted with cipherKeys, as the device sends it. */
    private static int answer(RemoteAuthenticator macKeys, RemoteAuthenticator cipherKeys, byte[] out) {
        BerTlv reply = new BerTlv((byte) 0x85);
        reply.addTlv((byte) 0x88, "0000000000000001");
        BerTlv data = new BerTlv((byte) 0x84);
        data.addTlv((byte) 0x86, "9000");
        reply.addTlv(data);
        reply.appendMac(macKeys);
        TlvBuff answer = new TlvBuff();
        answer.addTlv(reply.encrypt(cipherKeys));
        return answer.toArray(out, 0);
    }

    @Test
    void transactionCounterCarries() {
        RemoteAuthenticator ra = new RemoteAuthenticator("pass phrase", null);
        assertEquals("0000000000000001", ra.getTransactionCounter());
        // syncro takes the 8 bytes at offset 2 and adds one, so 000000000101FFFF plus 1 carries
        // into 0000000001020000.
        ra.syncro(Util.stringToHexByte("8808000000000101FFFF"), 2);
        assertEquals("0000000001020000", ra.getTransactionCounter());
        // The all-F counter plus one wraps to zero.
        ra.syncro(Util.stringToHexByte("FFFFFFFFFFFFFFFF"), 0);
        assertEquals("0000000000000000", ra.getTransactionCounter());
    }
}
