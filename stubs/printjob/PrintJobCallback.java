/*
 * Stand-in for the Xprinter SDK's job callback, because that SDK can't be had here.
 */
package printjob;

public interface PrintJobCallback {
    void onSuccess();

    void onError();
}
