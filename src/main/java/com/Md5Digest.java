/*
 * Computes the MD5 hash of a string and returns it as 32 lowercase hex digits. digest packs the
 * characters into 16-int blocks and runs each block through 64 steps: sixteen each of roundF,
 * roundG, roundH and roundI, which all funnel into step. Each block's result is added into the
 * running a, b, c, d words, and toHex writes them out. The only field is the hex alphabet, which
 * no shown method changes, so one instance can be reused.
 */
package com;

public class Md5Digest {
   private String hexChars = "0123456789abcdef";

   /**
    * Writes the four bytes of value lowest byte first, each as two hex digits with the high nibble
    * first; for example 0x01020304 gives "04030201".
    */
   private String toHex(int value) {
      String result = "";

      for(int i = 0; i <= 3; ++i) {
         result = result + this.hexChars.charAt(value >> i * 8 + 4 & 15) + this.hexChars.charAt(value >> i * 8 & 15);
      }

      return result;
   }

   // 32-bit addition done on the low 31 bits, with the sign bits combined separately
   private static int safeAdd(int x, int y) {
      // Masking to 31 bits keeps xLow + yLow from overflowing. XOR-ing in both sign bits adds the
      // top bits modulo 2, so the result equals the ordinary wrapped int sum.
      int xLow = x & 2147483647;
      int yLow = y & 2147483647;
      int xSign = x & -2147483648;
      int ySign = y & -2147483648;
      return (xLow + yLow ^ xSign ^ ySign) & -1;
   }

   /**
    * Adds a, the round function value f, the message word x and the constant t, rotates left by s
    * bits, then adds b. The >>> brings the bits shifted out of the top back in at the bottom.
    */
   private int step(int f, int a, int b, int x, int s, int t) {
      int q = safeAdd(safeAdd(a, f), safeAdd(x, t));
      return safeAdd(q << s | q >>> 32 - s, b);
   }

   /**
    * Takes c where b has a 1 bit and d where b has a 0 bit.
    */
   private int roundF(int a, int b, int c, int d, int Xk, int s, int t) {
      return this.step(b & c | ~b & d, a, b, Xk, s, t);
   }

   /**
    * Takes b where d has a 1 bit and c where d has a 0 bit.
    */
   private int roundG(int a, int b, int c, int d, int Xk, int s, int t) {
      return this.step(b & d | c & ~d, a, b, Xk, s, t);
   }

   private int roundH(int a, int b, int c, int d, int Xk, int s, int t) {
      return this.step(b ^ c ^ d, a, b, Xk, s, t);
   }

   private int roundI(int a, int b, int c, int d, int Xk, int s, int t) {
      return this.step(c ^ (b | ~d), a, b, Xk, s, t);
   }

