/*
 * Fragment that keeps its instance across configuration changes and, on creation, stores the
 * host's Application object cast to the app's own application type.
 */
package app.registration;

import android.app.Fragment;
import android.os.Bundle;

import com.rallalin.ireap.iReapApplication;

public class BaseFragment extends Fragment {

	private iReapApplication  app;
	private boolean           retainFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		app = (iReapApplication) getActivity().getApplication();
	}
}
