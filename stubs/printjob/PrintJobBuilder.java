/*
 * Stand-in for the Xprinter SDK's job runner, because that SDK can't be had here.
 */
package printjob;

public interface PrintJobBuilder {
    /** Sends every command of the content to the printer, then reports through the callback. */
    void execute(PrintJobCallback callback, PrintJobContent content);
}
