/*
 * Turns encoded strings back into text by XORing each 16-bit char with a keystream from AES-128
 * encryption in output-feedback mode. On the first decrypt, initTables builds the S-box, four
 * round tables, the expanded key and the IV into the static tables array, and findCallerIndex then
 * stores a stack index in slot 7. Each decrypt hashes the class and method name of the frame at
 * that index into the starting block, so the result depends on where decrypt is called from.
 */
package com.dorbefen.locationmanager.geofence;

public class StringDecryptor {
    /**
     * Slot layout: 0 S-box, 1–4 round tables Te0–Te3, 5 expanded key, 6 IV, 7 boxed caller stack
     * index; null until the first decrypt.
     */
    private static Object[] tables;

    // Stores in tables[7] the stack index of the frame whose class and method name hash to the marker value.
    private static final void findCallerIndex() {
        // Set to 2 when walking the stack throws, so the next pass of the loop stores the fallback
        // index 3 and returns.
        int state = 0;
        while (true) {
            if (state != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                for (int i = 1; i < stackTrace.length; i++) {
                    StringBuilder name = new StringBuilder();
                    try {
                        name.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                    } catch (Exception e) {
                        // A frame whose name cannot be built stores 4 and scanning continues, so a
                        // later match or the final fallback can still overwrite it.
                        tables[7] = 4;
                    } catch (Throwable t) {
                        if (name.toString().hashCode() != 138771379) {
                            throw t;
                        }
                        tables[7] = i;
                        return;
                    }
                    if (name.toString().hashCode() == 138771379) {
                        tables[7] = i;
                        return;
                    }
                }
                tables[7] = 3;
            } catch (Exception e) {
                state = 2;
                continue;
            }
            return;
        }
    }


    // XORs the characters with an AES-128 keystream seeded from the calling frame's class and method name.
    static final String decrypt(String arg) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = (Integer) tables[7];
        // The index is applied to this call's own stack, so it must be below that stack's length
        // or the array access throws.
        int callerHash = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        // The starting block is the IV with every word XORed by the same name hash.
        int v0 = callerHash ^ iv[0];
        int v1 = callerHash ^ iv[1];
        int v2 = callerHash ^ iv[2];
        int v3 = callerHash ^ iv[3];
        int[] key = (int[]) tables[5];
        int[] TE0 = (int[]) tables[1], TE1 = (int[]) tables[2], TE2 = (int[]) tables[3], TE3 = (int[]) tables[4];
        byte[] S = (byte[]) tables[0];
        // Decoded in place on the input's chars; an empty input gives an empty string.
        char[] k = arg.toCharArray();

