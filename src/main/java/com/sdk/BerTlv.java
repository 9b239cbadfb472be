/*
 * Builds and parses nested tag-length-value trees, in which each BerTlv holds an array of child
 * elements and SimpleTlv.isSimpleTlv on the tag decides whether a child is a SimpleTlv leaf or
 * another BerTlv. The parsers (the byte-array constructor, toTlv, parse and parseAndDecrypt) walk
 * a buffer using Atlv's one-byte length header, check each element with valueLen, and stop at the
 * first element that overruns. Encoding goes through toArray, which writes the header and then
 * each child in order; toString, appendMac and encrypt are all built on it. The security methods
 * use a RemoteAuthenticator to add and check a DATA_TAG_MAC child and to replace a subtree with
 * its encrypted SimpleTlv.
 */
package com.sdk;

public class BerTlv extends Atlv {

    /**
     * Children in insertion order. The array is null until the first addTlv or setValue, and
     * addTlv replaces it with a new array each time.
     */
    private Atlv[] value;
    
    /**
     * Returns the index of the occurrence-th child with tag tlvReq, counting from 1, or -1 when
     * there are fewer matches or occurrence is not positive. For child tags [01,05,01], occurrence
     * 2 gives index 2.
     */
    private int lookUpTlvPos(byte tlvReq, byte occurrence) {
        int res = -1;
        if (occurrence > 0) {
            int n = 0;
            int pos = 0;
            for (int i = 0; i < value.length && n < occurrence; i++) {
                if (tlvReq == (value[i].tag)) {
                    n++;
                    pos = i;
                }
            }
            if (n == occurrence) {
               res = pos;
            }
        }
        return res;
    }
    
    /**
     * Empty container; getLen stays 0 until a child is added.
     */
    public BerTlv(byte inTag) { tag = inTag;}

    /**
     * Returns the value length of the element whose header is at pos if the header and value both
     * end by end, otherwise -1. For bytes 01 04 plus four value bytes at pos 0, end 6 gives 4,
     * while end 5 gives -1.
     */
    private static int valueLen(byte[] tlvArray, int pos, int end) {
        if (pos < 0 || end > tlvArray.length || pos + 1 >= end) {
            return -1;
        }
        int l = getLen(tlvArray, pos);
        return (pos + getLenSize(tlvArray, pos) + 1 + l <= end) ? l : -1;
    }
        
    /**
     * The tag at offset becomes this element's tag and its length byte is skipped, so len here
     * covers the whole element including its header; in parse, len covers only the children.
     */
    public BerTlv(byte[] tlvArray, int offset, int len) {
        byte t;
        Atlv tlvObject;
        int i = offset;
        int tlvLen;
        tag = tlvArray[i];
        tlvLen = getLen(tlvArray, i);                
        i += getLenSize(tlvArray, i) + 1;
        while (i < len + offset) {
            tlvLen = valueLen(tlvArray, i, len + offset);
            // Stops at the first element that would run past the span, keeping any children
            // already parsed.
            if (tlvLen < 0) {
                break;
            }
            t = tlvArray[i];
            i+= getLenSize(tlvArray, i) + 1;
            // Leaf tags become a SimpleTlv; any other tag is parsed recursively over its own value
            // span.
            if (SimpleTlv.isSimpleTlv(t)) 
                tlvObject = new SimpleTlv(t, tlvArray, i, tlvLen);
            else {
                tlvObject = new BerTlv(t);
                ((BerTlv) tlvObject).parse(tlvArray, i, tlvLen);
            }
            // addTlv stores a clone, so the tree does not keep the object built here.
            addTlv(tlvObject);
            i+=tlvLen;
        }
    }
        
