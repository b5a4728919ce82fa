/*
 * Stand-in for the Xprinter SDK's result callback of a binder call (a() success, b() failure),
 * because that SDK can't be had here. The name is the one the app's code imports.
 */
package s3;

public interface d_2 {
    void a();

    void b();
}
