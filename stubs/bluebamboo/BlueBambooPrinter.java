/*
 * Stand-in for the BlueBamboo printer SDK's printer, because that SDK can't be had here. It
 * prints through the link of BlueBambooPrinterManager.
 */
package bluebamboo;

public class BlueBambooPrinter {

    public void printText(String text) {
        BlueBambooPrinterManager.getInstance().write(text.getBytes());
    }
}
