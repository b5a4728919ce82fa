package charset;

/**
 * Code page IBM864 for the printer's text.
 */
public class Cp864Charset extends SingleByteCharset {

    public Cp864Charset() {
        super("IBM864", LOW_HALF + HIGH_HALF);
    }

    /** Characters of bytes 0x00 to 0x7F: ASCII, with the Arabic percent sign at 0x25. */
    private static final String LOW_HALF = lowHalf();

    private static String lowHalf() {
        char[] chars = new char[128];
        for (int i = 0; i < 128; i++) {
            chars[i] = (char) i;
        }
        chars[0x25] = '\u066A';
        return new String(chars);
    }

    /** Characters of bytes 0x80 to 0xFF; U+FFFD marks a byte with no character. */
    private static final String HIGH_HALF =
            "\u00B0\u00B7\u2219\u221A\u2592\u2500\u2502\u253C\u2524\u252C\u251C\u2534\u2510\u250C\u2514\u2518"
            + "\u03B2\u221E\u03C6\u00B1\u00BD\u00BC\u2248\u00AB\u00BB\uFEF7\uFEF8\uFFFD\uFFFD\uFEFB\uFEFC\uFFFD"
            + "\u00A0\u00AD\uFE82\u00A3\u00A4\uFE84\uFFFD\uFFFD\uFE8E\uFE8F\uFE95\uFE99\u060C\uFE9D\uFEA1\uFEA5"
            + "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669\uFED1\u061B\uFEB1\uFEB5\uFEB9\u061F"
            + "\u00A2\uFE80\uFE81\uFE83\uFE85\uFECA\uFE8B\uFE8D\uFE91\uFE93\uFE97\uFE9B\uFE9F\uFEA3\uFEA7\uFEA9"
            + "\uFEAB\uFEAD\uFEAF\uFEB3\uFEB7\uFEBB\uFEBF\uFEC1\uFEC5\uFECB\uFECF\u00A6\u00AC\u00F7\u00D7\uFEC9"
            + "\u0640\uFED3\uFED7\uFEDB\uFEDF\uFEE3\uFEE7\uFEEB\uFEED\uFEEF\uFEF3\uFEBD\uFECC\uFECE\uFECD\uFEE1"
            + "\uFE7D\u0651\uFEE5\uFEE9\uFEEC\uFEF0\uFEF2\uFED0\uFED5\uFEF5\uFEF6\uFEDD\uFED9\uFEF1\u25A0\uFFFD";
}
