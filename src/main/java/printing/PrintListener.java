/*
 * Declares two no-argument callbacks, one for a successful print and one for a failed print.
 */
package printing;

public interface PrintListener {

	void onSuccess();
	
	void onError();
	
}
