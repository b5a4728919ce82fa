package printer;

/**
 * A port of PrinterConnection could not be opened, written or closed.
 */
public class PrinterConnectionException extends Exception {
    public PrinterConnectionException(String message) {
        super(message);
    }
}
