package com.dorbefen.locationmanager.event;

public class StringDecryptor {
    // hash of class name + method name of the stack frame that seeds the keystream
    private static final int CALLER_HASH = -1229932085;

    private static Object[] tables;

    private static final void findCallerIndex() {
        int caught1 = 0;
        while (true) {
            if (caught1 != 0) {
                // If the stack walk throws, depth 3 is used instead.
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                int length = stackTraceElements.length;
                // start at index 1 to skip the frame of getStackTrace itself
                for (int i = 1; i < length; i++) {
                    StringBuilder sb = new StringBuilder();
                    int caught2 = 0;
                    try {
                        while (true) {
                            if (caught2 != 0) {
                                tables[7] = 4;
                                break;
                            }
                            try {
                                sb.append(stackTraceElements[i].getClassName())
                                        .append(stackTraceElements[i].getMethodName());
                                break;
                            } catch (Exception unused) {
                                caught2 = 2;
                            }
                        }
                    } finally {
                        // The hash check sits in finally, so it runs even if reading a frame
                        // failed. The first matching depth wins.
                        if (sb.toString().hashCode() == CALLER_HASH) {
                            tables[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception unused) {
                caught1 = 2;
                continue;
            }
            return;
        }
    }

    private static final void initTables() {
        int[] expTable = new int[256];
        byte[] sbox = new byte[256];

        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];

        int[] rconU = new int[30];

        // Powers of 3 in GF(256), reduced by the AES polynomial 0x11b
        int x = 1;
        for (int i = 0; i < 256; i++) {
            expTable[i] = x;

            // This multiplies x by 3, since x ^ (x << 1) is x*2 + x in GF(256). Bit 8 is folded
            // back with 0x11b. For example, x = 0x80 gives 0x100 ^ 0x11b = 0x1b, and then x = 0x80
            // ^ 0x1b = 0x9b.
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        sbox[0] = (byte)0x63;

        try {
            // AES S-box: multiplicative inverse from the power table
            for (int i = 0; i < 0xff; i++) {
                // Because 3^255 = 1, the entry at 255 - i is the inverse of expTable[i]. Zero has
                // no inverse, which is why sbox[0] is set on its own.
                int invExp = expTable[0xff - i];
                // The byte is copied into bits 8-15 so that the right shifts below act as 8-bit
                // rotations. The (byte) cast then keeps only the low 8 bits.
                int x1 = (invExp | (invExp << 8));

                // Process the invExp with the affine transformation
                x1 ^= (x1 >> 4) ^ (x1 >> 5) ^ (x1 >> 6) ^ (x1 >> 7) ^ 0x63;

                sbox[expTable[i]] = (byte)x1;
            }

            // Calculate T tables for fast encryption
            for (int i = 0; i < 256; i++) {
                int s = 0xff & sbox[i];

                // GF(256) multiplication by 2
                int s2 = s << 1;
                s2 ^= ((s2 >>> 8) * 0x11b);

                int u = s2 ^ s; // this is addition in GF(256), i.e. XOR

                // t0 packs 2s, s, s, 3s from the low byte upward, which is one MixColumns column
                // for a little-endian word. t1..t3 are the same word rotated by 8, 16 and 24 bits.
                t0[i] = (s2 ^ (s << 8) ^ (s << 16) ^ (u << 24)) & ~0;
                t1[i] = t0[i] << 8 | t0[i] >>> 24;
                t2[i] = t0[i] << 16 | t0[i] >>> 16;
                t3[i] = t0[i] << 24 | t0[i] >>> 8;
            }

            // Compute RCON values for key expansion
            int acc = 1;
            for (int i = 0; i < 30; i++) {
                rconU[i] = acc;
                acc <<= 1;
                // Each value is the previous one times 2 in GF(256). Only the first 10 are read,
                // during key expansion.
                acc ^= (acc >>> 8) * 0x11b;
            }
        } catch (Exception ex) {
            // continue with the tables computed so far
        }

        // 16-byte AES key
        byte[] keyBytes = new byte[16];
        try {
            keyBytes[0] = 0;
            keyBytes[1] = 0;
            keyBytes[2] = 0;
            keyBytes[3] = 0;
            keyBytes[4] = 0;
            keyBytes[5] = 0;
            keyBytes[6] = 0;
            keyBytes[7] = 0;
        } catch (Exception e) {
            // the second half is filled in below regardless
        } finally {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }
        int[] Kw = new int[44];

        try {
            // pack the key bytes little-endian into the first 4 words of Kw
            for (int i = 0, k = 0; k < 16;) {
                // For i from 0 to 3 this equals i, so the words are stored in plain order.
                int w = (4 * (i >> 2)) + (i & 3);

                Kw[w] = keyBytes[k] & 0xff |
                        (keyBytes[k + 1] & 0xff) << 8 |
                        (keyBytes[k + 2] & 0xff) << 16 |
                        (keyBytes[k + 3]) << 24;

                k += 4;
                i++;
            }
        } catch (Exception ex) {
            // go on with the expansion
        }

        try {
            // AES-128 key expansion for the remaining 40 words
            for (int i = 4; i < 44; i++) {
                int tempTransposition = (4 * ((i - 1) >> 2)) + ((i - 1) & 3);
                int t = Kw[tempTransposition];

                // Only the first word of each group of four gets RotWord, SubWord and rcon. The
                // others are just XORed with the word four places back.
                if (i % 4 == 0) {

                    // RotWord on a little-endian word
                    t = rotateRight(t, 8);

                    // run the sbox on each part of t
                    t = subWord(sbox, t);

                    // xor in the rcon values
                    t ^= rconU[(i / 4) - 1];
                }

                tempTransposition = (4 * (i >> 2)) + (i & 3);

                int oldTransposition = (4 * ((i - 4) >> 2)) + ((i - 4) & 3);
                // Each word is the new value XORed with the word four positions earlier. That
                // gives 11 round keys of four words each.
                Kw[tempTransposition] = t ^ Kw[oldTransposition];
            }
        } catch (Exception ex) {
            // keep the schedule as far as it got
        }

        int[] seedW = new int[] {
                -178566223, -723541223, -1515367809, 2142537335
        };

        tables = new Object[] {
                sbox,
                t0, t1, t2, t3,
                Kw,
                seedW,
                null
        };

        // This must run after tables is assigned, because it writes the caller's stack depth into
        // slot 7 of that array. If no frame's class name plus method name hashes to CALLER_HASH,
        // slot 7 stays null.
        findCallerIndex();
    }

    /**
     * Rotates word right by the given number of bits.
     */
    private static final int rotateRight(int word, int bits) {
        // mask the lower 5 bits so we only have the low 5 bits
        bits = bits & 0x1f;
        // When bits is 0, Java masks the shift of 32 to 0, so the result is word | word = word.
        int heldBits = word << (32 - bits);

        return (word >>> bits) | heldBits;
    }

    /**
     * Take all 4 bytes in word w and run them
     * through the AES sbox, return the result
     */
    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;

        try {
            int low = sbox[word & 0xff] & 0xff
                    | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16;
            result = sbox[word >> 24 & 0xff] << 24 | low;
            return result;
        } catch (Exception ignored) {
        }

        try {
            return sbox[word & 0x7f] >> 8;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Decodes a string with an AES-128 OFB keystream whose starting block
     * is derived from the calling class and method.
     */
    static final String decrypt(String encrypted) {
        // The first call builds all tables and the key schedule. Later calls reuse them.
        if (tables == null) initTables();

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Slot 7 holds the stack index of the frame that matched CALLER_HASH during init. The same
        // index is read here, so the call depth at this point must equal the depth seen then. A
        // wrapper method in between would seed the stream with a different frame and yield
        // different characters.
        int callerIndex = ((Integer) tables[7]).intValue();
        // The caller's class name plus method name seeds the starting block. Renaming either one
        // changes every decoded character.
        int hval = (stackTrace[callerIndex].getClassName()
                + stackTrace[callerIndex].getMethodName()).hashCode();

        int[] seedW = (int[]) tables[6];
        int w0 = hval ^ seedW[0];
        int w1 = hval ^ seedW[1];
        int w2 = hval ^ seedW[2];
        int w3 = hval ^ seedW[3];

        int[] Kw = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        // XOR with the keystream is its own inverse, so the same routine turns plain text into
        // encoded text and back. The length never changes. A null argument throws here, outside
        // the try blocks.
        char[] plaintext = encrypted.toCharArray();

        try {
            for (int i = 0; i < plaintext.length; i++) {
                // One encrypted block gives four 32-bit words, and each word covers two chars. So
                // a new block is made every 8 chars, and each new block is the encryption of the
                // previous one.
                if ((i % 8) == 0) {
                    // encrypt the previous keystream block to get the next 8 characters' worth

                    // AddRoundKey
                    int s0 = w0 ^ Kw[0];
                    int s1 = w1 ^ Kw[1];
                    int s2 = w2 ^ Kw[2];
                    int s3 = Kw[3] ^ w3;

                    // rounds 1 to 8, two per pass
                    int k;
                    // This runs for k = 4, 12, 20 and 28, which is four passes and eight rounds.
                    // It exits with k = 36, so round 9 uses Kw[36..39] and round 10 uses
                    // Kw[40..43].
                    for (k = 4; k < 36; k += 4) {
                        int r0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff] ^ t3[s3 >>> 24] ^ Kw[k];
                        int r1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff] ^ t3[s0 >>> 24] ^ Kw[k + 1];
                        int r2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff] ^ t3[s1 >>> 24] ^ Kw[k + 2];
                        int r3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff] ^ t3[s2 >>> 24] ^ Kw[k + 3];
                        k += 4;
                        s0 = t0[r0 & 0xff] ^ t1[r1 >> 8 & 0xff] ^ t2[r2 >> 16 & 0xff] ^ t3[r3 >>> 24] ^ Kw[k];
                        s1 = t0[r1 & 0xff] ^ t1[r2 >> 8 & 0xff] ^ t2[r3 >> 16 & 0xff] ^ t3[r0 >>> 24] ^ Kw[k + 1];
                        s2 = t0[r2 & 0xff] ^ t1[r3 >> 8 & 0xff] ^ t2[r0 >> 16 & 0xff] ^ t3[r1 >>> 24] ^ Kw[k + 2];
                        s3 = t0[r3 & 0xff] ^ t1[r0 >> 8 & 0xff] ^ t2[r1 >> 16 & 0xff] ^ t3[r2 >>> 24] ^ Kw[k + 3];
                    }

                    // round 9
                    int r0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff] ^ t3[s3 >>> 24] ^ Kw[k];
                    int r1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff] ^ t3[s0 >>> 24] ^ Kw[k + 1];
                    int r2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff] ^ t3[s1 >>> 24] ^ Kw[k + 2];
                    int r3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff] ^ t3[s2 >>> 24] ^ Kw[k + 3];
                    k += 4;

                    // round 10: SubBytes and ShiftRows without MixColumns
                    w0 = Kw[k] ^ (sbox[r0 & 0xff] & 0xff ^ (sbox[r1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[r2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r3 >>> 24] << 24);
                    w1 = Kw[k + 1] ^ (sbox[r1 & 0xff] & 0xff ^ (sbox[r2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[r3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r0 >>> 24] << 24);
                    w2 = Kw[k + 2] ^ (sbox[r2 & 0xff] & 0xff ^ (sbox[r3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[r0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r1 >>> 24] << 24);
                    w3 = Kw[k + 3] ^ (sbox[r3 & 0xff] & 0xff ^ (sbox[r0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[r1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r2 >>> 24] << 24);
                }
                try {
                    switch (i % 8) {
                        case 0:
                            // Even positions use the high 16 bits of the word and odd positions
                            // use the low 16, via the char truncation. For example, w0 =
                            // 0x12345678 XORs char 0 with 0x1234 and char 1 with 0x5678.
                            plaintext[i] = (char)((w0 >> 16) ^ plaintext[i]);  break;
                        case 1:
                            plaintext[i] ^= w0;                                 break;
                        case 2:
                            plaintext[i] = (char)((w1 >> 16) ^ plaintext[i]);  break;
                        case 3:
                            plaintext[i] ^= w1;                                 break;
                        case 4:
                            plaintext[i] = (char)((w2 >> 16) ^ plaintext[i]);  break;
                        case 5:
                            plaintext[i] ^= w2;                                 break;
                        case 6:
                            plaintext[i] = (char)((w3 >> 16) ^ plaintext[i]);  break;
                        case 7:
                            plaintext[i] ^= w3;                                 break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    // leave this character as it is
                }
            }
        } catch (Exception ex) {
            // return what has been decoded so far
        }

        return new String(plaintext);
    }
}
