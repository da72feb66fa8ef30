/*
 * Decrypts a string by XORing each char with an AES-128 keystream whose start state depends on the
 * calling class and method. On first use, initTables builds the S-box, lookup tables and expanded
 * key into the shared sCry array, and findCallerDepth records which stack frame is the caller.
 * Each call hashes that frame's class and method name into the seed and encrypts the state once
 * per eight chars. XOR makes the step its own inverse, so encoding and decoding are the same call
 * from the same caller.
 */
package com.dorbefen.locationmanager.http;

/*
 * Decodes encoded string constants with an AES keystream whose start state
 * depends on the calling class and method name.
 */
public class StringCipher
{
  static final String decrypt(String string) {
    if(sCry == null)
      initTables();
    StackTraceElement[] stackTraceElements= Thread.currentThread().getStackTrace();

    StringBuilder sb= new StringBuilder();
    // sCry[7] holds the stack index that findCallerDepth chose; the frame at that index is treated
    // as the caller.
    sb.append(stackTraceElements[((Integer)sCry[7]).intValue()].getClassName());
    sb.append(stackTraceElements[((Integer)sCry[7]).intValue()].getMethodName());
    // The hash goes into all four seed words, so callers whose class-plus-method strings hash
    // equally get the same keystream.
    int callerHash= sb.toString().hashCode();

    int[] seed= (int[])sCry[6];
    int s0= callerHash ^ seed[0];
    int s1= callerHash ^ seed[1];
    int s2= callerHash ^ seed[2];
    int s3= callerHash ^ seed[3];

    int[] roundKeys= (int[])sCry[5];
    int[] t0= (int[])sCry[1];
    int[] t1= (int[])sCry[2];
    int[] t2= (int[])sCry[3];
    int[] t3= (int[])sCry[4];
    byte[] sbox= (byte[])sCry[0];
    // The input must be non-null, or toCharArray throws.
    char[] chars= string.toCharArray();

    // The body runs once. The break leaves after success; after an exception the catch swallows
    // it, once becomes 1, and the chars come back with only the positions done so far changed.
    for(int once= 0; once == 0; once= 1) {
       try {
        int length= chars.length;
        
        for(int pos= 0; pos < length;) {

          // every 8 chars the state is encrypted again to give the next keystream block
          if (pos % 8 == 0) {
            // Initial AddRoundKey with words 0 to 3.
            s0 ^= roundKeys[0];
            s1 ^= roundKeys[1];
            s2 ^= roundKeys[2];
            s3 ^= roundKeys[3];
            int k= 4;
            // Each pass does two table-based rounds (SubBytes, ShiftRows and MixColumns in one
            // lookup per byte); k is 4, 12, 20 and 28, so the loop does eight rounds using words 4
            // to 35.
            while (k < 36) {

              int u0= t0[s0 & 255] ^ t1[s1 >> 8 & 255] ^ t2[s2 >> 16 & 255] ^ t3[s3 >>> 24] ^ roundKeys[k];
              int u1= t0[s1 & 255] ^ t1[s2 >> 8 & 255] ^ t2[s3 >> 16 & 255] ^ t3[s0 >>> 24] ^ roundKeys[k + 1];
              int u2= t0[s2 & 255] ^ t1[s3 >> 8 & 255] ^ t2[s0 >> 16 & 255] ^ t3[s1 >>> 24] ^ roundKeys[k + 2];
              int u3= t0[s3 & 255] ^ t1[s0 >> 8 & 255] ^ t2[s1 >> 16 & 255] ^ t3[s2 >>> 24] ^ roundKeys[k + 3];
              k+= 4;
              s0= t0[u0 & 255] ^ t1[u1 >> 8 & 255] ^ t2[u2 >> 16 & 255] ^ t3[u3 >>> 24] ^ roundKeys[k];
              s1= t0[u1 & 255] ^ t1[u2 >> 8 & 255] ^ t2[u3 >> 16 & 255] ^ t3[u0 >>> 24] ^ roundKeys[k + 1];
              s2= t0[u2 & 255] ^ t1[u3 >> 8 & 255] ^ t2[u0 >> 16 & 255] ^ t3[u1 >>> 24] ^ roundKeys[k + 2];
              s3= t0[u3 & 255] ^ t1[u0 >> 8 & 255] ^ t2[u1 >> 16 & 255] ^ t3[u2 >>> 24] ^ roundKeys[k + 3];
              k+= 4;
            }

            // Ninth round, words 36 to 39.
            int v0= t0[s0 & 255] ^ t1[s1 >> 8 & 255] ^ t2[s2 >> 16 & 255] ^ t3[s3 >>> 24] ^ roundKeys[k];
            int v1= t0[s1 & 255] ^ t1[s2 >> 8 & 255] ^ t2[s3 >> 16 & 255] ^ t3[s0 >>> 24] ^ roundKeys[k + 1];
            int v2= t0[s2 & 255] ^ t1[s3 >> 8 & 255] ^ t2[s0 >> 16 & 255] ^ t3[s1 >>> 24] ^ roundKeys[k + 2];
            int v3= t0[s3 & 255] ^ t1[s0 >> 8 & 255] ^ t2[s1 >> 16 & 255] ^ t3[s2 >>> 24] ^ roundKeys[k + 3];
            // The last round has no MixColumns, so it uses the S-box directly; k becomes 40 for
            // words 40 to 43.
            s0= sbox[v0 & 255] & 255 ^ (sbox[v1 >> 8 & 255] & 255) << 8 ^ (sbox[v2 >> 16 & 255] & 255) << 16 ^ sbox[v3 >>> 24] << 24 ^ roundKeys[(k+= 4) + 0];
            s1= sbox[v1 & 255] & 255 ^ (sbox[v2 >> 8 & 255] & 255) << 8 ^ (sbox[v3 >> 16 & 255] & 255) << 16 ^ sbox[v0 >>> 24] << 24 ^ roundKeys[k + 1];
            s2= sbox[v2 & 255] & 255 ^ (sbox[v3 >> 8 & 255] & 255) << 8 ^ (sbox[v0 >> 16 & 255] & 255) << 16 ^ sbox[v1 >>> 24] << 24 ^ roundKeys[k + 2];
            s3= sbox[v3 & 255] & 255 ^ (sbox[v0 >> 8 & 255] & 255) << 8 ^ (sbox[v1 >> 16 & 255] & 255) << 16 ^ sbox[v2 >>> 24] << 24 ^ roundKeys[k + 3];
          }
          // Runs once, as done goes from 0 to 3. Even positions take a word's high 16 bits and odd
          // ones its low 16 bits, so one 128-bit block covers eight chars; for example, pos 5 uses
          // the low half of s2.
          int done = 0;
          while (done == 0) {
            switch (pos % 8) {
              case 0:
                chars[pos] = (char)(chars[pos] ^ s0 >> 16);
                break;
              case 1:
                chars[pos] = (char)(chars[pos] ^ s0);
                break;
              case 2:
                chars[pos] = (char)(chars[pos] ^ s1 >> 16);
                break;
              case 3:
                chars[pos] = (char)(chars[pos] ^ s1);
                break;
              case 4:
                chars[pos] = (char)(chars[pos] ^ s2 >> 16);
                break;
              case 5:
                chars[pos] = (char)(chars[pos] ^ s2);
                break;
              case 6:
                chars[pos] = (char)(chars[pos] ^ s3 >> 16);
                break;
              case 7:
                chars[pos]^= s3;
                break;
            }
            done+= 3;
          }

          pos++;
         }
        break;
      } catch (Exception ignored) {
      }
    }
    return new String(chars);
  }

