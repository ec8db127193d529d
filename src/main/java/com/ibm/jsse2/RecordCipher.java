/*
 * Encrypts and decrypts record payloads in place, either as a region of a byte array or as a
 * ByteBuffer's remaining bytes. create returns either the shared pass-through NULL_INSTANCE or a
 * new instance whose Cipher is set up for one direction, and each entry point then branches on
 * whether that cipher is GCM. For block ciphers, the code prepends a random explicit IV on TLS 1.1
 * and later, adds or checks padding, and runs Cipher.update over the same bytes. For GCM, each
 * record gets a fresh 12-byte nonce and a 13-byte AAD, is processed by init and doFinal, and
 * advances the sequence number. All message and debug-option text comes from a static string table
 * that the static initializer fills.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Wraps a Cipher to encrypt and decrypt record data in place, handling
 * block padding and explicit IVs for block ciphers and explicit nonces
 * for GCM.
 */

final class RecordCipher {


    /**
     * Shared instance whose cipher is null. For it, the array methods return the length unchanged,
     * and the buffer methods just move position to limit.
     */
    static final RecordCipher NULL_INSTANCE;

    /**
     * Its code decides whether explicit IVs are used (TLS 1.1 and later) and whether padding bytes
     * are checked strictly (TLS 1.0 and later, versus SSLv3). Its major and minor bytes also go
     * into every GCM AAD.
     */
    private final ProtocolVersion protocolVersion;

    /**
     * Null only in NULL_INSTANCE, which is what isNullCipher and the early returns in the encrypt
     * and decrypt methods test for.
     */
    private final Cipher cipher;

    /**
     * Kept so that the GCM methods can re-initialise the cipher with a new nonce for each record,
     * and so that release can act on a P11Key.
     */
    private final SecretKey key;

    /**
     * The block size to use w/the Cipher.
     */
    private int blockSize;

    /**
     * Flag indicating whether the nonce is explicit.
     */
    private final boolean explicitNonce;

    /**
     * Supplies the explicit IVs for block ciphers and the 8-byte explicit nonces for GCM. The
     * constructor falls back to JceUtil's generator when the caller passes null.
     */
    private SecureRandom random;

    /**
     * Holds the IV passed in, or the cached zero IV. The GCM methods cast it to IvParameterSpec
     * and use its bytes as the fixed leading part of each nonce, so it must be set whenever the
     * cipher is GCM.
     */
    private AlgorithmParameterSpec paramSpec;

    /**
     * Created only for GCM on TLS 1.1 or later. Its bytes start each AAD and it is incremented
     * after each successful GCM record, so records must pass through an instance in sequence
     * order.
     */
    private SequenceNumber sequenceNumber;

    /**
     * GCM authentication tag length
     */
    static final int TAG_SIZE = 16;

    /**
     * Set in the static initializer. Every trace statement is skipped while it is null.
     */
    private final static Debug debug;

    /**
     * Builds the pass-through instance. blockSize stays 0 and paramSpec, random and sequenceNumber
     * stay null, so only the null-cipher early returns can run on it.
     */
    private RecordCipher() {
        this.protocolVersion = ProtocolVersion.UNKNOWN;
        this.cipher = null;
        this.explicitNonce = false;
        this.key = null;
    }

