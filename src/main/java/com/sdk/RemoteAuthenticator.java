/*
 * Holds a pair of AES-128 keys and an 8-byte transaction counter for one remote authenticator
 * object on a card, and uses them to MAC, encrypt and decrypt messages and to read the object's
 * fields. The keys come from one of two places: from a passphrase through deriveKeys in the first
 * constructor, or from a keystore file in the second. Derived bytes stay in derivedKic and
 * derivedKid until activateDerivedKeys turns them into key objects and wipes them, so
 * getDerivedKic, getDerivedKid and saveKeyInKeystore must run before that call. The KId key drives
 * calculateMac and verifyMac, the KIc key drives encrypt and decrypt, and all four use AES-CBC
 * with the same 0x80-then-zeros padding.
 */
package com.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RemoteAuthenticator implements Serializable {
    public static final int RAO_MAC_LEN=8;
    public static final int RAO_AES_BLOCK_SIZE = 16;
    public static final int RAO_AES_128_KEY_BYTE_LEN = 16;
    public static final String SUPERA_INITIAL_KEY="INITIAL_KEY_PLACEHOLDER";
    public static final String BABUINO_FILE_PASSWORD="KEYSTORE_PASSWORD_PLACEHOLDER";
    private static final String RAO_KIc_DERIVATION_STRING="KIC_DERIVATION_STRING_PLACEHOLDER";
    private static final String RAO_KId_DERIVATION_STRING="KID_DERIVATION_STRING_PLACEHOLDER";
    private String objectId;
    private String userOwnerID;
    private String securityDomainID;
    private String status;
    private String algo;
    private String msl;
    /**
     * Big-endian counter that starts at all zeros. getTransactionCounter advances it on each call
     * and syncro overwrites it.
     */
    private byte [] transactionCounter =new byte[8];
    private String deviceIdentifier; // It is used as postfix for identify keystore entries
    /**
     * Key objects used by the cipher methods. They stay null until activateDerivedKeys or the
     * keystore constructor sets them.
     */
    private Key keyObjectKid;
    private Key keyObjectKic;
    /**
     * Raw 32-byte PBKDF2 outputs. Only the first 16 bytes become key material, and both arrays are
     * null after activateDerivedKeys.
     */
    private byte[] derivedKic;
    private byte[] derivedKid;
    public static final String  TAG="0006";
    public static final String REMOTE_AUTH_CREATED="AA";
    public static final String REMOTE_AUTH_PREPERSO="A5";
    public static final String REMOTE_AUTH_PERSO="5A";
    public static final String REMOTE_AUTH_OBJECT_OFF="00";
    public static final int TRANSACTION_COUNTER_LEN=8;


    protected String getDerivedKic()
    {
        // Returns the first 32 characters of the hex form of the derived bytes. It needs
        // derivedKic to be non-null, so it must be called before activateDerivedKeys.
        return Util.bytesToHexString(derivedKic).substring(0, 32);
    }

    protected String getDerivedKid()
    {
        return Util.bytesToHexString(derivedKid).substring(0, 32);
    }

    /**
     * Activates the derived keys and erases the derived key material
     * */
    protected void activateDerivedKeys() {
        // Only the first 16 of the 32 derived bytes are used. SecretKeySpec keeps its own copy of
        // them, which is why zeroing the arrays below leaves the keys intact.
        keyObjectKid = new SecretKeySpec(derivedKid, 0, RAO_AES_128_KEY_BYTE_LEN, "AES");
        keyObjectKic = new SecretKeySpec(derivedKic, 0, RAO_AES_128_KEY_BYTE_LEN, "AES");
        // Erase derived key material from RAM
        Arrays.fill(derivedKid,(byte)0x00);
        Arrays.fill(derivedKic,(byte)0x00);
        derivedKid=null;
        derivedKic=null;
        // After activation the object reports the created state ("AA"), not personalized.
        status=REMOTE_AUTH_CREATED;
    }

    /**
     * Key derivation
     * */
    public void deriveKeys(String passPhrase)
    {
        // 256 bits of PBKDF2 output gives a 32-byte encoded key, which is why getDerivedKic can
        // take 16 bytes.
        final int AES_KEY_MATERIAL = 256; // Bit
        final int KDF_NUMBER_OF_ROUNDS = 3;
        byte[] salt = new byte[16];
        // Derive Remote Authentication Key Encryption Key (KIc)
        String kicPassPhrase = passPhrase + RAO_KIc_DERIVATION_STRING;
        String kidPassPhrase = passPhrase + RAO_KId_DERIVATION_STRING;
        // If the algorithm or spec is rejected, the exception is dropped and the derived fields
        // keep their previous values, which are null when called from the constructor.
        try {
            PBEKeySpec spec = new PBEKeySpec(kicPassPhrase.toCharArray(), salt, KDF_NUMBER_OF_ROUNDS, AES_KEY_MATERIAL);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            this.derivedKic = skf.generateSecret(spec).getEncoded();
            // Derive Remote Authentication Key Derivation Key (KId)
            spec = new PBEKeySpec(kidPassPhrase.toCharArray(), salt, KDF_NUMBER_OF_ROUNDS, AES_KEY_MATERIAL);
            this.derivedKid = skf.generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
        }
    }

    /**
     * Computes a CBC-MAC with the KId key: it pads, encrypts in place, and copies the first 8
     * bytes of the last ciphertext block into mac at macOffset. It returns 0 on success and -1 if
     * the cipher cannot run, for example when keyObjectKid is still null. mac must have 8 free
     * bytes from macOffset.
     */
    protected byte calculateMac(byte[] input, int inOffset, int len, byte[] mac, int macOffset)
    {
        final int algoBlockSize=RAO_AES_BLOCK_SIZE;
        final int macLen=RAO_MAC_LEN;
        int paddingSize;
        // The result is always between 1 and 16, so padding is always added. For len 20, 20 % 16 =
        // 4, giving 12 padding bytes and a 32-byte buffer. For len 16 a whole extra block is
        // added.
        paddingSize=algoBlockSize - (len % algoBlockSize);
        if(0==paddingSize)
        {
            paddingSize=algoBlockSize;
        }
        byte [] buffer =  new byte[len+paddingSize];
        System.arraycopy(input, inOffset, buffer, 0, len);
        // Marks the end of the data with 0x80, followed by zeros up to the block boundary; decrypt
        // relies on this marker.
        buffer[buffer.length-paddingSize]=(byte)0x80;
        byte[] iv = new byte[algoBlockSize];
        IvParameterSpec ivPar = new IvParameterSpec(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyObjectKid, ivPar);
            cipher.doFinal(buffer, 0, buffer.length, buffer, 0);
        } catch (Exception e) {
            return -1;
        }
        // Copy the MAC from the last cipher block to the output buffer
        System.arraycopy(buffer, buffer.length-algoBlockSize, mac, macOffset, macLen);
        return 0;
    }
    /**
     * Recomputes the MAC over the same input and compares it byte by byte with the 8 bytes of rMac
     * at macOffset. It returns false if the MAC cannot be computed or any byte differs.
     */
    protected boolean verifyMac(byte[] input, int inOffset, int inLen, byte[] rMac, int macOffset)
    {
        final  int MAC_LEN=RAO_MAC_LEN;
        int i;
        byte [] xMac=new byte[MAC_LEN];
        boolean out=false;
        int res=calculateMac(input, inOffset, inLen, xMac, 0);
        if(res>=0) {
            for (i = 0; i < MAC_LEN; i++) {
                if (!(xMac[i] == rMac[i + macOffset]))
                    break;
            }
            // i reaches MAC_LEN only when the loop ran to the end without a mismatch.
            out = i >= MAC_LEN;
        }
        return out;
    }
    /**
     * Pads exactly as calculateMac does, then encrypts with the KIc key. It returns null if the
     * cipher fails, for example when keyObjectKic is null.
     */
    protected byte [] encrypt(byte[] input, int inOffset, int len)
    {
        int algoBlockSize=RAO_AES_BLOCK_SIZE;
        int paddingSize;
        byte[] buffer;
        byte[] iv;
        IvParameterSpec ivPar;
        // Calculate padding len
        paddingSize=algoBlockSize - (len % algoBlockSize);
        if(0==paddingSize)
        {
            paddingSize=algoBlockSize;
        }
        buffer =  new byte[len+paddingSize];
        System.arraycopy(input, inOffset, buffer, 0, len);
        buffer[buffer.length-paddingSize]=(byte)0x80;
        iv = new byte[algoBlockSize];
        ivPar = new IvParameterSpec(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyObjectKic, ivPar);
            cipher.doFinal(buffer, 0, buffer.length, buffer, 0);
        } catch (Exception e) {
            return null;
        }
        // The output length is len rounded up to the next multiple of 16, and always larger than
        // len: 20 bytes in gives 32 out, and 16 in gives 32 out.
        return buffer;
    }
    /**
     * Reverses encrypt. It returns null if len is not a multiple of 16, if the cipher fails, or if
     * no 0x80 marker is found after the trailing zeros.
     */
    protected byte [] decrypt(byte[] input, int inOffset, int len)
    {
        int algoBlockSize=RAO_AES_BLOCK_SIZE;
        byte[] buffer;
        byte[] iv;
        IvParameterSpec ivPar;
        byte [] message=null;
        // Only whole blocks can be decrypted
        if(0==len%algoBlockSize) {
            buffer = new byte[len];
            iv = new byte[algoBlockSize];
            ivPar = new IvParameterSpec(iv);
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keyObjectKic, ivPar);
                cipher.doFinal(input, inOffset, len, buffer, 0);

            } catch (Exception e) {
                return null;
            }
            int i;
            // Walks back over the zero padding; i stops on the last non-zero byte, or at -1 if the
            // block is all zeros.
            for (i = buffer.length - 1; i >= 0 && 0 == buffer[i]; i--) ;
            // Ok check terminator byte 0x80
            if (i < 0 || (byte)0x80 != buffer[i])
                return null;
            // The message ends right before the 0x80 terminator; copy it out
            message = new byte[i];
            // Example: plaintext 41 42 80 followed by 13 zeros stops i at 2, so the message is the
            // two bytes 41 42.
            System.arraycopy(buffer, 0, message, 0, i);
        }
        return message;
    }
    /**
     * @throws IOException when the keystore can't be written or the keys can't be set in it
     */
    public void saveKeyInKeystore(File keyStoreFile) throws IOException
    {
        // Aliases are "kic"/"kid" with the device identifier appended, matching the lookup in the
        // keystore constructor. With a null identifier they stay bare. This reads derivedKid and
        // derivedKic, so it must run before activateDerivedKeys.
        String kicAlias="kic";
        String kidAlias="kid";
        if (null!=deviceIdentifier)
        {
            kicAlias+=deviceIdentifier;
            kidAlias+=deviceIdentifier;
        }
        KeyStore ks = null;
        SecretKeySpec keyKid= new SecretKeySpec(derivedKid, 0, RAO_AES_128_KEY_BYTE_LEN, "AES");
        SecretKeySpec keyKic= new SecretKeySpec(derivedKic, 0, RAO_AES_128_KEY_BYTE_LEN, "AES");
        // The same password protects both the keystore file and each key entry; the keystore
        // constructor must use the same value to read them back.
        char[] password = BABUINO_FILE_PASSWORD.toCharArray();
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(password);
        FileOutputStream fos= null;
        FileInputStream fis= null;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                fis = new FileInputStream(keyStoreFile);
                // Loading first keeps other entries already in the file, and setKeyEntry replaces
                // entries that have the same alias.
                ks.load(fis, password);
            } catch (IOException e) {
                // The file can't be read: start with an empty keystore
                ks.load(null);
            }
            // The null certificate chain is accepted because these are secret keys, not private
            // keys.
            ks.setKeyEntry(kicAlias,keyKic,password,null);
            ks.setKeyEntry(kidAlias,keyKid,password,null);
            // The output stream is opened only after loading, so the file is rewritten with the
            // merged contents.
            fos = new FileOutputStream(keyStoreFile);
            ks.store(fos, password);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            // Every keystore failure reaches the caller as an IOException wrapping the cause.
            throw new IOException(e);
        }
        finally {
            if (fos!=null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (fis!=null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Increments the counter first, then returns it as 16 hex characters, so every call uses a new
     * value. getKeyCounter reads it without advancing.
     */
    public String getTransactionCounter()
    {
        int i;
        byte oldValue=(byte)0xFF;
        // Carry propagation: a byte is incremented, and the loop moves left only when that byte
        // was 0xFF before it wrapped to 00. For example, ...00 FF becomes ...01 00. If all bytes
        // are FF, every byte wraps and the counter becomes all zeros.
        for(i=TRANSACTION_COUNTER_LEN-1;i>=0 && (byte)0xFF ==oldValue;i--)
        {
            oldValue=transactionCounter[i];
            transactionCounter[i]+=(byte)0x01;
        }
        String trCounterSting = Util.bytesToHexString(transactionCounter).substring(0, transactionCounter.length<<1);
        return trCounterSting;
    }
    public void setObjectID(String raoID)
    {
        objectId=raoID;
    }
    /**
     * Force Synchronizing Transaction Counter
     */
    public void syncro(byte[] trCounter, int offset)
    {
        // Copies exactly 8 bytes, so trCounter must hold at least offset + 8 bytes.
        System.arraycopy(trCounter, offset, this.transactionCounter, 0, this.transactionCounter.length);
    }
    /**
     * Costructor used at RAO creation!
     */
    public RemoteAuthenticator(String passPhrase, String deviceId)
    {
        // Only derives the key bytes; activateDerivedKeys must still be called before the MAC or
        // cipher methods can work.
        deriveKeys(passPhrase);
        deviceIdentifier=deviceId;
    }
    /**
     * Costructor
     * @param keyStoreFile keystore file
     * @param deviceId Device name on which key reside
     *
     */
    public RemoteAuthenticator(File keyStoreFile, String deviceId)
    {
        // On any failure the exception is swallowed and both key objects stay null, so the MAC and
        // cipher methods later return -1 or null.
        String kicAlias="kic";
        String kidAlias="kid";
        FileInputStream fis=null;
        deviceIdentifier=deviceId;
        if (null!=deviceId)
        {
            kicAlias+=deviceId;
            kidAlias+=deviceId;
        }
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            fis = new FileInputStream(keyStoreFile);
            ks.load(fis, BABUINO_FILE_PASSWORD.toCharArray());
            // If an alias is missing, getKey returns null and that key stays unset.
            keyObjectKic=ks.getKey(kicAlias,BABUINO_FILE_PASSWORD.toCharArray());
            keyObjectKid=ks.getKey(kidAlias, BABUINO_FILE_PASSWORD.toCharArray());
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | IOException e) {
            if (fis!=null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                }
            }
        }
    }
    /**
     * Synchronize local fields from the remote card object
     * @throws CommandErrorException
     * @throws ObjectException
     * @throws IOException
     */
    public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        // The pattern fixes tags and lengths. The inner 0x24 = 36 bytes is 4+6+6+6+3+4+3 for the
        // object fields plus 4 for the 86 02 9000 status. The outer 0x3A = 58 is 10 for the
        // counter, 2+36 for the response and 10 for the MAC.
        String expectedRes=  String.format("%02X", Atlv.DATA_TAG_RESPONSE)+"3A"+
                String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"+
                String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE)+"24"+
                String.format("%02X", Atlv.DATA_TAG_OBJECT_TAG)+"02????"+
                String.format("%02X", Atlv.DATA_TAG_OBJECT_ID)+"04????????"+
                String.format("%02X", Atlv.DATA_TAG_SD_ID)+"04????????"+
                String.format("%02X", Atlv.DATA_TAG_OWNER_ID)+"04????????"+
                String.format("%02X", Atlv.DATA_TAG_STATUS)+"01??"+
                String.format("%02X", Atlv.DATA_TAG_MSL)+"02????"+
                String.format("%02X", Atlv.DATA_TAG_ALGO)+"01??"+"86029000"+
                String.format("%02X", Atlv.DATA_TAG_MAC)+"08????????????????";
        // Uses the same read-object command as Sensor.syncroFields, selected by the object ID.
        Apdu apdu  = new Apdu ( "ACA30000");
        // Select object by ID
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,this.objectId);
        c.description = "Syncronizing Remote Authenticator Object: "+objectId;
        c.requester= requester;
        c.execute(apdu.toString(), expectedRes);
        // Check Remote Authenticator Tag
        String remoteAuthenticatorTag=c.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
        // Throws ObjectException with reason 1 when the object is not of the remote authenticator
        // type; no local field has changed at that point.
        if(0!=remoteAuthenticatorTag.compareTo(RemoteAuthenticator.TAG))
        {
            ObjectException e= new ObjectException();
            e.reason=1;
            throw e;
        }
        objectId=c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
        securityDomainID=c.getResponse(Atlv.DATA_TAG_SD_ID);
        status=c.getResponse(Atlv.DATA_TAG_STATUS);
        userOwnerID=c.getResponse(Atlv.DATA_TAG_OWNER_ID);
        algo=c.getResponse(Atlv.DATA_TAG_ALGO);
        msl=c.getResponse(Atlv.DATA_TAG_MSL);
    }
    public String getStatus()
    {
        return status;
    }
    public String getObjectId()
    {
        return objectId;
    }
    public String getSecurityDomain()
    {
        return securityDomainID;
    }
    /**
     * Get Remote Authenticator Owner ID
     */
    public String getOwnerID()
    {
        return userOwnerID;
    }
    /**
     * Get Remote Authenticator Key Counter
     */
    public byte []  getKeyCounter()
    {
        // Returns a copy, so callers cannot change the internal counter, and the counter is not
        // advanced.
        byte []  transactionCounterOut =new byte[TRANSACTION_COUNTER_LEN];
        System.arraycopy(transactionCounter,0,transactionCounterOut,0,transactionCounterOut.length);
        return transactionCounterOut;
    }

    public boolean isRemoteAuthenticatorPersonalized()
    {
        boolean out=false;
        // True only for status "5A". A null status, or "AA" set by activateDerivedKeys, gives
        // false.
        if(null!=status && 0==REMOTE_AUTH_PERSO.compareTo(status))
            out=true;
        return out;
    }

}
