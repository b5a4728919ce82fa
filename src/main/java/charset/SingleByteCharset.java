/*
 * Builds a Charset from a character table. The constructor fills a byte-to-char array and a
 * char-to-byte map once, and the decoder and encoder only read them. Each byte stands for exactly
 * one char, which is why both coders declare one unit per unit.
 */
package charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

/**
 * A one-byte code page given by its character table: 128 characters for bytes 0x80 to 0xFF
 * (0x00 to 0x7F being ASCII), or 256 for every byte. Text the page cannot hold is replaced by
 * '?' when encoding; a byte with no character decodes to U+FFFD.
 */
public abstract class SingleByteCharset extends Charset {

    private static final char NO_CHAR = '\uFFFD';

    private final char[] toChar = new char[256];
    private final Map<Character, Byte> toByte = new HashMap<>();

    protected SingleByteCharset(String name, String table) {
        super(name, null);
        // A 128-char table gives an offset of 128: bytes 0 to 127 map to their own code points,
        // and byte 0x80 maps to table.charAt(0). A 256-char table gives an offset of 0 and covers
        // every byte.
        int offset = 256 - table.length();
        for (int i = 0; i < 256; i++) {
            char c = i < offset ? (char) i : table.charAt(i - offset);
            toChar[i] = c;
            // U+FFFD never gets a byte, and a character that appears twice keeps the lower byte.
            if (c != NO_CHAR && !toByte.containsKey(c)) {
                toByte.put(c, (byte) i);
            }
        }
    }

    @Override
    public boolean contains(Charset cs) {
        return cs == this || "US-ASCII".equals(cs.name());
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1f, 1f) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    // & 0xFF turns Java's signed byte into an index, so byte -128 becomes 128.
                    out.put(toChar[in.get() & 0xFF]);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1f, 1f) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    char c = in.get();
                    Byte b = toByte.get(c);
                    if (b == null) {
                        // Stepping back one char leaves the unmapped or unwritten character in the
                        // input, so the caller's error action, or a retry with more room, still
                        // sees it.
                        in.position(in.position() - 1);
                        return CoderResult.unmappableForLength(1);
                    }
                    if (!out.hasRemaining()) {
                        in.position(in.position() - 1);
                        return CoderResult.OVERFLOW;
                    }
                    out.put(b);
                }
                return CoderResult.UNDERFLOW;
            }

            @Override
            public boolean canEncode(char c) {
                return toByte.containsKey(c);
            }
        };
    }
}