   public final String digest(String text) {
      // The text plus the 0x80 marker byte and the 8-byte length must fit in 64-byte blocks. For
      // example, length 55 gives (63>>6)+1 = 1 block, while length 56 gives (64>>6)+1 = 2 blocks
      // because no room is left for the length.
      int nblk = (text.length() + 8 >> 6) + 1;
      int[] blks = new int[nblk * 16];

      int j;
      for(j = 0; j < nblk * 16; ++j) {
         blks[j] = 0;
      }

      for(j = 0; j < text.length(); ++j) {
         // Character j goes into int j/4 at bit offset 8*(j%4), so bytes sit little-endian; "ab"
         // puts 'a' in bits 0-7 and 'b' in bits 8-15 of blks[0].
         blks[j >> 2] |= text.charAt(j) << j % 4 * 8;
      }

      // After the loop, j equals the text length, so the marker lands in the byte just after the
      // last character.
      blks[j >> 2] |= 128 << j % 4 * 8;
      // The bit count goes in the low word of the 64-bit length field, and the last int stays
      // zero.
      blks[nblk * 16 - 2] = text.length() * 8;
      // These are the standard MD5 starting values for the four state words.
      int a = 1732584193;
      int b = -271733879;
      int c = -1732584194;
      int d = 271733878;

      for(int i = 0; i < blks.length; i += 16) {
         // The block's starting state is kept so the 64 steps' output can be added back onto it
         // below.
         int olda = a;
         int oldb = b;
         int oldc = c;
         int oldd = d;
         a = this.roundF(a, b, c, d, blks[i + 0], 7, -680876936);
         d = this.roundF(d, a, b, c, blks[i + 1], 12, -389564586);
         c = this.roundF(c, d, a, b, blks[i + 2], 17, 606105819);
         b = this.roundF(b, c, d, a, blks[i + 3], 22, -1044525330);
         a = this.roundF(a, b, c, d, blks[i + 4], 7, -176418897);
         d = this.roundF(d, a, b, c, blks[i + 5], 12, 1200080426);
         c = this.roundF(c, d, a, b, blks[i + 6], 17, -1473231341);
         b = this.roundF(b, c, d, a, blks[i + 7], 22, -45705983);
         a = this.roundF(a, b, c, d, blks[i + 8], 7, 1770035416);
         d = this.roundF(d, a, b, c, blks[i + 9], 12, -1958414417);
         c = this.roundF(c, d, a, b, blks[i + 10], 17, -42063);
         b = this.roundF(b, c, d, a, blks[i + 11], 22, -1990404162);
         a = this.roundF(a, b, c, d, blks[i + 12], 7, 1804603682);
         d = this.roundF(d, a, b, c, blks[i + 13], 12, -40341101);
         c = this.roundF(c, d, a, b, blks[i + 14], 17, -1502002290);
         b = this.roundF(b, c, d, a, blks[i + 15], 22, 1236535329);
         a = this.roundG(a, b, c, d, blks[i + 1], 5, -165796510);
         d = this.roundG(d, a, b, c, blks[i + 6], 9, -1069501632);
         c = this.roundG(c, d, a, b, blks[i + 11], 14, 643717713);
         b = this.roundG(b, c, d, a, blks[i + 0], 20, -373897302);
         a = this.roundG(a, b, c, d, blks[i + 5], 5, -701558691);
         d = this.roundG(d, a, b, c, blks[i + 10], 9, 38016083);
         c = this.roundG(c, d, a, b, blks[i + 15], 14, -660478335);
         b = this.roundG(b, c, d, a, blks[i + 4], 20, -405537848);
         a = this.roundG(a, b, c, d, blks[i + 9], 5, 568446438);
         d = this.roundG(d, a, b, c, blks[i + 14], 9, -1019803690);
         c = this.roundG(c, d, a, b, blks[i + 3], 14, -187363961);
         b = this.roundG(b, c, d, a, blks[i + 8], 20, 1163531501);
         a = this.roundG(a, b, c, d, blks[i + 13], 5, -1444681467);
         d = this.roundG(d, a, b, c, blks[i + 2], 9, -51403784);
         c = this.roundG(c, d, a, b, blks[i + 7], 14, 1735328473);
         b = this.roundG(b, c, d, a, blks[i + 12], 20, -1926607734);
         a = this.roundH(a, b, c, d, blks[i + 5], 4, -378558);
         d = this.roundH(d, a, b, c, blks[i + 8], 11, -2022574463);
         c = this.roundH(c, d, a, b, blks[i + 11], 16, 1839030562);
         b = this.roundH(b, c, d, a, blks[i + 14], 23, -35309556);
         a = this.roundH(a, b, c, d, blks[i + 1], 4, -1530992060);
         d = this.roundH(d, a, b, c, blks[i + 4], 11, 1272893353);
         c = this.roundH(c, d, a, b, blks[i + 7], 16, -155497632);
         b = this.roundH(b, c, d, a, blks[i + 10], 23, -1094730640);
         a = this.roundH(a, b, c, d, blks[i + 13], 4, 681279174);
         d = this.roundH(d, a, b, c, blks[i + 0], 11, -358537222);
         c = this.roundH(c, d, a, b, blks[i + 3], 16, -722521979);
         b = this.roundH(b, c, d, a, blks[i + 6], 23, 76029189);
         a = this.roundH(a, b, c, d, blks[i + 9], 4, -640364487);
         d = this.roundH(d, a, b, c, blks[i + 12], 11, -421815835);
         c = this.roundH(c, d, a, b, blks[i + 15], 16, 530742520);
         b = this.roundH(b, c, d, a, blks[i + 2], 23, -995338651);
         a = this.roundI(a, b, c, d, blks[i + 0], 6, -198630844);
         d = this.roundI(d, a, b, c, blks[i + 7], 10, 1126891415);
         c = this.roundI(c, d, a, b, blks[i + 14], 15, -1416354905);
         b = this.roundI(b, c, d, a, blks[i + 5], 21, -57434055);
         a = this.roundI(a, b, c, d, blks[i + 12], 6, 1700485571);
         d = this.roundI(d, a, b, c, blks[i + 3], 10, -1894986606);
         c = this.roundI(c, d, a, b, blks[i + 10], 15, -1051523);
         b = this.roundI(b, c, d, a, blks[i + 1], 21, -2054922799);
         a = this.roundI(a, b, c, d, blks[i + 8], 6, 1873313359);
         d = this.roundI(d, a, b, c, blks[i + 15], 10, -30611744);
         c = this.roundI(c, d, a, b, blks[i + 6], 15, -1560198380);
         b = this.roundI(b, c, d, a, blks[i + 13], 21, 1309151649);
         a = this.roundI(a, b, c, d, blks[i + 4], 6, -145523070);
         d = this.roundI(d, a, b, c, blks[i + 11], 10, -1120210379);
         c = this.roundI(c, d, a, b, blks[i + 2], 15, 718787259);
         b = this.roundI(b, c, d, a, blks[i + 9], 21, -343485551);
         a = safeAdd(a, olda);
         b = safeAdd(b, oldb);
         c = safeAdd(c, oldc);
         d = safeAdd(d, oldd);
      }

      // Concatenating a, b, c, d, each low byte first, gives the usual MD5 hex string.
      return this.toHex(a) + this.toHex(b) + this.toHex(c) + this.toHex(d);
   }
}
