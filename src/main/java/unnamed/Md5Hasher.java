/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. hash packs
 * the characters into little-endian 32-bit words and appends the 0x80 padding byte and the bit
 * length. It then runs each 16-word block through 64 steps built from ff, gg, hh and ii, which all
 * add through add and rotate left. The four state words carry from block to block, and toHex
 * writes them out byte by byte at the end. Nothing but the hex digit table lives between calls.
 */
package unnamed;

public final class Md5Hasher{
    /**
     * Indexed by a nibble value from 0 to 15 to give its hex character.
     */
    private String hexDigits = "0123456789abcdef";

    /**
     * Adds two ints modulo 2^32 by summing the low 31 bits of each, then folding both sign bits
     * back in with XOR, which applies the carry into bit 31 without a wider type. For add(-1, 1),
     * the low parts give 2147483647 + 1, which has only bit 31 set; XOR with the sign bit of -1
     * clears it, giving 0.
     */
    private static int add(int x, int y) {
        return (x & 2147483647) + (2147483647 & y) ^ x & -2147483648 ^ y & -2147483648;
    }

    /**
     * First-round step: takes c where b has a 1 bit and d where it has a 0 bit, adds that, the
     * message word and the step constant to a, rotates the sum left by shift and adds b. gg, hh
     * and ii share this shape and differ only in the bit function.
     */
    private int ff(int a, int b, int c, int d, int x, int shift, int constant) {
        a = add(a, add(add(b & c | ~b & d, x), constant));
        return add(a << shift | a >>> 32 - shift, b);
    }

    /**
     * Second-round step: takes b where d has a 1 bit and c elsewhere.
     */
    private int gg(int a, int b, int c, int d, int x, int shift, int constant) {
        a = add(a, add(add(b & d | c & ~d, x), constant));
        return add(a << shift | a >>> 32 - shift, b);
    }

    /**
     * Third-round step: mixes with the XOR of b, c and d.
     */
    private int hh(int a, int b, int c, int d, int x, int shift, int constant) {
        a = add(a, add(add(b ^ c ^ d, x), constant));
        return add(a << shift | a >>> 32 - shift, b);
    }

    /**
     * Fourth-round step: mixes with c XOR (b OR NOT d).
     */
    private int ii(int a, int b, int c, int d, int x, int shift, int constant) {
        a = add(a, add(add(c ^ (b | ~d), x), constant));
        return add(a << shift | a >>> 32 - shift, b);
    }

    /**
     * Writes the four bytes of value lowest first, each as its high nibble then its low nibble, so
     * 0x01020304 becomes "04030201"; the shift is index * 8 + 4 for the high nibble and index * 8
     * for the low one.
     */
    private String toHex(int value) {
        String result = "";

        for(int index = 0; index <= 3; ++index) {
            result = (new StringBuffer(result)).append(this.hexDigits.charAt(value >> (index << 3) + 4 & 15)).append(this.hexDigits.charAt(value >> (index << 3) & 15)).toString();
        }

        return result;
    }

