/*
 * Stand-in for the Xprinter SDK's printer binder, because that SDK can't be had here. The name
 * is the one the app's code imports. Each call reports through its d_2 callback.
 */
package s3;

import printjob.PrintJobBuilder;

public interface b_2 extends PrintJobBuilder {
    /** Connects to the Bluetooth printer with this address. */
    void a(String mac, d_2 callback);

    /** Disconnects the current printer. */
    void b(d_2 callback);

    /** Writes the bytes to the connected printer. */
    void c(byte[] data, d_2 callback);
}
