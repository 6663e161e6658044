/*
 * Packs booleans into bytes, with bit 0 as the high bit of byte 0, and renders them as hex or
 * binary text.
 */
package com.zennora.analytics;

public class BitArray {

    private final byte[] bits;

    public BitArray(String hexString) {
        int len = hexString.length();
        bits = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of hex digits becomes one byte, high digit first; an odd length makes
            // charAt run past the end.
            bits[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
    }

    public BitArray(int size) {
        // Rounds up to whole bytes: size 9 gives 2 bytes, size 8 gives 1.
        bits = new byte[size / 8 + (size % 8 == 0 ? 0 : 1)];
    }

    public void set(int index, boolean v) {
        int bitsIndex = index / 8;
        // Index 9 lands in byte 1 with mask 1 << 6.
        int posIndex = 7 - index % 8;
        if (v) {
            bits[bitsIndex] |= (1 << posIndex);
        } else {
            bits[bitsIndex] &= ~(1 << posIndex);
        }
    }

    public String toHexString() {
        return HexEncoder.encode(bits);
    }

    @Override
    public String toString() {
        if (bits == null || bits.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bits) {
            // Masking with 255 avoids a sign-extended result, and the padding keeps leading zeros,
            // so 5 becomes "00000101".
            String s = Integer.toBinaryString(b & 255);
            builder.append(String.format("%8s", s).replace(' ', '0'));
        }
        return builder.toString();
    }

}