    /**
     * Resolves the suite's transformation through JceUtil and initialises the cipher for
     * encryption or decryption. A NoSuchAlgorithmException passes through unchanged. Any other
     * exception, and an ExceptionInInitializerError, is rethrown as NoSuchAlgorithmException
     * naming the suite, so callers only ever handle that one checked type.
     */
    private RecordCipher(ProtocolVersion protocolVersion, 
        CipherSuite.BulkCipher cipherSuite, SecretKey key,
        IvParameterSpec iv, SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {
        try {
            this.protocolVersion = protocolVersion;
            this.cipher = JceUtil.getCipher(cipherSuite.transformation);
            this.key = key;
            int cipherMode = (encrypt
                    ? Cipher.ENCRYPT_MODE
                    : Cipher.DECRYPT_MODE);
            this.explicitNonce = cipherSuite.explicitNonce;
            if (random == null) {
                random = JceUtil.getSecureRandom();
            }
            this.random = random;
            // A block cipher decrypting on TLS 1.1 or later with no IV gets a zero IV of the
            // suite's size. Each such record carries its own IV as its first ciphertext block,
            // which the decrypt methods strip afterwards. With a chaining mode such as CBC, only
            // that discarded block depends on the IV given here.
            if (iv == null && cipherSuite.ivSize != 0 && cipherMode == Cipher.DECRYPT_MODE && protocolVersion.code >= ProtocolVersion.TLS11.code) {
                iv = zeroIvSpec(cipherSuite.ivSize);
            }
            paramSpec = iv;
            // The non-GCM cipher is initialised only here and is then driven by update alone, so
            // its chaining state carries from one record to the next. The GCM methods instead call
            // init again for every record.
            if (!isGcm(cipher)) {
                cipher.init(cipherMode, key, iv, random);
                if (debug != null && Debug.isOn(strings[0])) {
                    System.out.println(strings[2] + cipherSuite.transformation
                        + strings[4] + cipher.getProvider());
                }
            } else {
                byte[] nonce = new byte[0];
                byte[] aad = new byte[]{1,1,1,1,1,1};
                GCMParameterSpec gcmPs = new GCMParameterSpec(128, nonce);
                cipher.init(cipherMode, key, gcmPs);
                cipher.updateAAD(aad, 0, aad.length);
            }
            // A block size of 1 is turned into 0, so that the single test blockSize != 0 chooses
            // the padding and explicit-IV steps everywhere in the class.
            this.blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;
            }
            if (protocolVersion.code >= ProtocolVersion.TLS11.code && isGcm(cipher)) {
                sequenceNumber = new SequenceNumber();
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(strings[19]
                + cipherSuite, e);
        } catch (ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(strings[19]
                + cipherSuite, e);
        }
    }

    /**
     * Factory used instead of the constructor. Suites not marked allowed are rejected first, even
     * the null cipher. The null cipher then always maps to the single shared instance rather than
     * to a new object.
     */
    static RecordCipher create(ProtocolVersion protocolVersion,
        CipherSuite.BulkCipher cipherSuite, SecretKey key, IvParameterSpec iv,
        SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {
        if (!cipherSuite.allowed) {
            throw new NoSuchAlgorithmException(strings[15]
                + cipherSuite);
        }
        if (cipherSuite == CipherSuite.NULL_CIPHER) {
            return NULL_INSTANCE;
        }
        return new RecordCipher(protocolVersion, cipherSuite, key, iv,
            random, encrypt);
    }

    /**
     * Cache of zero-filled IVs, keyed by size.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache;
    /**
     * Returns one zero-filled IvParameterSpec per size, created the first time that size is asked
     * for and reused afterwards. The table itself is created on the first call.
     */
    private static IvParameterSpec zeroIvSpec(int blockSize) {
        if (ivCache == null) {
            ivCache = new Hashtable<Integer,IvParameterSpec>(5);
        }
        IvParameterSpec iv = ivCache.get(blockSize);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[blockSize]);
            ivCache.put(blockSize, iv);
        }
        return iv;
    }

