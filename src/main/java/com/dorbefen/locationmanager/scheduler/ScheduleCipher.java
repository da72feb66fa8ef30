/*
 * Builds AES-128 lookup tables and an expanded key on first use, then decodes a string by XORing
 * each character with a key stream made by repeatedly encrypting a four-word block. That block
 * starts as the counter words, each XORed with a hash of the class and method name at a stored
 * stack frame index, so the same input decodes differently depending on which frame sits at that
 * index. initCipherTables fills the shared cipherTables array that decryptString reads, and
 * findCallerFrame writes the frame index into its last slot. decryptString sets itself up lazily,
 * so callers need no prior setup call.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Decodes the scheduler's encoded strings with an AES-based key stream that is
 * bound to the calling class and method.
 */
public class ScheduleCipher {

    // [0] S-box, [1..4] round tables, [5] round keys, [6] counter, [7] caller frame index
    private static Object[] cipherTables;

    private static final void initCipherTables() {
        int[] alogTable = new int[256];
        byte[] sBox = new byte[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] T4 = new int[256];
        int[] rcon = new int[30];

        // alogTable[i] holds 3^i in GF(2^8) with the reduction polynomial 0x11B (283): each step
        // XORs value with value·2, reduced. For example 1 → 3 → 5 → 15, and every entry stays
        // below 256.
        int value = 1;
        for (int i = 0; i < 256; i++) {
            alogTable[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }

        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        sBox[0] = 0x63;

        try {
            // Because 3^j · 3^(255-j) = 3^255 = 1, alogTable[255 - j] is the inverse of
            // alogTable[j]. The next lines apply the AES affine transform to it through shifts of
            // a doubled copy of the byte, and the byte cast drops the upper copy.
            for (int j = 0; j < 255; j++) {
                int substitutedByte = alogTable[255 - j];
                int spread = substitutedByte | substitutedByte << 8;
                sBox[alogTable[j]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
            }

            // Each T1 word packs one MixColumns column for an S-box output s, with bytes from low
            // to high of 2s, s, s, 3s. T2 to T4 are byte rotations of it, so one lookup per state
            // byte covers all four rows.
            for (int j = 0; j < 256; j++) {
                int gfValue = sBox[j] & 0xff;
                int doubled = gfValue << 1 ^ (gfValue >>> 7) * 283;
                int combinedWord = gfValue << 8 ^ ((gfValue ^ doubled) << 24 ^ gfValue << 16) ^ doubled;
                T1[j] = combinedWord;
                T2[j] = combinedWord << 8 | combinedWord >>> 24;
                T3[j] = combinedWord << 16 | combinedWord >>> 16;
                T4[j] = combinedWord >>> 8 | combinedWord << 24;
            }

            // rcon holds successive powers of 2 in GF(2^8) (1, 2, 4, …, 0x80, 0x1B, 0x36); the key
            // expansion reads only the first ten, at i/4-1 for i = 4..40.
            int r = 1;
            for (int k = 0; k < 30; k++) {
                rcon[k] = r;
                r = (r >>> 7) * 283 ^ r << 1;
            }
        } catch (Exception e) {
            // Continue with the tables as far as they were filled
        }

        // Placeholder key bytes
        byte[] skey = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        // 44 words make 11 four-word round keys for AES-128. Key bytes are packed little-endian,
        // and for wordIndex 0..3 the index expression reduces to wordIndex.
        int[] W = new int[44];
        int wordIndex = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            W[((wordIndex >> 2) * 4 + wordIndex) & 3] = skey[offset] & 0xff | (skey[offset + 1] & 0xff) << 8
                    | (skey[offset + 2] & 0xff) << 16 | skey[offset + 3] << 24;
            wordIndex++;
        }

        // Every fourth word rotates the previous word by one byte, substitutes its bytes and XORs
        // the round constant; each word then XORs the word four places back. The index
        // (i>>2)*4+(i&3) equals i.
        for (int i = 4; i < 44; i++) {
            int temp = W[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % 4 == 0) {
                temp = substituteWord(sBox, rotateRight(temp, 8)) ^ rcon[i / 4 - 1];
            }
            W[(i >> 2) * 4 + (i & 3)] = temp ^ W[((i - 4) >> 2) * 4 + ((i - 4) & 3)];
        }

        // Placeholder counter words
        int[] counter = {0, 0, 0, 0};

        // Slots 0 to 6 are filled here; slot 7 is written by findCallerFrame.
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = T1;
        tables[2] = T2;
        tables[3] = T3;
        tables[4] = T4;
        tables[5] = W;
        tables[6] = counter;
        cipherTables = tables;
        findCallerFrame();
    }

    /**
     * XOR with the same key stream both encodes and decodes, given the same caller frame. The
     * output has the input's length, an empty input returns empty without computing a block, and a
     * null input throws at toCharArray.
     */
    static final String decryptString(String encStr) {
        if (cipherTables == null) {
            initCipherTables();
        }

        // Slot 7 is used as the frame index. This lookup sits outside the try, so a stack shorter
        // than k throws to the caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int k = ((Integer) cipherTables[7]).intValue();
        int callerHash = (stack[k].getClassName() + stack[k].getMethodName()).hashCode();
        int[] counter = (int[]) cipherTables[6];
        int c1 = callerHash ^ counter[0];
        int c2 = callerHash ^ counter[1];
        int c3 = callerHash ^ counter[2];
        int c4 = callerHash ^ counter[3];

        int[] roundKeys = (int[]) cipherTables[5];
        int[] T1 = (int[]) cipherTables[1];
        int[] T2 = (int[]) cipherTables[2];
        int[] T3 = (int[]) cipherTables[3];
        int[] T4 = (int[]) cipherTables[4];
        byte[] SBox = (byte[]) cipherTables[0];

        char[] bs = encStr.toCharArray();

        try {
            for (int i = 0, n = bs.length; i < n; ++i) {
                // A new block is needed every eight characters because four words give eight
                // 16-bit halves. The output overwrites c1..c4 and becomes the next input, so
                // characters 8–15 use the encryption of the block that served characters 0–7.
                if (i % 8 == 0) {
                    // Encrypt the counter block to get the next eight characters of key stream
                    int s0 = c1 ^ roundKeys[0];
                    int s1 = c2 ^ roundKeys[1];
                    int s2 = c3 ^ roundKeys[2];
                    int s3 = roundKeys[3] ^ c4;
                    int round;
                    // Each pass does two rounds, so passes at 4, 12, 20 and 28 cover rounds 1–8
                    // with keys 4–35 and leave round at 36. Round 9 then uses words 36–39, and the
                    // final round uses words 40–43.
                    for (round = 4; round < 36; round += 4) {
                        int t0 = T1[s0 & 0xff] ^ T2[s1 >> 8 & 0xff] ^ T3[s2 >> 16 & 0xff] ^ T4[s3 >>> 24]
                                ^ roundKeys[round];
                        int t1 = T1[s1 & 0xff] ^ T2[s2 >> 8 & 0xff] ^ T3[s3 >> 16 & 0xff] ^ T4[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int t2 = T1[s2 & 0xff] ^ T2[s3 >> 8 & 0xff] ^ T3[s0 >> 16 & 0xff] ^ T4[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int t3 = T1[s3 & 0xff] ^ T2[s0 >> 8 & 0xff] ^ T3[s1 >> 16 & 0xff] ^ T4[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        round += 4;
                        s0 = T1[t0 & 0xff] ^ T2[t1 >> 8 & 0xff] ^ T3[t2 >> 16 & 0xff] ^ T4[t3 >>> 24]
                                ^ roundKeys[round];
                        s1 = T1[t1 & 0xff] ^ T2[t2 >> 8 & 0xff] ^ T3[t3 >> 16 & 0xff] ^ T4[t0 >>> 24]
                                ^ roundKeys[round + 1];
                        s2 = T1[t2 & 0xff] ^ T2[t3 >> 8 & 0xff] ^ T3[t0 >> 16 & 0xff] ^ T4[t1 >>> 24]
                                ^ roundKeys[round + 2];
                        s3 = T1[t3 & 0xff] ^ T2[t0 >> 8 & 0xff] ^ T3[t1 >> 16 & 0xff] ^ T4[t2 >>> 24]
                                ^ roundKeys[round + 3];
                    }
                    int t0 = T1[s0 & 0xff] ^ T2[s1 >> 8 & 0xff] ^ T3[s2 >> 16 & 0xff] ^ T4[s3 >>> 24]
                            ^ roundKeys[round];
                    int t1 = T1[s1 & 0xff] ^ T2[s2 >> 8 & 0xff] ^ T3[s3 >> 16 & 0xff] ^ T4[s0 >>> 24]
                            ^ roundKeys[round + 1];
                    int t2 = T1[s2 & 0xff] ^ T2[s3 >> 8 & 0xff] ^ T3[s0 >> 16 & 0xff] ^ T4[s1 >>> 24]
                            ^ roundKeys[round + 2];
                    int t3 = T1[s3 & 0xff] ^ T2[s0 >> 8 & 0xff] ^ T3[s1 >> 16 & 0xff] ^ T4[s2 >>> 24]
                            ^ roundKeys[round + 3];
                    int last = round + 4;

                    // Final round: S-box only
                    c1 = roundKeys[last] ^ (SBox[t0 & 0xff] & 0xff ^ (SBox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (SBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ SBox[t3 >>> 24] << 24);
                    c2 = roundKeys[last + 1] ^ (SBox[t1 & 0xff] & 0xff ^ (SBox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (SBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ SBox[t0 >>> 24] << 24);
                    c3 = roundKeys[last + 2] ^ (SBox[t2 & 0xff] & 0xff ^ (SBox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (SBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ SBox[t1 >>> 24] << 24);
                    c4 = roundKeys[last + 3] ^ (SBox[t3 & 0xff] & 0xff ^ (SBox[t0 >> 8 & 0xff] & 0xff) << 8
                            ^ (SBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ SBox[t2 >>> 24] << 24);
                }
                // The compound XOR narrows to the char's 16 bits, so even positions take a word's
                // high half and odd positions its low half. With c1 = 0x12345678, character 0 is
                // XORed with 0x1234 and character 1 with 0x5678.
                switch (i % 8) {
                    case 0: bs[i] ^= c1 >> 16; break;
                    case 1: bs[i] ^= c1; break;
                    case 2: bs[i] ^= c2 >> 16; break;
                    case 3: bs[i] ^= c2; break;
                    case 4: bs[i] ^= c3 >> 16; break;
                    case 5: bs[i] ^= c3; break;
                    case 6: bs[i] ^= c4 >> 16; break;
                    case 7: bs[i] ^= c4; break;
                    default: break;
                }
            }
        } catch (Exception e) {
            // Remaining characters are left as they are
        }

        return new String(bs);
    }

    /**
     * Walks the current stack from index 1 and stores the first index whose class name plus method
     * name hashes to the fixed value. If no frame matches, or the walk throws an Exception, it
     * stores 3. decryptString reads the stored index back unchanged against its own stack.
     */
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] s = Thread.currentThread().getStackTrace();
            for (int i = 1, j = s.length; i < j; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder.append(s[i].getClassName()).append(s[i].getMethodName());
                    } catch (Exception e) {
                        cipherTables[7] = 4;
                    }
                } catch (Throwable t) {
                    if (builder.toString().hashCode() != -1240321763) {
                        throw t;
                    }
                    cipherTables[7] = i;
                    return;
                }
                // Hash of the class and method name of the expected caller frame
                if (builder.toString().hashCode() == -1240321763) {
                    cipherTables[7] = i;
                    return;
                }
            }
            cipherTables[7] = 3;
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    /**
     * Rotates x right by y bits; x << -y relies on Java masking shift counts to five bits, so -8
     * shifts left by 24. For example, rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int x, int y) {
        int ignored = y + x >> 24;
        return x >>> y | x << -y;
    }

    /**
     * Applies the S-box to each byte of the word. The three low bytes are masked to unsigned,
     * while the top byte's sign extension is shifted out by << 24.
     */
    private static final int substituteWord(byte[] SBox, int inWord) {
        int charWithSubstitutedWord = SBox[14] << 16;
        try {
            int lowBytes = SBox[inWord & 0xff] & 0xff
                    | (SBox[(inWord >> 8) & 0xff] & 0xff) << 8
                    | (SBox[(inWord >> 16) & 0xff] & 0xff) << 16;
            charWithSubstitutedWord = SBox[(inWord >> 24) & 0xff] << 24 | lowBytes;
            return charWithSubstitutedWord;
        } catch (Exception e) {
            // Fall back to the masked lookup below
        }
        try {
            return SBox[inWord & 0x7f] >> 8;
        } catch (Exception e) {
            // Fall back to the initial value
        }
        return charWithSubstitutedWord;
    }
}