    public final String hash(String input) {
        // Counts the 64-byte blocks needed for the text plus one padding byte and an 8-byte
        // length: 55 characters fit in 1 block, while 56 need 2. Each block is 16 ints.
        int blockCount = (input.length() + 8 >> 6) + 1;
        int[] words = new int[blockCount << 4];

        for(int index = 0; index < blockCount << 4; ++index) {
            words[index] = 0;
        }

        int charIndex;
        for(charIndex = 0; charIndex < input.length(); ++charIndex) {
            // Each character fills one byte slot: character i goes into word i / 4 at bit offset
            // (i % 4) * 8, so the first character sits in the lowest byte.
            words[charIndex >> 2] |= input.charAt(charIndex) << (charIndex % 4 << 3);
        }

        // After the loop charIndex equals the length, so the 0x80 marker goes into the byte just
        // past the last character; an empty string puts it in the lowest byte of word 0.
        words[charIndex >> 2] |= 128 << (charIndex % 4 << 3);
        // The length in bits goes into the second-to-last word of the final block; the last word,
        // the high half, stays zero.
        words[(blockCount << 4) - 2] = input.length() << 3;
        // Standard MD5 starting state for the four chaining words.
        int a = 1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;

        // Each pass consumes 16 words; the state from before the block is saved so it can be added
        // back at the end of the pass.
        for(int offset = 0; offset < words.length; offset += 16) {
            int oldA = a;
            int oldB = b;
            int oldC = c;
            int oldD = d;
            // Round one reads the words in order and rotates by 7, 12, 17 and 22 in turn; each
            // step updates one state word while the four words shift roles.
            a = this.ff(a, b, c, d, words[offset + 0], 7, -680876936);
            d = this.ff(d, a, b, c, words[offset + 1], 12, -389564586);
            c = this.ff(c, d, a, b, words[offset + 2], 17, 606105819);
            b = this.ff(b, c, d, a, words[offset + 3], 22, -1044525330);
            a = this.ff(a, b, c, d, words[offset + 4], 7, -176418897);
            d = this.ff(d, a, b, c, words[offset + 5], 12, 1200080426);
            c = this.ff(c, d, a, b, words[offset + 6], 17, -1473231341);
            b = this.ff(b, c, d, a, words[offset + 7], 22, -45705983);
            a = this.ff(a, b, c, d, words[offset + 8], 7, 1770035416);
            d = this.ff(d, a, b, c, words[offset + 9], 12, -1958414417);
            c = this.ff(c, d, a, b, words[offset + 10], 17, -42063);
            b = this.ff(b, c, d, a, words[offset + 11], 22, -1990404162);
            a = this.ff(a, b, c, d, words[offset + 12], 7, 1804603682);
            d = this.ff(d, a, b, c, words[offset + 13], 12, -40341101);
            c = this.ff(c, d, a, b, words[offset + 14], 17, -1502002290);
            b = this.ff(b, c, d, a, words[offset + 15], 22, 1236535329);
            // Round two reads word (1 + 5k) mod 16 at step k, with rotations 5, 9, 14 and 20.
            a = this.gg(a, b, c, d, words[offset + 1], 5, -165796510);
            d = this.gg(d, a, b, c, words[offset + 6], 9, -1069501632);
            c = this.gg(c, d, a, b, words[offset + 11], 14, 643717713);
            b = this.gg(b, c, d, a, words[offset + 0], 20, -373897302);
            a = this.gg(a, b, c, d, words[offset + 5], 5, -701558691);
            d = this.gg(d, a, b, c, words[offset + 10], 9, 38016083);
            c = this.gg(c, d, a, b, words[offset + 15], 14, -660478335);
            b = this.gg(b, c, d, a, words[offset + 4], 20, -405537848);
            a = this.gg(a, b, c, d, words[offset + 9], 5, 568446438);
            d = this.gg(d, a, b, c, words[offset + 14], 9, -1019803690);
            c = this.gg(c, d, a, b, words[offset + 3], 14, -187363961);
            b = this.gg(b, c, d, a, words[offset + 8], 20, 1163531501);
            a = this.gg(a, b, c, d, words[offset + 13], 5, -1444681467);
            d = this.gg(d, a, b, c, words[offset + 2], 9, -51403784);
            c = this.gg(c, d, a, b, words[offset + 7], 14, 1735328473);
            b = this.gg(b, c, d, a, words[offset + 12], 20, -1926607734);
            // Round three reads word (5 + 3k) mod 16, with rotations 4, 11, 16 and 23.
            a = this.hh(a, b, c, d, words[offset + 5], 4, -378558);
            d = this.hh(d, a, b, c, words[offset + 8], 11, -2022574463);
            c = this.hh(c, d, a, b, words[offset + 11], 16, 1839030562);
            b = this.hh(b, c, d, a, words[offset + 14], 23, -35309556);
            a = this.hh(a, b, c, d, words[offset + 1], 4, -1530992060);
            d = this.hh(d, a, b, c, words[offset + 4], 11, 1272893353);
            c = this.hh(c, d, a, b, words[offset + 7], 16, -155497632);
            b = this.hh(b, c, d, a, words[offset + 10], 23, -1094730640);
            a = this.hh(a, b, c, d, words[offset + 13], 4, 681279174);
            d = this.hh(d, a, b, c, words[offset + 0], 11, -358537222);
            c = this.hh(c, d, a, b, words[offset + 3], 16, -722521979);
            b = this.hh(b, c, d, a, words[offset + 6], 23, 76029189);
            a = this.hh(a, b, c, d, words[offset + 9], 4, -640364487);
            d = this.hh(d, a, b, c, words[offset + 12], 11, -421815835);
            c = this.hh(c, d, a, b, words[offset + 15], 16, 530742520);
            b = this.hh(b, c, d, a, words[offset + 2], 23, -995338651);
            // Round four reads word 7k mod 16, with rotations 6, 10, 15 and 21.
            a = this.ii(a, b, c, d, words[offset + 0], 6, -198630844);
            d = this.ii(d, a, b, c, words[offset + 7], 10, 1126891415);
            c = this.ii(c, d, a, b, words[offset + 14], 15, -1416354905);
            b = this.ii(b, c, d, a, words[offset + 5], 21, -57434055);
            a = this.ii(a, b, c, d, words[offset + 12], 6, 1700485571);
            d = this.ii(d, a, b, c, words[offset + 3], 10, -1894986606);
            c = this.ii(c, d, a, b, words[offset + 10], 15, -1051523);
            b = this.ii(b, c, d, a, words[offset + 1], 21, -2054922799);
            a = this.ii(a, b, c, d, words[offset + 8], 6, 1873313359);
            d = this.ii(d, a, b, c, words[offset + 15], 10, -30611744);
            c = this.ii(c, d, a, b, words[offset + 6], 15, -1560198380);
            b = this.ii(b, c, d, a, words[offset + 13], 21, 1309151649);
            a = this.ii(a, b, c, d, words[offset + 4], 6, -145523070);
            d = this.ii(d, a, b, c, words[offset + 11], 10, -1120210379);
            c = this.ii(c, d, a, b, words[offset + 2], 15, 718787259);
            b = this.ii(b, c, d, a, words[offset + 9], 21, -343485551);
            // Adding back the saved state makes each block's result depend on all earlier blocks.
            a = add(a, oldA);
            b = add(b, oldB);
            c = add(c, oldC);
            d = add(d, oldD);
        }

        // Output order is a, b, c, d, each little-endian, giving 32 hex characters.
        return this.toHex(a) + this.toHex(b) + this.toHex(c) + this.toHex(d);
    }
}