    /**
     * Encrypts len bytes at ofs in place and returns the new length, which can be larger than len,
     * so buf needs room after the data. Example on TLS 1.1 with a 16-byte block: 20 bytes grow to
     * 36 with the IV, then to 48 after 12 bytes of padding.
     */
    int encryptInPlace(byte[] buf, int ofs, int len,
        byte contentType) {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return encryptGcm(buf, ofs, len, contentType);
        }
        int outLen = 0;
        try {
            if (blockSize != 0) {
                // Moves the data one block to the right, then writes a fresh random IV in front of
                // it. The move has to happen first, or the IV would overwrite the first block of
                // data.
                if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);
                    System.arraycopy(buf, ofs, buf, ofs + iv.length, len);
                    System.arraycopy(iv, 0, buf, ofs, iv.length);
                    len += iv.length;
                }
                len = addPadding(buf, ofs, len, blockSize);
            }
            if (debug != null && Debug.isOn(strings[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[10]
                    + len);
                dumpBytesRange(hd, buf, ofs, len);
            }
            // Input and output are the same region, so the block-aligned input must come back as
            // exactly len bytes. Any other count is raised as a RuntimeException naming the
            // provider.
            outLen = cipher.update(buf, ofs, len, buf, ofs);
            if (outLen != len) {
                throw new RuntimeException(strings[11]
                    + cipher.getProvider().getName());
            }
        } catch (ShortBufferException e) {
            // A ShortBufferException is surfaced as an unchecked ArrayIndexOutOfBoundsException.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
        return outLen;
    }

    /**
     * ByteBuffer form of encryptInPlace: encrypts position to limit in place and returns the
     * encrypted length. For block ciphers, the limit is pushed out by the IV and the padding, so
     * capacity must allow it. On return, position has been advanced by update.
     */
    int encryptBuffer(ByteBuffer buffer, byte contentType) {
        int len = buffer.remaining();
        if (cipher == null) {
            buffer.position(buffer.limit());
            return len;
        }
        if (isGcm(cipher)) {
            return encryptBufferGcm(buffer, contentType);
        }
        int outLen = 0;
        try {
            int off = buffer.position();
            if (blockSize != 0) {
                if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);
                    byte[] tmp = null;
                    int lim = buffer.limit();
                    // Array-backed buffers shift their bytes with one arraycopy, adding
                    // arrayOffset because position counts from the start of the view. Other
                    // buffers copy the data out to tmp and write it back one block further on.
                    // Both paths raise the limit by the IV length before the IV is written at off.
                    if (buffer.hasArray()) {
                        int arry_off = buffer.arrayOffset();
                        byte[] b = buffer.array();
                        System.arraycopy(b, off + arry_off, b, off + arry_off +
                            iv.length, lim - off);
                        buffer.limit(lim + iv.length);
                    } else {
                        tmp = new byte[lim - off];
                        buffer.get(tmp, 0, lim - off);
                        buffer.position(off + iv.length);
                        buffer.limit(lim + iv.length);
                        buffer.put(tmp);
                    }
                    buffer.position(off);
                    buffer.put(iv);
                    buffer.position(off);
                }
                // addBufferPadding leaves position and limit at the padded end. Position is reset
                // to off so that the whole padded record becomes the remaining range for update.
                len = addBufferPadding(buffer, blockSize);
                buffer.position(off);
            }
            if (debug != null && Debug.isOn(strings[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[10]
                    + len);
                dumpBuffer(hd, buffer);
                buffer.position(off);
            }
            // The input is a duplicate that shares the same content, so update reads and writes
            // the same bytes. Afterwards the input and output positions must have moved together,
            // or an exception is thrown.
            ByteBuffer t = buffer.duplicate();
            outLen = cipher.update(t, buffer);
            if (buffer.position() != t.position()) {
                throw new RuntimeException(strings[31]);
            }
            if (outLen != len) {
                throw new RuntimeException(strings[11]
                    + cipher.getProvider().getName());
            }
        } catch (ShortBufferException e) {
            RuntimeException r = new RuntimeException(e.toString());
            r.initCause(e);
            throw r;
        }
        return outLen;
    }

    /**
     * GCM encryption of position to limit. The output is an 8-byte random explicit nonce, then the
     * ciphertext, then a 16-byte tag, written back from offset; for example, 100 plaintext bytes
     * give 124. The limit is raised to offset plus that size and position is left at the end. The
     * sequence number advances only after a successful encryption.
     */
    int encryptBufferGcm(ByteBuffer buffer, byte cType) {
        int offset = buffer.position();
        int plen = buffer.remaining();
        int limit = buffer.limit();

        byte[] nonce_ex = new byte[8];
        random.nextBytes(nonce_ex);

        // Build the additional authenticated data.
        byte[] aad = buildGcmAad(sequenceNumber.getBytes(), cType, plen);

        // nonce = fixed_iv + explicit_nonce
        byte[] iv = ((IvParameterSpec) paramSpec).getIV();
        byte[] newNonce = buildNonce(iv, nonce_ex);

        // get the plain text
        byte[] pt = new byte[limit - offset];
        // Absolute gets copy the plaintext without moving the buffer's position.
        for (int i = 0; i < pt.length; i++) {
            pt[i] = buffer.get(offset + i);
        }

        if (debug != null && Debug.isOn(strings[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[3]);
            RecordCipher.dumpBytes(hd, newNonce);
            System.out.println(strings[5]);
            RecordCipher.dumpBytes(hd, aad);
            System.out.println(strings[7]
                + plen);
            RecordCipher.dumpBytes(hd, pt);
        }

        // encrypt
        byte[] ct = new byte[pt.length + TAG_SIZE];
        // The tag length is given in bits: TAG_SIZE of 16 bytes becomes 128.
        GCMParameterSpec spec = new GCMParameterSpec(TAG_SIZE*8, newNonce);
        try {
            // Each record has its own nonce, so init must come before every updateAAD and doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(pt, 0, pt.length, ct, 0);

            if (debug != null && Debug.isOn(strings[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[30]);
                RecordCipher.dumpBytes(hd, ct);
            }
        } catch (Exception e) {
            // Any failure becomes a RuntimeException that carries only the cause's message. In
            // that case the buffer is not written and the sequence number does not advance.
            throw new RuntimeException(strings[1] +
                e.getMessage());
        }

        // prepend the explicit nonce
        int outputSize = nonce_ex.length + ct.length;
        byte[] output = new byte[outputSize];
        System.arraycopy(nonce_ex, 0, output, 0, nonce_ex.length);
        System.arraycopy(ct, 0, output, nonce_ex.length, ct.length);

        // update sequence number
        sequenceNumber.increment();

        // The limit is set before put so that the record can grow by 24 bytes past the plaintext.
        // Capacity must cover offset plus outputSize.
        buffer.limit(offset + outputSize);
        buffer.position(offset);
        buffer.put(output, 0, outputSize);
        buffer.position(offset + outputSize);

        return outputSize;
    }

    /**
     * Decrypts len bytes at ofs in place and returns the plaintext length, which still includes
     * the MAC. Padding is removed, and on TLS 1.1 and later so is the leading IV block. macLen is
     * used only to reject padding lengths that would cut into the MAC.
     */
    int decryptInPlace(byte[] buf, int ofs, int len,
        int macLen, byte contentType) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return decryptGcm(buf, ofs, len, contentType);
        }
        int outLen = 0;
        try {
            outLen = cipher.update(buf, ofs, len, buf, ofs);
            if (outLen != len) {
                throw new RuntimeException(strings[11]
                    + cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(strings[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                dumpBytesRange(hd, buf, ofs, outLen);
            }
            if (blockSize != 0) {
                outLen = removePadding(buf, ofs, outLen, macLen, blockSize,
                        protocolVersion);
                // The first decrypted block is the record's explicit IV, and it is dropped by
                // moving the rest down to ofs. Example: 48 bytes ending in a pad byte of 11 leave
                // 36 bytes once the padding is removed, and 20 once the IV block goes.
                if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                    if (outLen < blockSize) {
                        throw new BadPaddingException(strings[13]);
                    }
                    System.arraycopy(buf, ofs + blockSize, buf, ofs,
                        outLen - blockSize);
                    outLen -= blockSize;
                }
            }
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        } 
        return outLen;
    }

    /**
     * ByteBuffer form of decryptInPlace. The plaintext runs from the old position up to the new
     * limit. In every non-GCM path, position ends at the limit, so the caller must remember where
     * the plaintext starts.
     */
    int decryptBuffer(ByteBuffer buffer, int macLen,
        byte contentType) throws BadPaddingException {
        int inLen = buffer.remaining();
        int outLen = 0;
        if (cipher == null) {
            buffer.position(buffer.limit());
            return inLen;
        }
        if (isGcm(cipher)) {
            return decryptGcmBuffer(buffer, contentType);
        }
        try {
            int off = buffer.position();
            ByteBuffer in = buffer.duplicate();
            outLen = cipher.update(in, buffer);
            if (outLen != inLen) {
                throw new RuntimeException(strings[11]
                    + cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(strings[8])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[20]
                        + outLen);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(
                        buffer.duplicate().position(off), bOut);
                    System.out.println(bOut.toString(strings[21]));
                } catch (IOException ioe) {
                }
            }
            if (blockSize != 0) {
                // update advanced position past the data. It is reset so that removeBufferPadding
                // sees the whole decrypted record as remaining.
                buffer.position(off);
                outLen = removeBufferPadding(buffer, macLen,
                        blockSize, protocolVersion);
                if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                    if (outLen < blockSize) {
                        throw new BadPaddingException(strings[13]);
                    }
                    byte[] tmp = null;
                    int lim = buffer.limit();
                    // This mirrors encryptBuffer in reverse: the bytes after the first block move
                    // down to off, and the limit shrinks by one block.
                    if (buffer.hasArray()) {
                        int arry_off = buffer.arrayOffset();
                        byte[] b = buffer.array();
                        System.arraycopy(b, off + arry_off + blockSize, b,
                            off + arry_off, lim - off - blockSize);
                        buffer.limit(lim - blockSize);
                    } else {
                        tmp = new byte[lim - off - blockSize];
                        buffer.position(off + blockSize);
                        buffer.get(tmp);
                        buffer.position(off);
                        buffer.put(tmp);
                        buffer.limit(lim - blockSize);
                    }
                    buffer.position(buffer.limit());
                    outLen -= blockSize;
                }
            }
        } catch (ShortBufferException e) {
            RuntimeException r = new RuntimeException(e.toString());
            r.initCause(e);
            throw r;
        } 
        return outLen;
    }

    /**
     * Pads the data up to a multiple of the block size.  Every pad byte
     * holds the number of pad bytes minus one.  Returns the padded length.
     */
    private static int addPadding(byte[] ba, int ofs, int len,
        int blockSize) {
        // Example with len 20 and blockSize 16: newlen 21 rounds up to 32, pad is 12, and twelve
        // bytes of value 11 are written. With len 15 only a single byte of 0 is added. With len 16
        // a full block of sixteen bytes of 15 is added.
        int newlen = len + 1; // always need one byte to record pad count
        if ((newlen % blockSize) != 0) {
            newlen += (blockSize - 1);
            newlen -= newlen % blockSize;
        }
        byte pad = (byte)(newlen - len);    // amount of padding to add
        // The check comes before any write, so an array that is too short is left unchanged.
        if (ba.length < newlen + ofs) {
            throw new IllegalArgumentException(strings[29]);
        }

        // Write padding after the data
        int offset = ofs + len;
        for (int n = 0; n < pad; n++) {
            ba[offset++] = (byte)(pad - 1); // -1 because of length byte
        }
        return newlen;
    }


    // add padding to the buffer
    private static int addBufferPadding(ByteBuffer buffer, int blockSize) {
        // Uses the same arithmetic as addPadding over position to limit. It raises the limit,
        // writes the pad bytes with absolute puts, and leaves position and limit both at the
        // padded end. Capacity must cover the padded length.
        int len = buffer.remaining();

        int pos = buffer.position();
        int newlen = len + 1; // always need one byte to record pad count
        if ((newlen % blockSize) != 0) {
            newlen += (blockSize - 1);
            newlen -= newlen % blockSize;
        }
        byte pad = (byte)(newlen - len);    // amount of padding to add
        // Write padding after the data
        buffer.limit(pos + newlen);

        int offset = pos + len; 
        for (int n = 0; n < pad; n++) {
            buffer.put(offset++, (byte)(pad - 1));
        }

        buffer.position(offset);
        buffer.limit(offset);

        return newlen;
    }

    /*
     * Counts, over at least 257 reads (wrapping around the range),
     * how many bytes differ from and match the pattern byte.
     * result[0] holds mismatches, result[1] matches.
     */
    private static int[] countPaddingBytes(byte[] data, int ofs, int len, 
        byte pat) {
        // An empty range is rejected because the outer loop could never advance on it. Exactly 257
        // bytes are read: the range is repeated if it is shorter, and only its first 257 bytes are
        // read if it is longer. For example, a 12-byte range is read 21 full times plus 5 more
        // bytes.
        if (len <= 0) {
            throw new RuntimeException(strings[28]);
        }

        int[] result = new int[]{ 0, 0 };
        for (int i = 0; i <= 256; ) {
            for (int j = 0; j < len && i <= 256; j++, i++) {
                if (data[ofs + j] != pat) {
                    result[0]++;
                } else {
                    result[1]++;
                }
            }
        }
        return result;
    }

    /**
     * Buffer form of the count. Relative gets read from the current position to the limit, and
     * mark and reset rewind after each pass, so position ends where it started. A buffer with
     * nothing remaining is rejected because the loop could never finish.
     */
    private static int[] countBufferPaddingBytes(ByteBuffer data, byte pat) {
        if (!data.hasRemaining()) {
            throw new RuntimeException(strings[14]);
        }

        int[] result = new int[]{ 0, 0 };
        data.mark();
        for (int i = 0; i <= 256; ) {
            for (; data.hasRemaining() && i <= 256; i++) {
                if (data.get() != pat) {
                    result[0]++;
                } else {
                    result[1]++;
                }
            }
            data.reset();
        }
        return result;
    }

    /*
     * Return length following strict reading of padding --
     * must be all one byte value.
     */
    private static int removePadding(byte[] buffer, int ofs, int inputLen,
        int macLen, int blockSize, ProtocolVersion protocolVersion)
            throws BadPaddingException {

        // The last byte gives the pad count; for a 48-byte input ending in 11, newInputLen is 36.
        // If the padding plus its length byte would leave fewer than macLen bytes, the method
        // fails after a scan whose result is not used.
        int paddingLen = buffer[ofs + inputLen - 1] & 0xFF;
        int newInputLen = inputLen - (paddingLen + 1);
        if ((newInputLen - macLen) < 0) {
            // Scan the whole record anyway before failing.
            countPaddingBytes(buffer, ofs, inputLen, (byte)(paddingLen & 0xff));
            throw new BadPaddingException(strings[18]
                + paddingLen);
        }

        // The paddingLen + 1 bytes from newInputLen to the end should all equal the count. TLS 1.0
        // and later rejects any mismatch. SSLv3 only checks the count against blockSize and
        // ignores the byte values, although it still scans them.
        int[] results = countPaddingBytes(buffer, ofs + newInputLen,
            (paddingLen + 1), (byte)(paddingLen & 0xff));

        // TLS v1.0 or later
        if (protocolVersion.code >= ProtocolVersion.
                TLS10.code) {
            if (results[0] != 0) {
                // fail if any padding byte is wrong
                throw new BadPaddingException(strings[16]);
            }
        } else {    // SSLv3
            if (paddingLen > blockSize) {
                throw new BadPaddingException(strings[17]);
            }
        }

        return newInputLen;
    }

    /*
     * remove padding for ByteBuffers
     */
    private static int removeBufferPadding(ByteBuffer buffer, int macLen,
        int blockSize, ProtocolVersion protocolVersion)
            throws BadPaddingException {

        // Buffer form of removePadding over position to limit. On success, position and limit are
        // both set to the end of the unpadded data.
        int inputLen = buffer.remaining();
        int ofs = buffer.position();

        int paddingLen = buffer.get(ofs + inputLen - 1) & 0xFF;
        int newInputLen = inputLen - (paddingLen + 1);
        if ((newInputLen - macLen) < 0) {
            // Scan the whole record anyway before failing.
            countBufferPaddingBytes(buffer.duplicate(),
                (byte)(paddingLen & 0xff));
            throw new BadPaddingException(strings[18]
                + paddingLen);
        }

        // The scan runs on a duplicate so that it does not move the caller's buffer.
        ByteBuffer bb = buffer.duplicate().position(ofs +
            newInputLen);
        int[] results = countBufferPaddingBytes(bb,
            (byte)(paddingLen & 0xff));

        // TLS v1.0 or later
        if (protocolVersion.code >= ProtocolVersion.
                TLS10.code) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[16]);
            }
        } else {    // SSLv3
            if (paddingLen > blockSize) {
                throw new BadPaddingException(strings[17]);
            }
        }

        buffer.position(ofs + newInputLen);
        buffer.limit(ofs + newInputLen);

        return newInputLen;
    }

    /**
     * Runs a final cipher operation on the input; returns null on failure.
     */
    byte[] finish(byte[] in) {
        // Returns the result of doFinal on the given bytes. Any exception collapses to null,
        // including the NullPointerException that a null cipher would raise.
        try {
            return cipher.doFinal(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls doFinal to finish the cipher, ignoring any error, and then calls rm on the key if it
     * is a P11Key. Every exception is swallowed, so release never throws, and it can also be
     * called on NULL_INSTANCE.
     */
    void release() {
        try {
            if (cipher != null) {
                try {
                    cipher.doFinal();
                } catch (Exception e) {
                    // ignore, and still remove the key below
                }
            }
            if ((key != null) && (key instanceof P11Key)) {
                if (debug != null && Debug.isOn(strings[0])) {
                    System.out.println(strings[27]);
                }
                ((P11Key)key).rm();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    boolean isExplicitNonce() {
        return explicitNonce;
    }

    boolean isNullCipher() {
        return (cipher == null);
    }

    /**
     * Minimum-length check for a received fragment. Without an explicit nonce, the fragment only
     * needs to hold the MAC. Otherwise it must be a multiple of blockSize and hold at least the
     * larger of macLen + 1 and one block, plus another block on TLS 1.1 and later. Example with
     * block 16 and MAC 20: a 48-byte fragment needs 37 and passes, while a 40-byte one is rejected
     * because it is not a multiple of 16.
     */
    boolean isLengthValid(int macLen, int fragLen) {
        if (!explicitNonce) {
            return (fragLen >= macLen);
        }
        if ((fragLen % blockSize) == 0) {
            macLen++;
            if (macLen < blockSize) {
                macLen = blockSize;
            }
            if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                macLen += blockSize;
            }
            return (fragLen >= macLen);
        }
        return false;
    }

    // Encrypt data in GCM mode.
    private int encryptGcm(byte[] buf, int ofs, int plen, byte cType) {
        // Copy the plaintext out of the record buffer.
        byte[] pt = new byte[plen];
        // Array form of encryptBufferGcm. Its 8 + plen + 16 bytes are written over buf from ofs,
        // so buf needs 24 spare bytes after the plaintext; plen 100 returns 124.
        System.arraycopy(buf, ofs, pt, 0, plen);

        // Random 8-byte nonce_explicit prepended to the ciphertext.
        byte[] nonce_ex = new byte[8];
        random.nextBytes(nonce_ex);

        // Build the additional authenticated data.
        byte[] aad = buildGcmAad(sequenceNumber.getBytes(), cType, plen);

        // nonce = fixed_iv + explicit_nonce
        byte[] iv = ((IvParameterSpec) this.paramSpec).getIV();
        byte[] newNonce = buildNonce(iv, nonce_ex);

        if (debug != null && Debug.isOn(strings[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[3]);
            RecordCipher.dumpBytes(hd, newNonce);
            System.out.println(strings[5]);
            RecordCipher.dumpBytes(hd, aad);
            System.out.println(strings[7]
                + plen);
            RecordCipher.dumpBytes(hd, pt);
        }

        // encrypt
        byte[] ct = new byte[plen + TAG_SIZE];
        GCMParameterSpec spec = new GCMParameterSpec(TAG_SIZE*8, newNonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(strings[2]
                    + cipher.getAlgorithm() + strings[4]
                    + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(pt, 0, plen, ct, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[1]
                + e.getMessage());
        }

        // prepend the explicit nonce
        int outputSize = nonce_ex.length + ct.length;
        byte[] output = new byte[outputSize];
        System.arraycopy(nonce_ex, 0, output, 0, nonce_ex.length);
        System.arraycopy(ct, 0, output, nonce_ex.length, ct.length);
        // The output is built in a separate array and copied over buf only after doFinal succeeds,
        // so a failed encryption leaves the plaintext where it was.
        System.arraycopy(output, 0, buf,  ofs, output.length);

        if (debug != null && Debug.isOn(strings[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[6]
                + ct.length);
            RecordCipher.dumpBytes(hd, ct);
        }

        // update sequence number
        sequenceNumber.increment();

        return output.length;
    }

    // Decrypt data in GCM mode.
    private int decryptGcmBuffer(ByteBuffer bb, byte cType) {
        // Decrypts a GCM record from position to limit, whose first 8 bytes are the explicit nonce
        // and whose last 16 are the tag. Anything shorter than 24 bytes is rejected. On success,
        // the plaintext is written at offset, the limit becomes offset + len, position stays at
        // the end of the plaintext, and the sequence number advances; a 124-byte record gives len
        // 100.
        int offset = bb.position();
        int limit = bb.limit();
        if (limit - offset < 8 + TAG_SIZE) {
            throw new RuntimeException("GCM record too short: "
                + (limit - offset));
        }

        // read the explicit nonce
        byte[] nonce_ex = new byte[8];
        for (int i = 0; i < 8; i++) {
            nonce_ex[i] = bb.get(offset + i);
        }

        // nonce = fixed_iv + explicit_nonce
        byte[] iv = ((IvParameterSpec) this.paramSpec).getIV();
        byte[] newNonce = buildNonce(iv, nonce_ex);

        // ctext will consists of the ciphertext followed by tag
        int len = limit - offset - nonce_ex.length - TAG_SIZE;
        // The AAD uses the plaintext length, which matches the plen the sender put in its own AAD.
        // If the record length changes, tag verification therefore fails.
        byte[] aad = buildGcmAad(sequenceNumber.getBytes(), cType, len);

        byte[] ctext = new byte[len + TAG_SIZE];
        byte[] plain = new byte[len];

        for (int i = 0; i < (ctext.length); i++) {
            ctext[i] = bb.get(offset + nonce_ex.length + i);
        }

        // decrypt and verify the authentication tag
        try {
            GCMParameterSpec spec  = new GCMParameterSpec(TAG_SIZE*8, newNonce);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(strings[2]
                    + cipher.getAlgorithm() + strings[4]
                    + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            // doFinal checks the tag. A mismatch is caught and rethrown as a RuntimeException
            // before any plaintext reaches the buffer, and the sequence number does not advance.
            cipher.doFinal(ctext, 0, ctext.length, plain, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[25]
                + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[24]);
            RecordCipher.dumpBytes(hd, newNonce);
            System.out.println(strings[26]);
            RecordCipher.dumpBytes(hd, aad);
            System.out.println(strings[23]
                + plain.length);
            RecordCipher.dumpBytes(hd, plain);
        }

        // retrieve the decrypted data
        bb.position(offset);
        bb.put(plain, 0, len);
        bb.limit(offset + len);

        // update sequence number
        sequenceNumber.increment();

        return len;
    }

    /**
     * Array form of decryptGcmBuffer. A record that is too short raises BadPaddingException here
     * rather than a RuntimeException. The record is copied to a fresh array first, so writing the
     * plaintext back over buf from ofs cannot corrupt input that has not yet been read.
     */
    private int decryptGcm(byte[] buf, int ofs, int inSize, byte cType)
            throws BadPaddingException {
        if (inSize < 8 + TAG_SIZE) {
            throw new BadPaddingException("GCM record too short: " + inSize);
        }
        // Copy the record into a new buffer.
        byte[] in = new byte[inSize];
        System.arraycopy(buf, ofs, in, 0, inSize);

        // retrieve the nonce_explicit prepended to ciphertext
        byte[] nonce_ex = new byte[8];
        System.arraycopy(in, 0, nonce_ex, 0, nonce_ex.length);

        // nonce = fixed_iv + explicit_nonce
        byte[] iv = ((IvParameterSpec) this.paramSpec).getIV();
        byte[] newNonce = buildNonce(iv, nonce_ex);

        // save the ciphertext with tag into a new buffer.
        byte[] ct = new byte[in.length - nonce_ex.length];
        System.arraycopy(in, nonce_ex.length, ct, 0, ct.length);

        byte[] aad = buildGcmAad(sequenceNumber.getBytes(), cType, ct.length - TAG_SIZE);
        byte[] pt = new byte[ct.length - TAG_SIZE];

        if (debug != null && Debug.isOn(strings[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[24]);
            RecordCipher.dumpBytes(hd, newNonce);
            System.out.println(strings[26]);
            RecordCipher.dumpBytes(hd, aad);
            System.out.println(strings[33]
                + ct.length);
            RecordCipher.dumpBytes(hd, ct);
        }

        // decrypt and verify the authentication tag
        try {
            GCMParameterSpec spec  = new GCMParameterSpec(TAG_SIZE*8, newNonce);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(strings[2]
                    + cipher.getAlgorithm() + strings[4]
                    + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(ct, 0, ct.length, pt, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[25]
                + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[23]
                + pt.length);
            RecordCipher.dumpBytes(hd, pt);
        }
        // This equals pt.length; for example, a 124-byte record gives 100.
        int plainLen = inSize - 8 - TAG_SIZE;
        // retrieve the decrypted data
        System.arraycopy(pt, 0, buf, ofs, pt.length);

        // update sequence number
        sequenceNumber.increment();

        return plainLen;
    }

    /**
     * Compares the cipher's algorithm name, ignoring case, with table entry 12. It dereferences
     * the cipher, which is why every caller checks for a null cipher first.
     */
    private boolean isGcm(Cipher c) {
        return c.getAlgorithm().equalsIgnoreCase(strings[12]);
    }

    /**
     * Lays out 13 bytes: the sequence bytes from index 0 (at most 8, since index 8 holds the
     * type), the content type, the major and minor version, and then the length in two big-endian
     * bytes. For example, len 300 gives 0x01 then 0x2C, and any bits above 16 are lost.
     */
    private byte[] buildGcmAad(byte[] seq, byte cType, int len) {
        // Initialize the additional authentication data (AAD).
        byte[] aad = new byte[13];

        System.arraycopy(seq, 0, aad, 0, seq.length);
        aad[8] = cType;
        aad[9] = protocolVersion.major;
        aad[10] = protocolVersion.minor;
        aad[aad.length - 2] = (byte) (len >> 8);
        aad[aad.length - 1] = (byte) len;
        return aad;
    }

    /**
     * Concatenates the fixed IV and the 8 explicit bytes into a 12-byte nonce. A fixed IV of
     * exactly 4 bytes fills the nonce. A longer one makes the second copy overflow. With a shorter
     * one, the explicit part starts earlier and the tail stays zero.
     */
    private byte[] buildNonce(byte[] iv, byte[]nonce_ex) {
        // nonce = fixed_iv + explicit_nonce
        byte[] nonce = new byte[12];
        int fixed_iv_length = iv.length;
        System.arraycopy(iv, 0, nonce, 0, fixed_iv_length);
        System.arraycopy(nonce_ex, 0, nonce, fixed_iv_length,
                8);

        return nonce;
    }

    /**
     * Prints a hex dump of the bytes to standard output, or a fixed marker for null. An
     * IOException is ignored.
     */
    private static void dumpBytes(HexDumpEncoder hd, byte[] ba) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        if (ba == null) {
            System.out.println(strings[32]);
        } else {
            try {
                hd.encodeBuffer(ba, bOut);
                System.out.println(bOut.toString(strings[21]));
                bOut.reset();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Copies the range into its own array because dumpBytes dumps a whole array.
     */
    private static void dumpBytesRange(HexDumpEncoder hd, byte[] ba, int offset, int len) {
        byte[] ba1 = new byte[len];
        System.arraycopy(ba, offset, ba1, 0, len);
        dumpBytes(hd, ba1);
    }

    /**
     * The encoder reads the buffer's bytes, which is why encryptBuffer resets position to off
     * after calling this. The empty test looks at the limit, not at what remains.
     */
    private static void dumpBuffer(HexDumpEncoder hd, ByteBuffer bb) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        if (bb.limit() == 0) {
            System.out.println(strings[32]);
        } else {
            try {
                hd.encodeBuffer(bb, bOut);
                System.out.println(bOut.toString(strings[21]));
                bOut.reset();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Message and debug-option text, looked up by fixed index throughout the class. It is filled
     * once in the static initializer, before NULL_INSTANCE and debug are set.
     */
    private static final String[] strings;
    static {
        String[] __strings = new String[34];
        int __index = -1;
        String __string = "";
        char[] __chars;
        // Each pass decodes one entry and stores it at the next index. Every case does the same
        // thing, so the loop simply fills slots 0 to 33 in order and stops after the last one.
        do {
            __chars = decodeChars(__string);
            String __str = decodeString(__chars);
            switch (__index) {
            default:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  0:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  1:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  2:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  3:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  4:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  5:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  6:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  7:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  8:
                __strings[++__index] = __str;
                __string = "";
                break;
            case  9:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 10:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 11:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 12:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 13:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 14:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 15:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 16:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 17:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 18:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 19:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 20:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 21:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 22:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 23:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 24:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 25:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 26:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 27:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 28:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 29:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 30:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 31:
                __strings[++__index] = __str;
                __string = "";
                break;
            case 32:
                __strings[++__index] = __str;
                __string = "";
                break;
            }
        } while (__index < __strings.length - 1);
        strings = __strings;
        NULL_INSTANCE = new RecordCipher();
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }

    /**
     * A one-character string has its only char XORed with a fixed mask. Empty and longer strings
     * come back as their plain char arrays, so decodeString's mask applies to them alone.
     */
    private static char[] decodeChars(String __str) {
        char[] __chars = __str.toCharArray();
        int __charslen = __chars.length;
        if (__charslen  < 2) {
            if (__charslen == 0)
                return __chars;
            __chars[0] ^= 96;
        }
        return __chars;
    }

    /**
     * XORs each char, in place, with one of five values chosen by its index modulo 5. It returns
     * the interned result, so equal entries share one String instance.
     */
    private static String decodeString(char[] __chars) {
        int __charslen = __chars.length;
        for (int __n = 0; __n < __charslen; __n++) {
            int __p;
            switch (__n % 5) {
            case 0:
                __p = 80;
                break;
            case 1:
                __p = 19;
                break;
            case 2:
                __p = 114;
                break;
            case 3:
                __p = 18;
                break;
            default:
                __p = 96;
                break;
            }
            __chars[__n] ^= __p;
        }
        return new String(__chars).intern();
    }

}