    /**
     * Adds each child's value length plus 2 for its header, so nested containers count their full
     * encoding; children with 4-byte and 1-byte values give 9. toArray writes this total as one
     * byte, so a total above 255 keeps only its low 8 bits in the header.
     */
    public int getLen() {
        int len = 0;
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
               len += value[i].getLen() + 2;
            }
        }
        return len;
    }
        
    /**
     * Shallow array clone: later changes to the caller's array do not affect this element, but the
     * elements themselves are shared.
     */
    public void setValue(Atlv[] tlvValue){        
        value = tlvValue.clone();              
    }
    
    /**
     * Adds tlvValue to the last child rather than to this element, then returns this element's new
     * getLen. Returns -1 when there are no children, tlvValue is null, or the last child is not a
     * BerTlv.
     */
    public int appendTlv(Atlv tlvValue) {
        int res = -1;
        if (null != value && null != tlvValue && value[value.length - 1] instanceof BerTlv) {
            ((BerTlv) value[value.length - 1]).addTlv(tlvValue);
            res = getLen();
        }
        return res;
    }
    
    public int appendTlv(byte tag, byte[] inValue){        
        SimpleTlv aTlv = new SimpleTlv(tag, inValue);        
        return appendTlv(aTlv);
    }
    
    /**
     * The String overloads read inValue as hex digits and turn it into bytes with
     * Util.stringToHexByte.
     */
    public int appendTlv(byte tag, String inValue){        
        SimpleTlv aTlv = new SimpleTlv(tag, Util.stringToHexByte(inValue));        
        return appendTlv(aTlv);
    }
    
    /**
     * These overloads wrap the value in a SimpleTlv leaf and add it directly under this element.
     */
    public int addTlv(byte tag, byte[] inValue){        
        SimpleTlv aTlv = new SimpleTlv(tag, inValue);        
        return addTlv(aTlv);
    }
    
    public int addTlv(byte tag, String inValue){        
        SimpleTlv aTlv = new SimpleTlv(tag, Util.stringToHexByte(inValue));        
        return addTlv(aTlv);
    }
    
    /**
     * Copies the child array into one that is a slot longer, then stores a clone of tlvValue in
     * the new slot, so later changes to the caller's object do not reach the tree. Returns the new
     * getLen.
     */
    public int addTlv(Atlv tlvValue){

        int valueLen = 0;
        if (value != null) {
            valueLen = value.length;
        }
        Atlv[] newValue = new Atlv[valueLen + 1];
        if (value != null) {
            System.arraycopy(value, 0, newValue, 0, valueLen);
        }        
        try {
            newValue[newValue.length - 1] = (Atlv) tlvValue.clone();        
        } catch (Exception e) { }
        value = newValue;
        
        return getLen();        
    }
    
    /**
     * The empty container added here can then be filled by appendTlv while it is still the last
     * child.
     */
    public int addEmptyBerTlv(byte tag){
        BerTlv aTlv = new BerTlv(tag);        
        return addTlv(aTlv);
    }
    
    /**
     * Same 1-based search as lookUpTlvPos, but returns the child itself, or null.
     */
    public Atlv lookUpTlv(byte tlvReq, int occurrence) {
        Atlv tlvHandler = null;
        if (occurrence > 0) {
            int n = 0;
            int pos = 0;
            for (int i = 0; i < value.length && n < occurrence; i++) {
                if (tlvReq == (value[i].tag)) {
                    n++;
                    pos = i;
                }
            }
            if (n == occurrence) {
               tlvHandler = value[pos];
            }
        }
        return tlvHandler;
    }
    
    public Atlv lookUpFirstTlvOccurrence(byte tlvReq){    
        return lookUpTlv(tlvReq, 1);    
    }
    
    // return -1 for error
    public int toArray(byte[] out, int offset) {
        
        int res = -1;
        
        // getLen already includes every nested header, so a single size check covers the whole
        // tree, and nothing is written if getLen + 2 bytes do not fit after offset.
        int l = getLen();
        
        if (l + 2 <= out.length - offset) {
            res = l + 2;
            // The cast keeps only the low 8 bits of the length.
            out[offset + 1] =(byte) l;
            out[offset] = tag;
            int off = offset + 2;
                    
            if (null != value) {
                for (int i = 0 ; i < value.length ; i++) {                     
                    // Each child writes its own header and value at off, and the byte count it
                    // returns moves the cursor on.
                    l = value[i].toArray(out, off);
                    off+=l;
                }
            }
        }
        
        return res;
    
    }
    
    @Override
    public String toString() {
        
        // The buffer holds an encoding of up to 256 bytes, which means a getLen of up to 254.
        byte[] buffer = new byte[256];        
        toArray(buffer, 0);
        
        // Hex text uses two characters per byte, so (getLen + 2) << 1 keeps the encoded part;
        // getLen 6 keeps 16 characters.
        String out = Util.bytesToHexString(buffer).substring(0, ((getLen() + 2) << 1));
        
        return out;
        
    }
        
    /**
     * The span holds only children, with no header for this element, and the children are appended
     * after any already present.
     */
    public void toTlv(byte[] tlvArray, int offset, int len) {
        
        byte tag;        
        Atlv tlvObject;
        
        for (int i = offset; i < len + offset;) {            
            if (valueLen(tlvArray, i, len + offset) < 0) {
                break;
            }
            
            tag = tlvArray[i];            
            // valueLen above has already confirmed that this length fits inside the span.
            int tlvLen = getLen(tlvArray, i);
            
            i+= getLenSize(tlvArray, i) + 1;
            
            if (SimpleTlv.isSimpleTlv(tag)) 
                tlvObject = new SimpleTlv(tag, tlvArray, i, tlvLen);
            else {
                tlvObject = new BerTlv(tag);
                tlvObject.toTlv(tlvArray, i, tlvLen);              
            }
            
            addTlv(tlvObject);
            i += tlvLen;
        }
    }    
    
    /**
     * The MAC covers this element's encoding without its two header bytes, which is the children
     * only, and is then added as an 8-byte DATA_TAG_MAC child at the end. The encoding must fit
     * the 512-byte scratch buffer.
     */
    public void appendMac(RemoteAuthenticator rao) {
       
        byte[] mac = new byte[8];                    
        byte[] in = new byte[512];
        
        int len = toArray(in, 0);        
        
        rao.calculateMac(in, 2, len - 2, mac, 0);        
        
        SimpleTlv macTlv = new SimpleTlv(Atlv.DATA_TAG_MAC, mac, 0, mac.length);
        
        addTlv(macTlv);      
        
    }
   
    /**
     * Re-encodes every child except DATA_TAG_MAC children, in their existing order, which matches
     * what appendMac covered, and checks that encoding against the first DATA_TAG_MAC child.
     */
    public boolean verifyMac(RemoteAuthenticator rao) {
                
        boolean out = false;
        
        Atlv macTlv = lookUpFirstTlvOccurrence(Atlv.DATA_TAG_MAC);        
        
        // rMac holds that child's full encoding, so offset 2 passes only its value bytes to
        // rao.verifyMac.
        byte[] rMac = new byte[macTlv.getLen() + 2];
        
        macTlv.toArray(rMac, 0);
                
        BerTlv withoutMac = new BerTlv(tag);
        
        for (int i = 0 ; i < value.length ; i++) {
            if (Atlv.DATA_TAG_MAC != value[i].tag)
                withoutMac.addTlv(value[i]);
        }    
        
        byte[] berTlvArr = new byte[withoutMac.getLen() + 2];
        
        withoutMac.toArray(berTlvArr, 0);                
        
        out = rao.verifyMac(berTlvArr, 2, berTlvArr.length - 2, rMac, 2);   
        
        return out;                
    }
    
    /**
     * Encrypts the children's encoding, again skipping the two header bytes, and wraps the result
     * in a SimpleTlv under the same tag, so the tag is kept while the inner structure becomes
     * opaque bytes.
     */
    public SimpleTlv encrypt (RemoteAuthenticator rao) {
        
        byte[] in = new byte[this.getLen() + 2];
        
        int len = toArray(in, 0);
        
        byte[] buffer = rao.encrypt(in, 2, len - 2);
        
        SimpleTlv out = new SimpleTlv(tag, buffer);        
        
        return out;
    }
    
    /** Search a Tlv and if is a BerTlv append the Mac then crypt the Tlv
    *
    * Search the Tlv specified by the pair of tag and occurence field in the array,
    * and if the Tlv is a BerTlv append the Mac to it and replace it with its
    * encrypted form
    *
    * @param rao (In)    RemoteAuthenticator Object with the session key to crypt/decrypt
    * @param tag (In)    Tag Value to search in array
    * @param occurrence  (In)    Occurrence number of the searched tag
    *
    * @return always -1
    */
    public int applySecurity(RemoteAuthenticator rao, byte tag, byte occurrence, short seurityLevel) {
        
        int res = -1;

        // If there is no such occurrence, or the child found is a SimpleTlv, the tree is left
        // unchanged.
        int pos = lookUpTlvPos(tag, occurrence);
        
        if (pos >= 0 && value[pos] instanceof BerTlv) {
            ((BerTlv) value[pos]).appendMac(rao);
            // The MAC is appended before encrypting, so it travels inside the ciphertext, which is
            // where parseAndDecrypt looks for it after decrypting.
            value[pos] = ((BerTlv) value[pos]).encrypt(rao);
        }
        
        return res;
    }
    
    /**
     * Parses like parse, except that a DATA_TAG_RESPONSE element is read as ciphertext, decrypted
     * through SimpleTlv.decrypt and then MAC-checked. Only such elements at this level decide the
     * return value, the last one wins, and the result is false if none is present.
     */
    public boolean parseAndDecrypt(RemoteAuthenticator rao, byte[] tlvArray, int offset, int len) {
      
        boolean isMacVerified = false;
        
        byte tag;
        Atlv tlvObject;
        
        for (int i = offset ; i < len + offset ;) {
            if (valueLen(tlvArray, i, len + offset) < 0) {
                break;
            }
            
            tag = tlvArray[i];            
            int tlvLen = getLen(tlvArray, i);
            
            i+= getLenSize(tlvArray, i) + 1;
            
            if (SimpleTlv.isSimpleTlv(tag)) 
                tlvObject = new SimpleTlv(tag, tlvArray, i, tlvLen);
            else {
                // This branch is reached only for tags that isSimpleTlv rejects.
                if (Atlv.DATA_TAG_RESPONSE == tag) {
                    tlvObject = new SimpleTlv(tag, tlvArray, i, tlvLen);                    
                    tlvObject = ((SimpleTlv) tlvObject).decrypt(rao);                    
                    isMacVerified = ((BerTlv) tlvObject).verifyMac(rao);                  
                } else {
                    tlvObject = new BerTlv(tag);
                    ((BerTlv) tlvObject).parseAndDecrypt(rao, tlvArray, i, tlvLen);              
                }
            }
            
            addTlv(tlvObject);
            i += tlvLen;
        }
        
        return isMacVerified;
        
    }
    
    /**
     * Same walk as toTlv, used by the byte-array constructor for nested containers, and the span
     * holds children only.
     */
    public void parse(byte[] tlvArray, int offset, int len) {
      
        byte tag;        
        Atlv tlvObject;
        
        for (int i = offset ; i < len + offset ;) {
            if (valueLen(tlvArray, i, len + offset) < 0) {
                break;
            }
            
            tag = tlvArray[i];            
            int tlvLen = getLen(tlvArray, i);
            
            i+= getLenSize(tlvArray, i) + 1;
            
            if (SimpleTlv.isSimpleTlv(tag)) 
                tlvObject = new SimpleTlv(tag, tlvArray, i, tlvLen);
            else {
                tlvObject = new BerTlv(tag);
                ((BerTlv) tlvObject).parse(tlvArray, i, tlvLen);              
            }
            
            addTlv(tlvObject);
            
            i += tlvLen;
        }               
    }
    
    
}
