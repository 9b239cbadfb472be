package com.sdk;

/**
 * A run of top-level TLVs with no header of its own: the children of a BerTlv, written one after
 * the other.
 */
public class TlvBuff extends BerTlv {

    public TlvBuff() {
        super((byte) 0);
    }

    /**
     * Writes only the children and returns their byte count, or -1 if they do not fit.
     */
    @Override
    public int toArray(byte[] out, int offset) {
        byte[] buffer = new byte[out.length - offset + 2];
        int len = super.toArray(buffer, 0) - 2;
        if (len >= 0) {
            System.arraycopy(buffer, 2, out, offset, len);
        }
        return len < 0 ? -1 : len;
    }

    @Override
    public String toString() {
        byte[] buffer = new byte[256];
        toArray(buffer, 0);
        return Util.bytesToHexString(buffer).substring(0, getLen() << 1);
    }
}