        for (int i = 0; i < k.length; i++) {
            // One 128-bit block covers eight 16-bit chars, so at i = 0, 8, 16 the previous output
            // block is encrypted again: chars 0–7 use E(start), chars 8–15 use E(E(start)).
            if (i % 8 == 0) {
                // Encrypt the previous block to get the next eight characters of keystream
                try {
                    int r0 = v0 ^ key[0];
                    int r1 = v1 ^ key[1];
                    int r2 = v2 ^ key[2];
                    int r3 = key[3] ^ v3;
                    int n;
                    // Each pass does two full rounds, using key[n..n+3] then key[n+4..n+7]; passes
                    // start at n = 4, 12, 20, 28, giving eight rounds and leaving n = 36 for the
                    // ninth round below.
                    for (n = 4; n < 36; n += 4) {
                        int t0 = TE0[r0 & 0xff] ^ TE1[r1 >> 8 & 0xff] ^ TE2[r2 >> 16 & 0xff] ^ TE3[r3 >>> 24] ^ key[n];
                        int t1 = TE0[r1 & 0xff] ^ TE1[r2 >> 8 & 0xff] ^ TE2[r3 >> 16 & 0xff] ^ TE3[r0 >>> 24] ^ key[n + 1];
                        int t2 = TE0[r2 & 0xff] ^ TE1[r3 >> 8 & 0xff] ^ TE2[r0 >> 16 & 0xff] ^ TE3[r1 >>> 24] ^ key[n + 2];
                        int t3 = TE0[r3 & 0xff] ^ TE1[r0 >> 8 & 0xff] ^ TE2[r1 >> 16 & 0xff] ^ TE3[r2 >>> 24] ^ key[n + 3];
                        n += 4;
                        r0 = TE0[t0 & 0xff] ^ TE1[t1 >> 8 & 0xff] ^ TE2[t2 >> 16 & 0xff] ^ TE3[t3 >>> 24] ^ key[n];
                        r1 = TE0[t1 & 0xff] ^ TE1[t2 >> 8 & 0xff] ^ TE2[t3 >> 16 & 0xff] ^ TE3[t0 >>> 24] ^ key[n + 1];
                        r2 = TE0[t2 & 0xff] ^ TE1[t3 >> 8 & 0xff] ^ TE2[t0 >> 16 & 0xff] ^ TE3[t1 >>> 24] ^ key[n + 2];
                        r3 = TE0[t3 & 0xff] ^ TE1[t0 >> 8 & 0xff] ^ TE2[t1 >> 16 & 0xff] ^ TE3[t2 >>> 24] ^ key[n + 3];
                    }
                    int t0 = TE0[r0 & 0xff] ^ TE1[r1 >> 8 & 0xff] ^ TE2[r2 >> 16 & 0xff] ^ TE3[r3 >>> 24] ^ key[n];
                    int t1 = TE0[r1 & 0xff] ^ TE1[r2 >> 8 & 0xff] ^ TE2[r3 >> 16 & 0xff] ^ TE3[r0 >>> 24] ^ key[n + 1];
                    int t2 = TE0[r2 & 0xff] ^ TE1[r3 >> 8 & 0xff] ^ TE2[r0 >> 16 & 0xff] ^ TE3[r1 >>> 24] ^ key[n + 2];
                    int t3 = TE0[r3 & 0xff] ^ TE1[r0 >> 8 & 0xff] ^ TE2[r1 >> 16 & 0xff] ^ TE3[r2 >>> 24] ^ key[n + 3];
                    int last = n + 4;
                    // The final round uses plain S-box bytes without the column mixing of the Te
                    // tables, then adds key[40..43]; the top byte needs no mask because shifting
                    // by 24 drops any sign bits.
                    v0 = key[last] ^ (S[t0 & 0xff] & 0xff ^ (S[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (S[t2 >> 16 & 0xff] & 0xff) << 16 ^ S[t3 >>> 24] << 24);
                    v1 = key[last + 1] ^ (S[t1 & 0xff] & 0xff ^ (S[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (S[t3 >> 16 & 0xff] & 0xff) << 16 ^ S[t0 >>> 24] << 24);
                    v2 = key[last + 2] ^ (S[t2 & 0xff] & 0xff ^ (S[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (S[t0 >> 16 & 0xff] & 0xff) << 16 ^ S[t1 >>> 24] << 24);
                    v3 = key[last + 3] ^ (S[t3 & 0xff] & 0xff ^ (S[t0 >> 8 & 0xff] & 0xff) << 8
                            ^ (S[t1 >> 16 & 0xff] & 0xff) << 16 ^ S[t2 >>> 24] << 24);
                } catch (Exception e) {
                    // If a table lookup throws, the remaining characters are returned unchanged.
                    break;
                }
            }
            // Each word yields two chars: the high 16 bits for the even slot, the low 16 for the
            // odd, since a compound XOR on a char keeps only its low 16 bits; e.g. i = 2 uses v1
            // >> 16 and i = 3 uses v1's low half.
            switch (i % 8) {
                case 0:
                    k[i] = (char) (v0 >> 16 ^ k[i]);
                    break;
                case 1:
                    k[i] ^= v0;
                    break;
                case 2:
                    k[i] = (char) (v1 >> 16 ^ k[i]);
                    break;
                case 3:
                    k[i] ^= v1;
                    break;
                case 4:
                    k[i] = (char) (v2 >> 16 ^ k[i]);
                    break;
                case 5:
                    k[i] ^= v2;
                    break;
                case 6:
                    k[i] = (char) (v3 >> 16 ^ k[i]);
                    break;
                case 7:
                    k[i] ^= v3;
                    break;
                default:
                    break;
            }
        }
        return new String(k);
    }


    // Builds the S-box, round tables and expanded key, then locates the caller frame.
    private static final void initTables() {
        // powTbl[i] holds 3 to the power i in GF(2^8): each step XORs t with t·2, reducing by 283
        // when bit 7 overflows.
        int[] powTbl = new int[256];
        byte[] S = new byte[256];
        int[] Te0 = new int[256], Te1 = new int[256], Te2 = new int[256], Te3 = new int[256];
        int[] rcon = new int[30];

        int t1 = 1;
        for (int i = 0; i < 256; i++) {
            powTbl[i] = t1;
            t1 ^= t1 << 1 ^ (t1 >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly instead of through the loop.
        S[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                // Since powTbl cycles with period 255, powTbl[255 - i] is the inverse of
                // powTbl[i]; copying it into bits 8–15 lets the right shifts act as byte
                // rotations.
                int inverse = powTbl[255 - i];
                int t3 = inverse | inverse << 8;
                S[powTbl[i]] = (byte) (t3 ^ (t3 >> 4 ^ t3 >> 5 ^ t3 >> 6 ^ t3 >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int t2 = S[i] & 0xff;
                int t3 = t2 << 1 ^ (t2 >>> 7) * 283;
                // Packs S·2, S, S and S·3 into bytes 0–3 as one mixed column; Te1–Te3 are the same
                // word rotated by 8, 16 and 24 bits, as negative shift counts are taken modulo 32.
                int t4 = t2 << 8 ^ ((t2 ^ t3) << 24 ^ t2 << 16) ^ t3;
                Te0[i] = t4;
                Te1[i] = t4 << 8 | t4 >>> -8;
                Te2[i] = t4 << 16 | t4 >>> -16;
                Te3[i] = t4 >>> -24 | t4 << 24;
            }
            int Rcon = 1;
            // Round constants are successive doublings in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B
            // and 0x36; key expansion reads only the first ten.
            for (int i = 0; i < 30; i++) {
                rcon[i] = Rcon;
                Rcon = (Rcon >>> 7) * 283 ^ Rcon << 1;
            }
        } catch (Exception ignored) {
        }

        // cipher key (placeholder)
        byte[] e = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        int[] W = new int[44];
        try {
            for (int j = 0, iw = 0; j < 16; j += 4, iw++) {
                // Packs four key bytes little-endian per word; because + binds before &, the index
                // reduces to iw for iw 0–3.
                W[(iw >> 2) * 4 + iw & 3] = e[j] & 0xff | (e[j + 1] & 0xff) << 8
                        | (e[j + 2] & 0xff) << 16 | e[j + 3] << 24;
            }
        } catch (Exception ignored) {
        }
        try {
            for (int i = 4; i < 44; i++) {
                int t = W[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Every fourth word is rotated by 8 bits, S-box substituted and XORed with
                // rcon[i/4 - 1], e.g. i = 4 uses rcon[0] = 1 and i = 40 uses rcon[9]; every word
                // then XORs the word four positions back.
                if (i % 4 == 0) {
                    t = substituteByte(S, rotateRight(t, 8)) ^ rcon[i / 4 - 1];
                }
                W[(i >> 2) * 4 + (i & 3)] = t ^ W[(i - 4 >> 2) * 4 + (i - 4 & 3)];
            }
        } catch (Exception ignored) {
        }

        int[] iv = {0, 0, 0, 0};
        Object[] dest = new Object[8];
        dest[0] = S;
        dest[1] = Te0;
        dest[2] = Te1;
        dest[3] = Te2;
        dest[4] = Te3;
        dest[5] = W;
        dest[6] = iv;
        // tables must be assigned before findCallerIndex, which writes slot 7 of this array.
        tables = dest;
        findCallerIndex();
    }


    /**
     * Applies the S-box to each of the four bytes of word and reassembles them in their original
     * positions.
     */
    private static final int substituteByte(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff
                    | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
        }
        try {
            return sbox[word & 0x7f] >> 8;
        } catch (Exception e) {
        }
        return fallback;
    }


    private static final int rotateRight(int num, int shifts) {
        int high = shifts + num >> 24;
        // A negative left shift count is taken modulo 32, so shifts of 8 gives num << 24,
        // completing a 32-bit rotation.
        return num >>> shifts | num << -shifts;
    }
}