  /**
   * SubWord for key expansion. The masks keep every index in 0 to 255, so with a 256-entry table
   * the first return always succeeds.
   */
  private static final int substituteWord(byte[] sbox, int word) {
    int fallback= sbox[14] << 16;
    try {
      return sbox[word & 255] & 255 | (sbox[word >> 8 & 255] & 255) << 8 | (sbox[word >> 16 & 255] & 255) << 16 | sbox[word >> 24 & 255] << 24;
    } catch (Exception x) {
    }
    try {
      return sbox[word & 127] >> 8;
    } catch (Exception x) {
    }
    return fallback;
  }

  private static final int rotateRight(int value, int distance) {
    // Java uses only the low five bits of a shift count, so -distance acts as 32 - distance.
    return value >>> distance | value << -distance;
  }

  private static final void initTables() {
    int[] powers= new int[256];
    byte[] sbox= new byte[256];
    int[] t0= new int[256];
    int[] t1= new int[256];
    int[] t2= new int[256];
    int[] t3= new int[256];
    int[] rcon= new int[30];
    int x= 1;
    // powers[i] is 3 to the i in GF(2^8); multiplying by 283 applies the field's reduction when
    // bit 7 is set. Example: 1, 3, 5, 15.
    for(int i= 0; i < 256; i++) {
      powers[i] = x;
      x^= x << 1 ^ (x >>> 7) * 283;
    }
    byteInit:
    {
      // Zero has no inverse, so its entry is set directly.
      sbox[0]=  99;
    }
    for (int i =0; i < 255 ;i++) {
      // The inverse of powers[i] is powers[255 - i]. Copying the byte into bits 8 to 15 lets the
      // right shifts by 4 to 7 act as left rotations in the low byte, giving the affine step; the
      // byte cast drops the rest.
      int n3= powers[255 - i];
      n3|=  n3 << 8;
      sbox[powers[i]] = (byte)(n3 ^ (n3 >> 4 ^ n3 >> 5 ^ n3 >> 6 ^ n3 >> 7) ^ 99);
    }
    for(int i2= 0; i2 < 256; i2++) {

      int s= sbox[i2] & 255;
      int doubled= s << 1 ^ (s >>> 7) * 283;
      // Packs the bytes 2s, s, s, 3s from low to high; t1 to t3 are that word rotated left by 8,
      // 16 and 24 bits.
      int column= (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled) & ~0;
      t0[i2] = column;
      t1[i2] = column << 8 | column >>> -8;
      t2[i2] = column << 16 | column >>> -16;
      t3[i2] = column >>> -24 | column << 24;
    }
    x= 1;
    for (int i3= 0; i3 < 30; i3++) {
      // rcon[i] is 2 to the i in the field: 1, 2, 4 up to 128, then 27. Only entries 0 to 9 are
      // read.
      rcon[i3] = x;
      x= x << 1 ^ (x >>> 7) * 283;
    }

    // placeholder key bytes
    byte[] key= new byte[16];

    int[] roundKeys= new int[44];
    for (int i4= 0, word= 0; i4 < 16; i4+= 4, word++) {
      // Packs each four key bytes little-endian into one word; (word >> 2) * 4 + (word & 3) equals
      // word.
      roundKeys[(word >> 2) * 4 + (word & 3)] = key[i4] & 255 | (key[i4 + 1] & 255) << 8 | (key[i4 + 2] & 255) << 16 | key[i4 + 3] << 24;
    }
    for (int i5= 4; i5 < 44; i5++) {
      int i6= (i5 - 1 >> 2) * 4 + (i5 - 1 & 3);
      int temp= roundKeys[i6];
      // AES-128 expansion to 44 words. Example: for i5 = 4, word 3 is rotated, substituted and
      // XORed with rcon[0], then with word 0.
      if (i5 % 4 == 0) {
        temp= substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[i5 / 4 - 1];
      }
      roundKeys[(i5 >> 2) * 4 + (i5 & 3)] = temp ^ roundKeys[(i5 - 4 >> 2) * 4 + (i5 - 4 & 3)];
    }

    // placeholder start state
    int[] seed = {0, 0, 0, 0};

    // The order of entries in sCry fixes the indices that decrypt reads: 0 is sbox, 1 to 4 are the
    // tables, 5 is roundKeys, 6 is seed and 7 is the depth.
    sCry= new Object[]{sbox, t0, t1, t2, t3, roundKeys, seed, null};
    // Runs after sCry is assigned because it writes sCry[7].
    findCallerDepth();
  }

  // stores in sCry[7] the stack depth of the frame whose class and method name hash matches
  static private final void findCallerDepth() {
    try {
      StackTraceElement[] stackTraceElements= Thread.currentThread().getStackTrace();

      int count= stackTraceElements.length;
      // Scans frames from index 1 for the first class-plus-method hash that matches.
      for (int n= 1; n < count; n++) {
        StringBuilder sb= new StringBuilder();
        try {
          sb.append(stackTraceElements[n].getClassName()).append(stackTraceElements[n].getMethodName());
        }
        catch (Exception x) {
          // Stores 4 but keeps scanning, so a later match overwrites it.
          sCry[7]= 4;
        }
        catch (Throwable throwable) {
          // Other throwables are rethrown unless the text built so far already matches.
          if (sb.toString().hashCode() != -1393146312) {
            throw throwable;
          }
          sCry[7]= n;
          return;
        }
        if (sb.toString().hashCode() == -1393146312) {
          sCry[7]= n;
          return;
        }
      }
    }
    catch (Exception x) {
      // Any exception outside the inner handlers sets the depth to 3.
      sCry[7]= 3;
    }
  }

  /**
   * Shared by every decrypt call and filled once by initTables.
   */
  private static Object[] sCry;
}
