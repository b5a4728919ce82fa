/*
 * Stand-in for the Xprinter SDK's job content, because that SDK can't be had here.
 */
package printjob;

import java.util.List;

public interface PrintJobContent {
    List<byte[]> getCommands();
}
