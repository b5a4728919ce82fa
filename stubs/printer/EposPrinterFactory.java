/*
 * Stand-in for the Star printer SDK's command-builder factory, because that SDK can't be had
 * here.
 */
package printer;

public class EposPrinterFactory {

    public enum PrinterSeries {
        StarPRNT
    }

    public static EposCommandBuilder create(PrinterSeries series) {
        return new EposCommandBuilder();
    }
}
