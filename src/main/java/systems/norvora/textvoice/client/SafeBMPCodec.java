/*
 * Turns bytes into a string with one char per 15 bits, each char being the 15-bit value plus 0xA8,
 * and turns such a string back into bytes.
 */
package systems.norvora.textvoice.client;

import java.util.Arrays;

public class SafeBMPCodec {

    private static final int OFFSET = 0xA8; // 168, avoid control characters
    private static final int BITS_PER_CHAR = 15; // 15 bits per char


    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();

        // The buffer never holds more than 22 live bits (14 left over plus 8), so an int is
        // enough; bits shifted out above them are masked off.
        int buffer = 0;
        int bufferBits = 0;

        for (byte b : data) {
            // Add 8 bits
            buffer = (buffer << 8) | (b & 0xFF);
            bufferBits += 8;

            // While we have 15 bits available, emit a character
            while (bufferBits >= BITS_PER_CHAR) {
                bufferBits -= BITS_PER_CHAR;

                int value = (buffer >> bufferBits) & 0x7FFF;
                // Values 0..0x7FFF shifted by 0xA8 land in 0xA8..0x80A7, below the surrogate
                // range, so every char is a single BMP code unit.
                sb.append((char)(value + OFFSET));
            }
        }

        // Handle remaining bits (pad with zeros)
        if (bufferBits > 0) {
            // One leftover byte 0xFF has 8 bits, shifted left by 7 to give 0x7F80.
            int value = (buffer << (BITS_PER_CHAR - bufferBits)) & 0x7FFF;
            sb.append((char)(value + OFFSET));
        }

        return sb.toString();
    }


    public static byte[] decode(String s) {
        int buffer = 0;
        int bufferBits = 0;

        // Each char adds 15 bits, which yields at most two bytes.
        byte[] temp = new byte[s.length() * 2];
        int pos = 0;

        for (int i = 0; i < s.length(); i++) {
            int value = s.charAt(i) - OFFSET;
            buffer = (buffer << BITS_PER_CHAR) | (value & 0x7FFF);
            bufferBits += BITS_PER_CHAR;

            while (bufferBits >= 8) {
                bufferBits -= 8;
                temp[pos++] = (byte)((buffer >> bufferBits) & 0xFF);
            }
        }

        // The length is floor(15n/8) for n chars: 2 input bytes encode to 2 chars, which decode to
        // 3 bytes, the last one made of padding zeros.
        return Arrays.copyOf(temp, pos);
    }
}
