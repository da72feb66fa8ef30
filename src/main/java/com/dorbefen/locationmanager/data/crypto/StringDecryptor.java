package com.dorbefen.locationmanager.data.crypto;

public class StringDecryptor {

    /**
     * Shared state: [0] sBox, [1..4] encoding tables, [5] round keys,
     * [6] state seed, [7] index of the caller's stack frame.
     */
    private static Object[] tables;

    private static final int rotateRight(int i, int j) {

        return i >>> j | i << -j;
    }

    private static final int subWord(byte box[], int i) {

        return box[i & 0xff] & 0xff
                | (box[i >> 8 & 0xff] & 0xff) << 8
                | (box[i >> 16 & 0xff] & 0xff) << 16
                | box[i >> 24 & 0xff] << 24;

    }

    private final static void initCipherTables() {
        int[] nPow = new int[256];
        byte[] box = new byte[256];
        int[] nTe0 = new int[256];
        int[] nTe1 = new int[256];
        int[] nTe2 = new int[256];
        int[] nTe3 = new int[256];
        int[] rcon = new int[30];

        // powers of 3 in GF(2^8)
        int j = 1;
        for (int i = 0; i < 256; ++i) {
            nPow[i] = j;
            j ^= j << 1 ^ (j >>> 7) * 0x11b;
        }

        // generate the sBox from the multiplicative inverses
        box[0] = 0x63;
        for (int i = 0; i < 255; ++i) {
            int k = nPow[255 - i];
            k |= k << 8;
            box[nPow[i]] = (byte) (k ^ (k >> 4 ^ k >> 5 ^ k >> 6 ^ k >> 7) ^ 0x63);
        }

        // generate the four ENCODING tables
        for (int i = 0; i < 256; ++i) {
            int nA = box[i] & 0xff;
            int nA2 = nA << 1 ^ (nA >>> 7) * 0x11b;
            int te = nA << 8 ^ ((nA ^ nA2) << 24 ^ nA << 16) ^ nA2;
            nTe0[i] = te;
            nTe1[i] = te << 8 | te >>> -8;
            nTe2[i] = te << 16 | te >>> -16;
            nTe3[i] = te >>> -24 | te << 24;
        }

        // generate the round constants (= RCON)
        int nC = 1;
        for (int i = 0; i < 30; ++i) {
            rcon[i] = nC;
            nC = (nC >>> 7) * 0x11b ^ nC << 1;
        }

        // placeholder for the 16-byte cipher key
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // expand the key into 44 round key words
        int[] nW = new int[44];
        for (int nI = 0; nI < 16; nI += 4) {
            nW[nI >> 2] = key[nI] & 0xff | (key[nI + 1] & 0xff) << 8 | (key[nI + 2] & 0xff) << 16 | key[nI + 3] << 24;
        }
        for (int nI = 4; nI < 44; ++nI) {
            int nJ = nW[nI - 1];
            if (nI % 4 == 0) {
                nJ = subWord(box, rotateRight(nJ, 8)) ^ rcon[nI / 4 - 1];
            }
            nW[nI] = nJ ^ nW[nI - 4];
        }

        // placeholder for the seed that is mixed with the caller hash
        int[] seed = {0, 0, 0, 0};

        Object[] state = new Object[8];
        state[0] = box;
        state[1] = nTe0;
        state[2] = nTe1;
        state[3] = nTe2;
        state[4] = nTe3;
        state[5] = nW;
        state[6] = seed;
        tables = state;
        findCallerIndex();
    }

