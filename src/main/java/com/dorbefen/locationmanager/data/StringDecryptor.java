/*
 * Turns a payload into text by XOR with a keystream. The first call builds the shared state array:
 * lookup tables, an expanded key and a stack-frame index. Each call then seeds a 128-bit block
 * with the hash of the class plus method name found at that index. It encrypts the block again for
 * every eight characters and XORs its halves into the chars. The seed depends on which frame sits
 * at that index, so the same payload gives different text when reached along a different call
 * path.
 */
package com.dorbefen.locationmanager.data;

/*
Decodes obfuscated string constants. The keystream comes from an AES-style block
cipher whose input is seeded with the class and method name of a stack frame.
 */
public class StringDecryptor {

    /**
     * Fills state in fixed slots that unlock reads by position: 0 the S-box, 1 to 4 the round
     * tables, 5 the 44 round-key words, 6 the starting block and 7 the frame index.
     */
    private static final void buildTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;

        // Powers of 3 in GF(2^8)
        for (int i = 0; i < 256; ++i) {
            powers[i] = value;
            // Multiplies value by 3 in GF(2^8) as x ^ 2x, where doubling reduces by 0x11b when bit
            // 7 was set. So the sequence runs 1, 3, 5, 15, and the loop visits every nonzero byte.
            value ^= (value << 1) ^ (value >>> 7) * 0x11b;
        }

        // Zero has no inverse, so its entry is just the affine constant.
        sbox[0] = 0x63;
        for (int i = 0; i < 255; ++i) {
            // Because 3 has order 255, powers[255 - i] is the inverse of powers[i]. Copying the
            // byte into 16 bits lets each right shift act as a left rotation of the low 8 bits,
            // and the cast keeps only those 8 bits.
            int inverse = powers[255 - i];
            int doubledByte = inverse | (inverse << 8);
            sbox[powers[i]] = (byte) (doubledByte ^ ((doubledByte >> 4) ^ (doubledByte >> 5) ^ (doubledByte >> 6) ^ (doubledByte >> 7)) ^ 0x63);
        }

        for (int i = 0; i < 256; ++i) {
            int substituted = sbox[i] & 0xff;
            // doubled is 2s and substituted ^ doubled is 3s, so word packs the column (2s, s, s,
            // 3s) little-endian. t1 to t3 hold it rotated by one, two and three bytes, so a round
            // needs only four lookups per word.
            int doubled = (substituted << 1) ^ ((substituted >>> 7) * 0x11b);
            int word = (substituted << 8) ^ ((substituted ^ doubled) << 24) ^ (substituted << 16) ^ doubled;
            t0[i] = word;
            t1[i] = (word << 8) | (word >>> 24);
            t2[i] = (word << 16) | (word >>> 16);
            t3[i] = (word << 24) | (word >>> 8);
        }

        value = 1;
        // Successive doublings give 1, 2, 4 up to 0x80, after which reduction gives 0x1b.
        for (int i = 0; i < 30; ++i) {
            rcon[i] = value;
            value = ((value >>> 7) * 0x11b) ^ (value << 1);
        }

        // Placeholder key bytes
        byte[] key = new byte[16];

        int[] roundKeys = new int[44];
        for (int i = 0; i < 4; ++i) {
            int offset = i * 4;
            // Key bytes are packed little-endian; the top byte needs no mask because shifting by
            // 24 drops its sign bits.
            roundKeys[i] = (key[offset] & 0xff) | ((key[offset + 1] & 0xff) << 8)
                    | ((key[offset + 2] & 0xff) << 16) | (key[offset + 3] << 24);
        }

        // Every fourth word is rotated, substituted and XORed with the next round constant,
        // starting with rcon[0]. Each word also XORs the word four places back, giving 11 round
        // keys. With little-endian packing, a right rotation by 8 moves the bytes as a byte-wise
        // left rotation would.
        for (int i = 4; i < 44; ++i) {
            int word = roundKeys[i - 1];
            if ((i % 4) == 0) {
                word = substituteWord(sbox, rotateRight(word, 8)) ^ rcon[(i / 4) - 1];
            }
            roundKeys[i] = word ^ roundKeys[i - 4];
        }

        int[] initialBlock = {0, 0, 0, 0};
        state = new Object[]{sbox, t0, t1, t2, t3, roundKeys, initialBlock, null};

