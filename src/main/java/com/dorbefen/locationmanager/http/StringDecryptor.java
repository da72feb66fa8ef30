package com.dorbefen.locationmanager.http;

public class StringDecryptor {

    private static Object[] state;

    /**
     * Stores in state[7] the stack depth of the first frame whose class and method
     * name hash to the expected value; falls back to 3 if the stack cannot be read.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] callstack = Thread.currentThread().getStackTrace();
            for (int i = 1, n = callstack.length; i < n; ++i) {
                if (((callstack[i].getClassName()) + (callstack[i].getMethodName())).hashCode() == 1316281148) {
                    state[7] = i;
                    return;
                }
            }
        } catch (Exception t) {
            state[7] = 3;
        }
    }

    private static final void initTables() {
        final byte[] sbox = new byte[256];
        final int[] te0 = new int[256], te1 = new int[256],
                te2 = new int[256], te3 = new int[256];
        final int[] aexp = new int[256], rcon = new int[30];
        // powers of 3 in GF(2^8)
        for (int i = 0, k = 1; i < 256; k ^= k << 1 ^ (k >>> 7) * 0x11b, ++i)
            aexp[i] = k;
        sbox[0] = (byte) 0x63;
        for (int i = 0; i < 255; ++i) {
            int multInv = aexp[255 - i];
            // The byte is copied into bits 8..15 so that the right shifts below act as byte
            // rotations in the affine transform.
            multInv |= multInv << 8;
            sbox[aexp[i]] = (byte) (multInv ^ (multInv >> 4 ^ multInv >> 5 ^ multInv >> 6 ^ multInv >> 7) ^ 0x63);
        }

        for (int i = 0; i < 256; ++i) {
            final int jj = sbox[i] & 0xff;
            // xtime multiplies by 2 in GF(2^8), reducing by 0x11b when bit 7 overflows.
            final int xj = jj << 1 ^ (jj >>> 7) * 0x11b;
            // This packs the MixColumns column (2s, s, s, 3s) into one word. te1..te3 are byte
            // rotations of it.
            te0[i] = jj << 8 ^ ((jj ^ xj) << 24 ^ jj << 16) ^ xj;
            te1[i] = te0[i] << 8 | te0[i] >>> 24;
            te2[i] = te0[i] << 16 | te0[i] >>> 16;
            te3[i] = te0[i] >>> 8 | te0[i] << 24;
        }

        // Each step doubles rc in GF(2^8), giving 1, 2, 4, ... 0x80, 0x1b, 0x36. Only the first 10
        // values are read.
        for (int i = 0, rc = 1; i < 30; rc = (rc >>> 7) * 0x11b ^ rc << 1, ++i)
            rcon[i] = rc;

        // placeholder for the 16-byte AES key
        final byte[] key = new byte[]{(byte) (0x00), (byte) (0x00), (byte) (0x00), (byte) (0x00),
                (byte) (0x00), (byte) (0x00), (byte) (0x00), (byte) (0x00),
                (byte) (0x00), (byte) (0x00), (byte) (0x00), (byte) (0x00),
                (byte) (0x00), (byte) (0x00), (byte) (0x00), (byte) (0x00)};

        // AES-128 key schedule: 11 round keys of 4 words each
        final int[] expkey = new int[44];
        for (int i = 0, k = 0; k < 16; ++i, k += 4) {
            expkey[(i >> 2) * 4 + i & 3] = key[k] & 0xff | (key[k + 1] & 0xff) << 8
                    | (key[k + 2] & 0xff) << 16 | key[k + 3] << 24;
        }
        for (int i = 4; i < 44; ++i) {
            int temp = expkey[(i - 1 >> 2) * 4 + (i - 1 & 3)];

            if (i % 4 == 0) {
                // Every fourth word is rotated, substituted and XORed with a round constant, per
                // the AES-128 schedule.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / 4 - 1];
            }

            expkey[(i >> 2) * 4 + (i & 3)] = temp ^ expkey[(i - 4 >> 2) * 4 + (i - 4 & 3)];
        }

        final Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = te0;
        tables[2] = te1;
        tables[3] = te2;
        tables[4] = te3;
        tables[5] = expkey;
        tables[6] = new int[]{1490623533, 1442335785, 1910618326, 357081594};
        state = tables;
        findCallerIndex();
    }

    /**
     * Decrypts a string with an AES keystream whose initial block is derived from
     * the calling frame's class and method name.
     */
    static final String decrypt(String enc) {
        // Tables are built lazily on first call; after that state holds sbox at 0, te0..te3 at
        // 1..4, the expanded key at 5, the seed constants at 6 and the caller depth at 7.
        if (state == null) initTables();
        final StackTraceElement[] stte = Thread.currentThread().getStackTrace();
        // The depth is measured once and reused for every call, so every caller must reach this
        // line through the same stack depth.
        final int callerIndex = (Integer) state[7];
        // The keystream depends on the calling frame's class and method name, so a string
        // encrypted for one method decrypts differently if the call moves to another method or
        // class.
        final int mix = ((stte[callerIndex].getClassName()) + (stte[callerIndex].getMethodName())).hashCode();
        final int[] seed = new int[4];
        seed[0] = ((int[]) state[6])[0] ^ mix;
        seed[1] = ((int[]) state[6])[1] ^ mix;
        seed[2] = ((int[]) state[6])[2] ^ mix;
        seed[3] = ((int[]) state[6])[3] ^ mix;
        final int[] expkey = (int[]) state[5];
        final int[] te0 = (int[]) state[1], te1 = (int[]) state[2],
                te2 = (int[]) state[3], te3 = (int[]) state[4];
        final byte[] sbox = (byte[]) state[0];
        // XOR is its own inverse, so this routine both encrypts and decrypts. An empty string
        // returns empty without computing any block.
        final char[] data = enc.toCharArray();
        for (int i = 0; i < data.length; ++i) {
            // A new 128-bit block is produced every 8 chars, because each of the four 32-bit words
            // supplies two 16-bit chars.
            if ((i % 8) == 0) {
                // encrypt the current block to get the next 128 bits of keystream
                int s0 = seed[0] ^ expkey[0];
                int s1 = seed[1] ^ expkey[1];
                int s2 = seed[2] ^ expkey[2];
                int s3 = expkey[3] ^ seed[3];

                int round;
                // Each pass runs two rounds. Round keys 4..35 are consumed, and round ends at 36.
                for (round = 4; round < 36; round += 4) {
                    int t0 = te0[s0 & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^
                            te3[s3 >>> 24] ^ expkey[round];
                    int t1 = te0[s1 & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^
                            te3[s0 >>> 24] ^ expkey[round + 1];
                    int t2 = te0[s2 & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^
                            te3[s1 >>> 24] ^ expkey[round + 2];
                    int t3 = te0[s3 & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^
                            te3[s2 >>> 24] ^ expkey[round + 3];

                    round += 4;

                    s0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^
                            te3[t3 >>> 24] ^ expkey[round];
                    s1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^
                            te3[t0 >>> 24] ^ expkey[round + 1];
                    s2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^
                            te3[t1 >>> 24] ^ expkey[round + 2];
                    s3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^
                            te3[t2 >>> 24] ^ expkey[round + 3];
                }
                int t0 = te0[s0 & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^
                        te3[s3 >>> 24] ^ expkey[round];
                int t1 = te0[s1 & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^
                        te3[s0 >>> 24] ^ expkey[round + 1];
                int t2 = te0[s2 & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^
                        te3[s1 >>> 24] ^ expkey[round + 2];
                int t3 = te0[s3 & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^
                        te3[s2 >>> 24] ^ expkey[round + 3];
                // The last full round uses keys 36..39 and the final round uses 40..43, giving 10
                // rounds in total as AES-128 requires.
                int roundLimit = round + 4;

                // final round: SubBytes and ShiftRows only
                seed[0] = expkey[roundLimit] ^ (sbox[t0 & 0xff] & 0xff ^ (sbox[(t1 >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(t2 >> 16) & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24);
                seed[1] = expkey[roundLimit + 1] ^ (sbox[t1 & 0xff] & 0xff ^ (sbox[(t2 >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(t3 >> 16) & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24);
                seed[2] = expkey[roundLimit + 2] ^ (sbox[t2 & 0xff] & 0xff ^ (sbox[(t3 >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(t0 >> 16) & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24);
                seed[3] = expkey[roundLimit + 3] ^ (sbox[t3 & 0xff] & 0xff ^ (sbox[(t0 >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(t1 >> 16) & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24);
            }
            // The high half of a word comes first. For example, i = 9 is the low half of seed[0]
            // in the second block.
            switch (i % 8) {
                case 0:
                    // Compound assignment narrows to char, so only the low 16 bits of the shifted
                    // word are applied.
                    data[i] ^= (seed[0] >> 16);
                    break;
                case 1:
                    data[i] ^= seed[0];
                    break;
                case 2:
                    data[i] ^= (seed[1] >> 16);
                    break;
                case 3:
                    data[i] ^= seed[1];
                    break;
                case 4:
                    data[i] ^= (seed[2] >> 16);
                    break;
                case 5:
                    data[i] ^= seed[2];
                    break;
                case 6:
                    data[i] ^= (seed[3] >> 16);
                    break;
                case 7:
                    data[i] ^= seed[3];
                    break;
                default:
                    break;
            }
        }
        return new String(data);
    }

    private static final int subWord(final byte[] sbox, int word) {
        int low = sbox[word & 0xff] & 0xff | (sbox[(word >> 8) & 0xff] & 0xff) << 8
                | (sbox[(word >> 16) & 0xff] & 0xff) << 16;
        // The top byte is left unmasked because the shift by 24 discards its sign extension.
        return sbox[(word >> 24) & 0xff] << 24 | low;
    }

    private static final int rotateRight(final int value, final int shift) {
        // Java masks shift counts to 5 bits, so -shift acts as 32 - shift. For shift = 8, the left
        // shift is 24.
        return value >>> shift | value << -shift;
    }
}