    public static final String destroy(String line)
    {
        if (tables == null) {
            initCipherTables();
        }

        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int callerIndex = ((Integer) tables[7]).intValue();
        // the caller's class and method name take part in the key stream
        final int callerHash = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();

        final int[] seed = (int[]) tables[6];
        int k0 = callerHash ^ seed[0];
        int k1 = callerHash ^ seed[1];
        int k2 = callerHash ^ seed[2];
        int k3 = callerHash ^ seed[3];

        final int[] nKey = (int[]) tables[5];
        final int[] Te0 = (int[]) tables[1];
        final int[] Te1 = (int[]) tables[2];
        final int[] Te2 = (int[]) tables[3];
        final int[] Te3 = (int[]) tables[4];
        final byte[] Te4 = (byte[]) tables[0];
        char characters[] = line.toCharArray();

        final int nEnd = characters.length;
        for (int i = 0; i < nEnd; i++) {
            if (i % 8 == 0) {
                // encrypt the state block to get the next eight key stream chars
                int s0 = k0 ^ nKey[0];
                int s1 = k1 ^ nKey[1];
                int s2 = k2 ^ nKey[2];
                int s3 = nKey[3] ^ k3;
                int k;
                for (k = 4; k < 36; k += 4) {
                    final int Ta = Te0[s0 & 0xff] ^ Te1[s1 >> 8 & 0xff] ^ Te2[s2 >> 16 & 0xff] ^ Te3[s3 >>> 24] ^ nKey[k];
                    final int Tb = Te0[s1 & 0xff] ^ Te1[s2 >> 8 & 0xff] ^ Te2[s3 >> 16 & 0xff] ^ Te3[s0 >>> 24] ^ nKey[k + 1];
                    final int Tc = Te0[s2 & 0xff] ^ Te1[s3 >> 8 & 0xff] ^ Te2[s0 >> 16 & 0xff] ^ Te3[s1 >>> 24] ^ nKey[k + 2];
                    final int Td = Te0[s3 & 0xff] ^ Te1[s0 >> 8 & 0xff] ^ Te2[s1 >> 16 & 0xff] ^ Te3[s2 >>> 24] ^ nKey[k + 3];
                    k += 4;
                    s0 = Te0[Ta & 0xff] ^ Te1[Tb >> 8 & 0xff] ^ Te2[Tc >> 16 & 0xff] ^ Te3[Td >>> 24] ^ nKey[k];
                    s1 = Te0[Tb & 0xff] ^ Te1[Tc >> 8 & 0xff] ^ Te2[Td >> 16 & 0xff] ^ Te3[Ta >>> 24] ^ nKey[k + 1];
                    s2 = Te0[Tc & 0xff] ^ Te1[Td >> 8 & 0xff] ^ Te2[Ta >> 16 & 0xff] ^ Te3[Tb >>> 24] ^ nKey[k + 2];
                    s3 = Te0[Td & 0xff] ^ Te1[Ta >> 8 & 0xff] ^ Te2[Tb >> 16 & 0xff] ^ Te3[Tc >>> 24] ^ nKey[k + 3];
                }

                final int k5 = Te0[s0 & 0xff] ^ Te1[s1 >> 8 & 0xff] ^ Te2[s2 >> 16 & 0xff] ^ Te3[s3 >>> 24] ^ nKey[k];
                final int k6 = Te0[s1 & 0xff] ^ Te1[s2 >> 8 & 0xff] ^ Te2[s3 >> 16 & 0xff] ^ Te3[s0 >>> 24] ^ nKey[k + 1];
                final int k7 = Te0[s2 & 0xff] ^ Te1[s3 >> 8 & 0xff] ^ Te2[s0 >> 16 & 0xff] ^ Te3[s1 >>> 24] ^ nKey[k + 2];
                final int k8 = Te0[s3 & 0xff] ^ Te1[s0 >> 8 & 0xff] ^ Te2[s1 >> 16 & 0xff] ^ Te3[s2 >>> 24] ^ nKey[k + 3];
                final int last = k + 4;

                k0 = nKey[last] ^ (Te4[k5 & 0xff] & 0xff ^ (Te4[k6 >> 8 & 0xff] & 0xff) << 8
                        ^ (Te4[k7 >> 16 & 0xff] & 0xff) << 16 ^ Te4[k8 >>> 24] << 24);
                k1 = nKey[last + 1] ^ (Te4[k6 & 0xff] & 0xff ^ (Te4[k7 >> 8 & 0xff] & 0xff) << 8
                        ^ (Te4[k8 >> 16 & 0xff] & 0xff) << 16 ^ Te4[k5 >>> 24] << 24);
                k2 = nKey[last + 2] ^ (Te4[k7 & 0xff] & 0xff ^ (Te4[k8 >> 8 & 0xff] & 0xff) << 8
                        ^ (Te4[k5 >> 16 & 0xff] & 0xff) << 16 ^ Te4[k6 >>> 24] << 24);
                k3 = nKey[last + 3] ^ (Te4[k8 & 0xff] & 0xff ^ (Te4[k5 >> 8 & 0xff] & 0xff) << 8
                        ^ (Te4[k6 >> 16 & 0xff] & 0xff) << 16 ^ Te4[k7 >>> 24] << 24);
            }

            switch (i % 8) {

                case 0:
                    characters[i] ^= k0 >> 16;
                    break;
                case 1:
                    characters[i] ^= k0;
                    break;
                case 2:
                    characters[i] ^= k1 >> 16;
                    break;
                case 3:
                    characters[i] ^= k1;
                    break;
                case 4:
                    characters[i] ^= k2 >> 16;
                    break;
                case 5:
                    characters[i] ^= k2;
                    break;
                case 6:
                    characters[i] ^= k3 >> 16;
                    break;
                case 7:
                    characters[i] ^= k3;
                    break;
            }
        }

        return new String(characters);
    }

    /**
     * Stores in tables[7] the index of the stack frame whose class and method
     * name hash to a fixed value; 3 or 4 mark a failed lookup.
     */
    private static final void findCallerIndex() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

            for (int j = 1, l = stackTrace.length; j < l; ++j) {

                StringBuilder sb = new StringBuilder();

                try {
                    sb.append(stackTrace[j].getClassName()).append(stackTrace[j].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } catch (Throwable e) {
                    if (sb.toString().hashCode() != -1597994175) {
                        throw e;
                    }
                    tables[7] = j;
                    return;
                }
                if (sb.toString().hashCode() == -1597994175) {
                    tables[7] = j;
                    return;
                }
            }
            tables[7] = 3;
        } catch (Exception e) {
            tables[7] = 3;
        }
    }
}