        // Runs last, because it writes slot 7 of the array just created.
        findCallerIndex();
    }

    private static final int substituteWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        try {
            // Substitutes each byte of word through the S-box in place, keeping byte order.
            result = (sbox[word & 0xff] & 0xff) | ((sbox[(word >> 8) & 0xff] & 0xff) << 8)
                    | ((sbox[(word >> 16) & 0xff] & 0xff) << 16) | (sbox[(word >> 24) & 0xff] << 24);
            return result;
        } catch (Exception e) {
        }

        try {
            return sbox[word & 0x7f] >> 8;
        } catch (Exception e) {
        }
        return result;
    }

    // Stores the index of the stack frame whose class and method name match the expected hash
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;

            // Starts at frame 1 and takes the first frame whose class name plus method name hashes
            // to the constant. If no frame matches, or the walk throws, slot 7 falls back to 3.
            for (int frame = 1; frame < length; ++frame) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[frame].getClassName()).append(stackTrace[frame].getMethodName());
                } catch (Exception e) {
                    state[7] = 4;
                } catch (Throwable e) {
                    if (builder.toString().hashCode() != 1504740126) {
                        throw e;
                    }
                    state[7] = frame;
                    return;
                }

                if (builder.toString().hashCode() == 1504740126) {
                    state[7] = frame;
                    return;
                }
            }
            state[7] = 3;
        } catch (Exception e) {
            state[7] = 3;
        }
    }

    private static final int rotateRight(int word, int i) {
        int high = i + word >> 24;
        // A negative shift count keeps its low five bits, so word << -i shifts by 32 - i. For
        // example, 0x11223344 rotated by 8 gives 0x44112233.
        return (word >>> i) | (word << -i);
    }

    /**
     * Null until the first unlock; after that it is shared by every call.
     */
    private static Object[] state;
    static final String unlock(String payload) {
        if (state == null) {
            buildTables();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at the stored index is read from this call's own stack, so the seed follows
        // whoever reached unlock along this path.
        String frameName = stackTrace[(int) state[7]].getClassName() + stackTrace[(int) state[7]].getMethodName();
        int frameHash = frameName.hashCode();
        int[] initialBlock = (int[]) state[6];
        int block0 = frameHash ^ initialBlock[0];
        int block1 = frameHash ^ initialBlock[1];
        int block2 = frameHash ^ initialBlock[2];
        int block3 = frameHash ^ initialBlock[3];
        int[] roundKeys = (int[]) state[5];
        int[] t0 = (int[]) state[1];
        int[] t1 = (int[]) state[2];
        int[] t2 = (int[]) state[3];
        int[] t3 = (int[]) state[4];
        byte[] sbox = (byte[]) state[0];
        char[] chars = payload.toCharArray();

        for (int index = 0; index < chars.length; index++) {
            // Each new keystream block replaces the old block and feeds the next, as in
            // output-feedback mode.
            if ((index % 8) == 0) {
                // Encrypt the current block in place to get the next 8 keystream characters
                try {
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = roundKeys[3] ^ block3;
                    int round;
                    // Each pass makes two rounds, because round also advances inside the loop.
                    // Four passes use words 4 to 35. The next four lines make the ninth round, and
                    // the S-box step with words 40 to 43 is the last round, which has no column
                    // mix.
                    for (round = 4; round < 36; round += 4) {
                        int u0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff] ^ t3[s3 >>> 24] ^ roundKeys[round];
                        int u1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff] ^ t3[s0 >>> 24] ^ roundKeys[round + 1];
                        int u2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff] ^ t3[s1 >>> 24] ^ roundKeys[round + 2];
                        int u3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff] ^ t3[s2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        s0 = t0[u0 & 0xff] ^ t1[u1 >> 8 & 0xff] ^ t2[u2 >> 16 & 0xff] ^ t3[u3 >>> 24] ^ roundKeys[round];
                        s1 = t0[u1 & 0xff] ^ t1[u2 >> 8 & 0xff] ^ t2[u3 >> 16 & 0xff] ^ t3[u0 >>> 24] ^ roundKeys[round + 1];
                        s2 = t0[u2 & 0xff] ^ t1[u3 >> 8 & 0xff] ^ t2[u0 >> 16 & 0xff] ^ t3[u1 >>> 24] ^ roundKeys[round + 2];
                        s3 = t0[u3 & 0xff] ^ t1[u0 >> 8 & 0xff] ^ t2[u1 >> 16 & 0xff] ^ t3[u2 >>> 24] ^ roundKeys[round + 3];
                    }
                    int u0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff] ^ t3[s3 >>> 24] ^ roundKeys[round];
                    int u1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff] ^ t3[s0 >>> 24] ^ roundKeys[round + 1];
                    int u2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff] ^ t3[s1 >>> 24] ^ roundKeys[round + 2];
                    int u3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff] ^ t3[s2 >>> 24] ^ roundKeys[round + 3];
                    int last = round + 4;
                    block0 = roundKeys[last] ^ ((sbox[u0 & 0xff] & 0xff) ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24);
                    block1 = roundKeys[last + 1] ^ ((sbox[u1 & 0xff] & 0xff) ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24);
                    block2 = roundKeys[last + 2] ^ ((sbox[u2 & 0xff] & 0xff) ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24);
                    block3 = roundKeys[last + 3] ^ ((sbox[u3 & 0xff] & 0xff) ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24);
                } catch (Exception e) {
                    // If encryption throws, decoding stops and the remaining chars stay as given.
                    break;
                }
            }

            try {
                // Each block word covers two characters: its high 16 bits go to the even position,
                // and its low 16 bits go to the odd one through the compound XOR's narrowing. With
                // block0 0x12345678, char 0 is XORed with 0x1234 and char 1 with 0x5678.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (block0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] ^= block0;
                        break;
                    case 2:
                        chars[index] = (char) (block1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] ^= block1;
                        break;
                    case 4:
                        chars[index] = (char) (block2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] ^= block2;
                        break;
                    case 6:
                        chars[index] = (char) (block3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] ^= block3;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // leave this character as it is
            }
        }

        // XOR undoes itself, so unlocking the result again from the same frame restores the
        // payload.
        return new String(chars);
    }
}
