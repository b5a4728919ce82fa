/*
 * Base activity offering one blocking spinner dialog and simple OK alerts. onCreate builds the
 * spinner, so showProgress and hideProgress have effect only after super.onCreate has run. The
 * spinner is dismissed in onPause and finish so it does not outlive the visible screen. showError
 * turns an ErrorInfo code into the text of an alert.
 */
package app.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

import com.rallalin.ireap.R;
import com.rallalin.ireap.model.ErrorInfo;

public abstract class BaseActivity extends Activity {

	/**
	 * Null until initProgressDialog runs; every use checks for null, so calls made before onCreate
	 * do nothing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * TAG is accepted here and in showAlert but plays no part in the dialog.
	 */
	public void showMessage(String TAG, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton("OK", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void finish() {
		if (progressDialog != null)
			progressDialog.dismiss();
		super.finish();
	}

	public void showAlert(String TAG, String title, String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(description);
		builder.setNeutralButton("OK", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void showError(String TAG, ErrorInfo error) {
		// Codes 0 and 400 show fixed string resources. Codes 409 and 500 show the exception
		// message, or getError when it is empty, and a null message there throws
		// NullPointerException. Any other code uses getError only when the message is null.
		if(error.getCode() == 0)
			showAlert(TAG, "error", getString(R.string.msg_validateUrl));
		else if(error.getCode() == 400)
			showAlert(TAG, "error", getString(R.string.msg_reject_install));
		else if(error.getCode() == 409) {
			if(error.getExceptionMessage().isEmpty())
				showAlert(TAG, "error", error.getError());
			else
			    showAlert(TAG, "error", error.getExceptionMessage());
		} else if(error.getCode() == 500) {
			if(error.getExceptionMessage().isEmpty())
				showAlert(TAG, "error", error.getError());
			else
			    showAlert(TAG, "error", error.getExceptionMessage());
		} else if(error.getExceptionMessage() == null)
			showAlert(TAG, "error", error.getError());
		else
			showAlert(TAG, "error", error.getExceptionMessage());
	}

	public void hideProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	public void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Waiting....");
		// Not cancelable, so back does not close the spinner; it stays until hideProgress, onPause
		// or finish dismisses it.
		progressDialog.setCancelable(false);
	}

	public void showProgress() {
		if (progressDialog != null)
			progressDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initProgressDialog();
	}

	@Override
	protected void onPause() {
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onPause();
	}
}
