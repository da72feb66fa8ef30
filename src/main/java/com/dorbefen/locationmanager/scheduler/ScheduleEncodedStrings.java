/*
 * Builds AES-128 lookup tables and a 44-word expanded key once, then uses them to turn an encoded
 * string back into text by XORing each char with a keystream. All state lives in the static tables
 * array: initTables fills slots 0 to 6 and then calls locateCallerFrame, which writes slot 7, so
 * that call must come after the array is assigned. compare builds the tables on its first call,
 * seeds four state words from a class-plus-method-name hash XORed with fixed words, and
 * re-encrypts that state for each eight chars. The same input therefore decodes differently when
 * the frame at the stored depth changes.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleEncodedStrings {

  // sbox, te0..te3, expanded key, initial counter words, caller frame index
  private static Object[] tables;

  /**
   * Builds every table in locals and publishes them with a single assignment at the end, so
   * compare never reads a half-filled array.
   */
  private static final void initTables() {
    int[] ftable = new int[256];
    byte[] sbox = new byte[256];
    int[] te0 = new int[256];
    int[] te1 = new int[256];
    int[] te2 = new int[256];
    int[] te3 = new int[256];
    int[] rco = new int[30];

    // fill power table, then sbox
    int index = 1;
    for (int i = 0; i < 256; i++) {
      ftable[i] = index;
      // Each step multiplies by 3 in GF(2^8), and 0x11B clears bit 8 when it appears, so the
      // sequence runs 1, 3, 5, 15 and covers all 255 non-zero bytes.
      index = index ^ (index << 1) ^ ((index >>> 7) * 0x11B);
    }

    // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
    sbox[0] = 0x63;

    for (int i = 0; i < 255; i++) {
      // The inverse of 3^i is 3^(255-i). For i = 0: s = 1 | 256 = 257; the shifts XOR to 30,
      // giving 287. Cast to a byte after XOR with 0x63, that yields sbox[1] = 0x7C.
      int s = ftable[0xFF - i];
      s |= s << 8;
      s ^= (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7);
      sbox[ftable[i]] = (byte)(s ^ 0x63);
    }

    // fill Te0, ...
    for (int i = 0; i < 256; i++) {
      int a = sbox[i] & 0xFF;
      int b = (a << 1) ^ ((a >>> 7) * 0x11B);
      int c = b ^ a;
      // Packs the MixColumns column (2a, a, a, 3a) from low byte to high byte; te1 to te3 are byte
      // rotations of it, so a round costs one lookup per state byte.
      int s = (a << 8) ^ (c << 24) ^ (a << 16) ^ b;
      te0[i] = s;
      te1[i] = s << 8 | s >>> 24;
      te2[i] = s << 16 | s >>> 16;
      te3[i] = s << 24 | s >>> 8;
    }

    // fill rco
    int rcon = 1;
    // Only rco[0] to rco[9] are read, because the key loop indexes (i/4)-1 for i from 4 to 40.
    for (int i = 0; i < 30; i++) {
      rco[i] = rcon;
      rcon = (rcon << 1) ^ ((rcon >>> 7) * 0x11B);
    }

    // placeholder key
    byte[] ks = new byte[16];
    ks[0] = (byte)0x00;
    ks[1] = (byte)0x00;
    ks[2] = (byte)0x00;
    ks[3] = (byte)0x00;
    ks[4] = (byte)0x00;
    ks[5] = (byte)0x00;
    ks[6] = (byte)0x00;
    ks[7] = (byte)0x00;
    ks[8] = (byte)0x00;
    ks[9] = (byte)0x00;
    ks[10] = (byte)0x00;
    ks[11] = (byte)0x00;
    ks[12] = (byte)0x00;
    ks[13] = (byte)0x00;
    ks[14] = (byte)0x00;
    ks[15] = (byte)0x00;

    // load the key words
    int[] kexp = new int[44];
    int i = 0;
    for (int c = 0, kexpc = 0; kexpc < 16; c++) {
      // index2 always equals c here, so the 16 key bytes become words 0 to 3, each little-endian.
      int index2 = ((c >> 2) * 4) + (c & 3);
      kexp[index2] = (ks[kexpc++] & 0xFF) | ((ks[kexpc++] & 0xFF) << 8) | ((ks[kexpc++] & 0xFF) << 16) | (ks[kexpc++] << 24);
    }

    // calculate keys
    for (i = 4; i < 44; i++) {
      int prevIndex = (((i-1) >> 2) * 4) + ((i-1) & 3);
      int backIndex = (((i-4) >> 2) * 4) + ((i-4) & 3);
      int curIndex = ((i >> 2) * 4) + (i & 3);
      int r = kexp[prevIndex];
      // In little-endian words a right rotation by 8 performs the standard byte rotation; the
      // round constant lands in the low, first byte.
      if (i % 4 == 0) {
        r = substituteWord(sbox, rotateRight(r, 8)) ^ rco[(i / 4) - 1];
      }
      kexp[curIndex] = r ^ kexp[backIndex];
    }
    int[] kexp2 = new int[]{1633995549, 1514313322, -2046780898, -700756071};
    // Slot 7 stays null until the next call fills it.
    tables = new Object[]{sbox, te0, te1, te2, te3, kexp, kexp2, null};
    locateCallerFrame();
  }

  private static final int rotateRight(int a, int n) {
    return (a >>> n) | (a << (32 - n));
  }

  private static final int substituteWord(byte[] sbox, int i) {
    return (sbox[i & 0xFF] & 0xFF) | ((sbox[(i >> 8) & 0xFF] & 0xFF) << 8) | ((sbox[(i >> 16) & 0xFF] & 0xFF) << 16) | (sbox[(i >> 24) & 0xFF] << 24);
  }

  // Finds the stack frame whose class and method name hash to the expected value
  // and stores its index; falls back to fixed indices on failure.
  private static final void locateCallerFrame() {
    try {
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      // Frame 0 is skipped. A failed name lookup sets slot 7 to 4 but the scan continues; no match
      // leaves 3.
      for (int i = 1, len = stackTrace.length; i < len; i++) {
        StringBuilder frame = new StringBuilder();
        try {
          frame.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
        } catch (Exception e) {
          tables[7] = 4;
        }
        if (frame.toString().hashCode() == -57894330) {
          tables[7] = i;
          return;
        }
      }
      tables[7] = 3;
    } catch (Exception e) {
      tables[7] = 3;
    }
  }

  // Decodes the string by XOR with an AES keystream whose counter is seeded
  // from the hash of the calling frame's class and method name.
  static final String compare(String c) {
    int i = 0; 
    // Lazy setup happens on the first call only.
    if( tables==null) initTables();
    // A null argument throws here; an empty one skips the loop and returns an empty string.
    char[] chars = c.toCharArray();
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // The stored depth indexes this method's own trace, so the decoded chars depend on whichever
    // class and method sit at that depth.
    int callerHash = (stackTrace[(Integer)tables[7]].getClassName()+stackTrace[(Integer)tables[7]].getMethodName()).hashCode();
    int w0 = callerHash ^ ((int[])tables[6])[0];
    int w1 = callerHash ^ ((int[])tables[6])[1];
    int w2 = callerHash ^ ((int[])tables[6])[2];
    int w3 = callerHash ^ ((int[])tables[6])[3];
    int[] kexp = (int[])tables[5];
    int t0, t1, t2, t3;
    for (i = 0; i != chars.length; i++) {
      switch (i % 8) {
        case 0:
          // The state is never reset, so the block for chars 8 to 15 is the encryption of the
          // block used for chars 0 to 7.
          if (i % 8 == 0) {
            // The initial round key is applied first. Each pass of the inner loop does two rounds,
            // so k running from 4 to 35 gives rounds 1 to 8; lines below do round 9, then a final
            // S-box-only round with kexp[40] to kexp[43].
            w0 ^= kexp[0]; w1 ^= kexp[1]; w2 ^= kexp[2]; w3 ^= kexp[3];
            for (int k = 4; k < 36; ) {
              t0 = ((int[])tables[1])[w0 & 0xFF] ^ ((int[])tables[2])[(w1 >> 8) & 0xFF] ^ ((int[])tables[3])[(w2 >> 16) & 0xFF] ^ ((int[])tables[4])[w3 >>> 24] ^ kexp[k++];
              t1 = ((int[])tables[1])[w1 & 0xFF] ^ ((int[])tables[2])[(w2 >> 8) & 0xFF] ^ ((int[])tables[3])[(w3 >> 16) & 0xFF] ^ ((int[])tables[4])[w0 >>> 24] ^ kexp[k++];
              t2 = ((int[])tables[1])[w2 & 0xFF] ^ ((int[])tables[2])[(w3 >> 8) & 0xFF] ^ ((int[])tables[3])[(w0 >> 16) & 0xFF] ^ ((int[])tables[4])[w1 >>> 24] ^ kexp[k++];
              t3 = ((int[])tables[1])[w3 & 0xFF] ^ ((int[])tables[2])[(w0 >> 8) & 0xFF] ^ ((int[])tables[3])[(w1 >> 16) & 0xFF] ^ ((int[])tables[4])[w2 >>> 24] ^ kexp[k++];
              w0 = ((int[])tables[1])[t0 & 0xFF] ^ ((int[])tables[2])[(t1 >> 8) & 0xFF] ^ ((int[])tables[3])[(t2 >> 16) & 0xFF] ^ ((int[])tables[4])[t3 >>> 24] ^ kexp[k++];
              w1 = ((int[])tables[1])[t1 & 0xFF] ^ ((int[])tables[2])[(t2 >> 8) & 0xFF] ^ ((int[])tables[3])[(t3 >> 16) & 0xFF] ^ ((int[])tables[4])[t0 >>> 24] ^ kexp[k++];
              w2 = ((int[])tables[1])[t2 & 0xFF] ^ ((int[])tables[2])[(t3 >> 8) & 0xFF] ^ ((int[])tables[3])[(t0 >> 16) & 0xFF] ^ ((int[])tables[4])[t1 >>> 24] ^ kexp[k++];
              w3 = ((int[])tables[1])[t3 & 0xFF] ^ ((int[])tables[2])[(t0 >> 8) & 0xFF] ^ ((int[])tables[3])[(t1 >> 16) & 0xFF] ^ ((int[])tables[4])[t2 >>> 24] ^ kexp[k++];
            }
            t0 = ((int[])tables[1])[w0 & 0xFF] ^ ((int[])tables[2])[(w1 >> 8) & 0xFF] ^ ((int[])tables[3])[(w2 >> 16) & 0xFF] ^ ((int[])tables[4])[w3 >>> 24] ^ kexp[36];
            t1 = ((int[])tables[1])[w1 & 0xFF] ^ ((int[])tables[2])[(w2 >> 8) & 0xFF] ^ ((int[])tables[3])[(w3 >> 16) & 0xFF] ^ ((int[])tables[4])[w0 >>> 24] ^ kexp[37];
            t2 = ((int[])tables[1])[w2 & 0xFF] ^ ((int[])tables[2])[(w3 >> 8) & 0xFF] ^ ((int[])tables[3])[(w0 >> 16) & 0xFF] ^ ((int[])tables[4])[w1 >>> 24] ^ kexp[38];
            t3 = ((int[])tables[1])[w3 & 0xFF] ^ ((int[])tables[2])[(w0 >> 8) & 0xFF] ^ ((int[])tables[3])[(w1 >> 16) & 0xFF] ^ ((int[])tables[4])[w2 >>> 24] ^ kexp[39];
            w0 = (((byte[])tables[0])[t0 & 0xFF] & 0xFF) ^ ((((byte[])tables[0])[(t1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((((byte[])tables[0])[(t2 >> 16) & 0xFF] & 0xFF) << 16) ^ (((byte[])tables[0])[t3 >>> 24] << 24) ^ kexp[40];
            w1 = (((byte[])tables[0])[t1 & 0xFF] & 0xFF) ^ ((((byte[])tables[0])[(t2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((((byte[])tables[0])[(t3 >> 16) & 0xFF] & 0xFF) << 16) ^ (((byte[])tables[0])[t0 >>> 24] << 24) ^ kexp[41];
            w2 = (((byte[])tables[0])[t2 & 0xFF] & 0xFF) ^ ((((byte[])tables[0])[(t3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((((byte[])tables[0])[(t0 >> 16) & 0xFF] & 0xFF) << 16) ^ (((byte[])tables[0])[t1 >>> 24] << 24) ^ kexp[42];
            w3 = (((byte[])tables[0])[t3 & 0xFF] & 0xFF) ^ ((((byte[])tables[0])[(t0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((((byte[])tables[0])[(t1 >> 16) & 0xFF] & 0xFF) << 16) ^ (((byte[])tables[0])[t2 >>> 24] << 24) ^ kexp[43];
          }
          // A compound XOR on a char keeps only the low 16 bits, so even positions take a word's
          // high half and odd positions its low half: eight chars per 128-bit block.
          chars[i] ^= w0 >> 16;
          break;
        case 1: chars[i] ^= w0; break;
        case 2: chars[i] ^= w1 >> 16; break;
        case 3: chars[i] ^= w1; break;
        case 4: chars[i] ^= w2 >> 16; break;
        case 5: chars[i] ^= w2; break;
        case 6: chars[i] ^= w3 >> 16; break;
        case 7: chars[i] ^= w3; break;
      }
    }
    return new String(chars);
  }
}
