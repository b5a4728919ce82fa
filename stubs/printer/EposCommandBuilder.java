/*
 * Stand-in for the Star printer SDK's command builder, because that SDK can't be had here.
 * It collects Star line-mode commands for one document; build() hands them over, after which
 * nothing more can be added.
 */
package printer;

import com.epson.eposprint.EposException;

import java.io.ByteArrayOutputStream;

public class EposCommandBuilder {

    public enum CodePage {
        No1
    }

    public enum TextStyle {
        Normal
    }

    public enum CutType {
        PartialCutWithFeed
    }

    private static final byte LF = 0x0A;

    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    private boolean built;

    EposCommandBuilder() {
    }

    /** ESC @: initial modes. */
    public void beginDocument() {
        add(new byte[]{0x1B, 0x40});
    }

    /** ESC GS t n: code page n. */
    public void setCodePage(CodePage codePage) {
        add(new byte[]{0x1B, 0x1D, 0x74, (byte) (codePage.ordinal() + 1)});
    }

    /** ESC i n1 n2: character expansion; magnification 1 is normal size. */
    public void setTextStyle(TextStyle style, int magnification) {
        int n = Math.max(0, magnification - 1);
        add(new byte[]{0x1B, 0x69, (byte) n, (byte) n});
    }

    public void addLineFeed() {
        add(new byte[]{LF});
    }

    /** One row: the bytes and a line end. */
    public void addBytes(byte[] data) {
        add(data);
        add(new byte[]{LF});
    }

    /** ESC d 3: feeds to the cutter and cuts partially. */
    public void addCut(CutType cutType) {
        add(new byte[]{0x1B, 0x64, 0x03});
    }

    public byte[] build() {
        built = true;
        return commands.toByteArray();
    }

    private void add(byte[] data) {
        if (built) {
            throw new EposException("document already built");
        }
        commands.write(data, 0, data.length);
    }
}
