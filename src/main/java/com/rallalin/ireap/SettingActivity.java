/*
 * Hosts the app's settings screen and its backup tools. A nested preference fragment fills each
 * summary from a string resource named after the preference key. When a preference changes, it
 * copies the new value into the application object or MovingAverageSettings and refreshes that
 * summary. The activity handles logo picking, runtime permissions and database backup and restore,
 * either to a copy in app-private storage or to Google Drive after sign-in. The fragment reaches
 * the activity through the ProgressListener callbacks onPickLogo and onError. The pendingAction
 * field carries the chosen Drive action from the menu through the sign-in round trip to
 * handleSignInResult.
 */
package com.rallalin.ireap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;
import com.rallalin.ireap.utils.ActivityResultContracts;
import com.rallalin.ireap.utils.DriveSyncManager;
import com.rallalin.ireap.utils.InsetsPaddingHelper;
import com.rallalin.ireap.view.BluetoothDevPreference;
import com.rallalin.ireap.view.SimpleFileDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Implements ProgressListener so the attached SettingFragment can ask it to launch the photo
 * picker (onPickLogo) or to request the Bluetooth permission (onError).
 */
public class SettingActivity extends AppCompatActivity implements ProgressListener{

	private final String tag = getClass().getName();
	/**
	 * Set in onCreate; recordBackupDate reads the shared date-time format from it.
	 */
	private iReapApplication app;

	private Toolbar toolbar;

	/**
	 * Loads its screen from R.xml.pref_settings. It watches the default shared preferences only
	 * between onResume and onPause, and keeps the activity as a ProgressListener only between
	 * onAttach and onDetach.
	 */
	public static class SettingFragment extends PreferenceFragment 
								implements SharedPreferences.OnSharedPreferenceChangeListener, SimpleFileDialog.SimpleFileDialogListener {
								
		/**
		 * Set in onCreate to the application object; the change handlers below push new values
		 * into it, and updateSummary reads its resources for the default logo text.
		 */
		iReapApplication app = null;
		/**
		 * Both are looked up in onCreate and enabled or disabled whenever the printer model is
		 * shown or changed.
		 */
		Preference pathLogoPreference;
		Preference printerNamePreference;
		/**
		 * The result for this request code reaches the activity's onRequestPermissionsResult,
		 * which opens the chooser after a grant.
		 */
		private final int storagePermissionRequestCode = 6000;

		/**
		 * Reloaded from resources on every printer model check, so these only hold the most
		 * recently loaded lists.
		 */
		private String[] printerModels = null;
		private String[] printerModelsAlt = null;

		/**
		 * Null outside onAttach/onDetach, which is why every call through it is guarded with a
		 * null check.
		 */
		private ProgressListener activityListener;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The host activity must implement ProgressListener; any other host makes this cast
			// throw at attach time.
			activityListener = (ProgressListener) activity;
		}
		
		/**
		 * Shows a dialog with one OK button that only closes it.
		 */
		private void showMessageDialog(String tag, String title, String message){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setNeutralButton(R.string.ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		/**
		 * Opens the file-open dialog with this fragment as its listener, so the chosen path
		 * arrives in onChosenDir; the empty default name starts with no file preselected.
		 */
		private void openFileChooser(){
			SimpleFileDialog chooserDialog = new SimpleFileDialog(getActivity(), "FileOpen", SettingFragment.this);
			chooserDialog.Default_File_Name = "";
			chooserDialog.chooseFile_or_Dir();
		}
		
		/**
		 * Used on API levels below 33. With read access already granted the chooser opens at once;
		 * otherwise the runtime permission is requested and the activity opens the chooser after a
		 * grant.
		 */
		private void checkStoragePermission(){
			int permissionCheck = ContextCompat.checkSelfPermission(
				getActivity(),
				Manifest.permission.READ_EXTERNAL_STORAGE);
			if(permissionCheck == PackageManager.PERMISSION_GRANTED){
				openFileChooser();
			}else{
				final String[] permissions = {
					Manifest.permission.READ_EXTERNAL_STORAGE
				};

				if (!ActivityCompat.shouldShowRequestPermissionRationale(
					getActivity(),
					Manifest.permission.READ_EXTERNAL_STORAGE)) {
					// Show an explanation first, then request the permission.
					String message = getString(R.string.dialog_storage_permission_message);
					showConfirmDialog(message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(getActivity(),
								permissions,
								storagePermissionRequestCode);
						}
					});

				} else {
					// When the system says a rationale is due, the request is sent straight away
					// with no dialog of its own.
					ActivityCompat.requestPermissions(getActivity(),
						permissions,
						storagePermissionRequestCode);
				}
			}
		}
		
		/**
		 * Walks the preference tree depth first. Groups such as categories and the screen itself
		 * get no summary; each leaf preference is passed to updateSummary.
		 */
		private void updateSummariesRecursively(Preference preference)
		{
			if(preference instanceof PreferenceGroup){
				PreferenceGroup group = (PreferenceGroup) preference;
				for (int i = 0; i < group.getPreferenceCount(); i++) {
					Preference pref = group.getPreference(i);
					updateSummariesRecursively(pref);
				}
			}else{
				updateSummary(preference);
			}
		}
		
		private void showConfirmDialog(String message, DialogInterface.OnClickListener listener){
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
		}

		/**
		 * Builds a leaf's summary from the string resource "setting_summary_" + key, adding the
		 * current value in a form chosen by the preference type and key.
		 */
		private void updateSummary(Preference preference)
		{
			String pkgName = getActivity().getPackageName();
			String summaryName = "setting_summary_" + preference.getKey();
			// getIdentifier returns 0 when the resource is missing. For key "currency" it looks
			// for setting_summary_currency; if that does not exist, the method logs and leaves the
			// summary untouched, which also skips the pathLogo branch below.
			int resID = getResources().getIdentifier(summaryName, "string", pkgName);
			if(resID == 0){
				Log.e(getClass().getName(), "String identifier not found: " + summaryName);
				return;
			}
			String summary = getString(resID);
			if (preference instanceof ListPreference)
			{
				ListPreference listPref = (ListPreference) preference;

				// With summary text "S" and value "IDR" this gives "S (IDR)"; the storeCountry
				// branch below may replace it.
				preference.setSummary(summary + " ("+ listPref.getValue() +")");

				// Models in the main list enable the logo setting. Models in the alternate list
				// disable the Bluetooth printer name setting, and any other model enables it. The
				// two checks are independent, so one model can match both lists.
				if ( preference.getKey().equals("printerModel")) {
					printerModels = getResources().getStringArray(R.array.list_preference_printer_models_values);
					if (Arrays.asList(printerModels).contains(listPref.getValue())) {
						pathLogoPreference.setEnabled(true);
					}else {
						pathLogoPreference.setEnabled(false);
					}

					printerModelsAlt = getResources().getStringArray(R.array.list_preference_printer_models_alt_values);
					if (Arrays.asList(printerModelsAlt).contains(listPref.getValue())) {
						printerNamePreference.setEnabled(false);
					}else {
						printerNamePreference.setEnabled(true);
					}
				}

				// For the store country only the bare value is shown, or the plain summary when
				// none is set yet.
				if(preference.getKey().equals("storeCountry")){
					if(listPref.getValue()== null || listPref.getValue().isEmpty()){
						preference.setSummary(summary);
					}
					else{
						preference.setSummary(listPref.getValue());
					}
				}
			}

			if(preference instanceof EditTextPreference){
				EditTextPreference editTextPref = (EditTextPreference)preference;
				// Preferences whose title contains this text keep whatever summary they already
				// have.
				if(!preference.getTitle().toString().contains("assword")){
					// An empty text falls back to the plain summary.
					if(editTextPref.getText().isEmpty()){
						preference.setSummary(summary);
					}else{
						// Store and receipt text fields show the entered text alone, so a store
						// name "Main" shows as "Main" rather than "S (Main)".
						if("storeTax".equals(preference.getKey())
							|| "receiptTitle".equals(preference.getKey())
							|| "storeName".equals(preference.getKey())
							|| "storeStreet".equals(preference.getKey())
							|| "storeCity".equals(preference.getKey())
							|| "storeState".equals(preference.getKey())
							|| "storePhone".equals(preference.getKey())){
							preference.setSummary(editTextPref.getText());
						}else {
							preference.setSummary(summary + " (" + editTextPref.getText() + ")");
						}
					}

				}
			}

			if (preference instanceof MultiSelectListPreference)
			{
				preference.setSummary(summary + " ("+ ((EditTextPreference) preference).getText() +")");
			}

			if (preference instanceof BluetoothDevPreference)
			{
				// Shows the stored Bluetooth printer name and address, defaulting to "T9 BT
				// Printer" and an empty address when nothing is saved.
				preference.setSummary( summary + " ("+ getPreferenceScreen().getSharedPreferences().getString("printerBTName", "T9 BT Printer") + " " + getPreferenceScreen().getSharedPreferences().getString("printerBTAddress", "") +")");
			}
		
			// The logo summary comes from the stored pathLogo value, which may be a file path or a
			// content URI string, or from the default text when empty.
			if(preference.getKey().equals("pathLogo")){
				SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
				String filename = prefs.getString("pathLogo", "");
				if((filename == null) || filename.isEmpty()){
					preference.setSummary(app.getResources().getString(R.string.default_logo_file_path));
				}else {
					preference.setSummary(filename);
				}
			}
		}
		
		/**
		 * Called by the activity after the photo picker returns. The activity has already stored
		 * the URI; storing it here again keeps the two in step. A null URI only resets the summary
		 * and leaves the stored value as it is.
		 */
		public void onLogoPicked(Uri uri) {
			Preference preference = findPreference("pathLogo");
			if(uri != null){
				preference.setSummary(uri.toString());
					
				// Retrieve the default Shared Preferences storage.
				SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Use a SharedPreferences editor to write new key/value pairs.
				SharedPreferences.Editor spedit = spref.edit();
				spedit.putString("pathLogo", uri.toString());
				spedit.apply();
			}else{
				preference.setSummary(getResources().getString(R.string.default_logo_file_path));
			}
			
		}

		@Override
		public void onChosenDir(String chosenPath) {
			Preference preference = findPreference("pathLogo");
			
			if((chosenPath == null) || chosenPath.trim().isEmpty()){
				preference.setSummary(getResources().getString(R.string.default_logo_file_path));
			}else{
				File file = new File(chosenPath);
				// Check if file is exists or not..
				if (!file.exists() || !file.isFile()) {
					preference.setSummary(getResources().getString(R.string.default_logo_file_path));
				}else{
					// Only these three suffixes are accepted, compared with case, so "logo.jpg"
					// passes and "logo.png" is rejected.
					if(chosenPath.endsWith(".jpg")
						|| chosenPath.endsWith(".JPG")
						|| chosenPath.endsWith(".JPEG")
					){
						preference.setSummary(chosenPath);
		
						// Retrieve the default Shared Preferences storage.
						SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						// Use a SharedPreferences editor to write new key/value pairs.
						SharedPreferences.Editor spedit = spref.edit();
						spedit.putString("pathLogo", chosenPath);
						spedit.apply();

						// Decodes the saved file only to check its width. If decoding returns
						// null, getWidth throws; the catch logs it, and the path stays saved.
						try (FileInputStream logoInput = new FileInputStream(chosenPath)) {
							Bitmap btm = BitmapFactory.decodeStream(logoInput, null, null);
						
							// Images wider than 360 pixels trigger a warning, but the path remains
							// stored.
							if(btm.getWidth() > 360){
								showMessageDialog("SettingActivity", 
									getResources().getString(R.string.attention), 
									getResources().getString(R.string.logo_width_exceed));		
							}
						} catch (Exception e) {
							Log.e("SettingActivity", String.valueOf(e.getMessage()));
						}
					}else{
						showMessageDialog("SettingActivity", 
							getResources().getString(R.string.attention), 
							getResources().getString(R.string.logo_file_path_format));
						preference.setSummary(getResources().getString(R.string.default_logo_file_path));
					}
				}
			}
		}

		/**
		 * Loads the preference XML, caches the two preferences that get enabled and disabled,
		 * fills every summary, then wires the logo click.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.pref_settings);

			app = (iReapApplication) getActivity().getApplication();

			// These lookups must run before updateSummariesRecursively, because its printerModel
			// branch enables and disables both preferences.
			pathLogoPreference = findPreference("pathLogo");
			printerNamePreference = findPreference("printerBTName");

			updateSummariesRecursively(getPreferenceScreen());

			pathLogoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// On API 33 and above the activity's photo picker is used and no storage
					// permission is needed; older versions go through the storage permission and
					// the file dialog.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						if (activityListener != null) {
							activityListener.onPickLogo();
						}
					} else {
						checkStoragePermission();
					}
					// Returning true marks the click as handled, so no default click behaviour
					// runs.
					return true;
				}

			});
		}

		@Override
		public void onDetach() {
			super.onDetach();
			activityListener = null;
		}

		@Override
		public void onPause()
		{
			super.onPause();
			// Registration is paired with onResume, so changes made while the screen is paused are
			// not handled here; onCreate's summary pass covers the next creation.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		/**
		 * Runs for every written key. After an optional key remap and the Bluetooth permission
		 * check, it looks up the summary resource and then runs whichever key-specific block
		 * matches, pushing the value into app state and refreshing the summary.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


			Log.v(getClass().getName(), "onSharedPreferenceChanged");
			Log.v(getClass().getName(), "shared preference key: " + key);

			// Address changes are routed to the printerBTName block, which reads the name and
			// address together and refreshes one combined summary.
			if (key == "printerBTAddress") key = "printerBTName";

			// Toggling requestBT makes the activity check for the Bluetooth connect permission;
			// the method then carries on to the summary lookup.
			if(key.equals("requestBT")){
				if (activityListener != null) {
					activityListener.onError();
				}
			}

			String pkgName = getActivity().getPackageName();
			String summaryName = "setting_summary_" + key;
			int resID = getResources().getIdentifier(summaryName, "string", pkgName);
			// A key with no summary string returns here, so none of the app-state updates below
			// run for that key.
			if(resID == 0){
				Log.e(getClass().getName(), "String identifier not found: " + summaryName);
				return;
			}
			String summary = getString(resID);

			// An empty store name shows the plain summary; the "Store 01" default applies only
			// when the key is absent.
			if("storeName".equals(key)){
				String newLabel = getPreferenceManager().getSharedPreferences().getString(key, "Store 01");
				app.setStoreName(newLabel);
				
				Preference preference = findPreference(key);
				if("".equals(newLabel)){
					preference.setSummary(summary);
				}else{
					preference.setSummary(newLabel);
				}
			}
			
			// Fraction digits for amounts. A parse failure leaves adp at 0, so amounts show no
			// decimals.
			if("amountDecimalPoint".equals(key)){
				Long adp = 0L;
				try {
					String strAdp = getPreferenceManager().getSharedPreferences().getString("amountDecimalPoint", "0");
					// A blank value is written back as "0". That write changes the stored value,
					// so this listener can run again for the key; the second pass reads "0" and
					// writes nothing.
					if(strAdp == null || strAdp.trim().isEmpty()){
						SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor spedit = spref.edit();
						spedit.putString("amountDecimalPoint", "0");
						spedit.apply();
						strAdp = "0";
					}
					adp = Long.parseLong(strAdp);
				}catch(ClassCastException e){
					Log.e(getClass().getName(), "casting error");
				} catch (NumberFormatException e) {
					Log.e(getClass().getName(), "parse error");
				}
				
				// Minimum and maximum fraction digits are both adp, so with "2" a value of 1234.5
				// formats as "1,234.50" in an English locale, and with "0" it becomes "1,235".
				DecimalFormat amountFormat = new DecimalFormat();
				amountFormat.setMaximumFractionDigits(adp.intValue());
				amountFormat.setMinimumFractionDigits(adp.intValue());
				app.setAmountFormat(amountFormat);
				
				// The moving-average settings are given the same digit count, so costing uses the
				// precision set here.
				MovingAverageSettings.getInstance().setAmountDigits(adp.intValue());
				
				Preference preference = findPreference(key);
				preference.setSummary(summary + " (" + adp	+ ")");
			}		
			
			// Same flow as amountDecimalPoint, applied to quantities.
			if("quantityDecimalPoint".equals(key)){
				Long qdp = 0L;
				try {
					String strQdp = getPreferenceManager().getSharedPreferences().getString("quantityDecimalPoint", "0");
					if(strQdp == null || strQdp.trim().isEmpty()){
						SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor spedit = spref.edit();
						spedit.putString("quantityDecimalPoint", "0");
						spedit.apply();
						strQdp = "0";
					}
					qdp = Long.parseLong(strQdp);
				}catch(ClassCastException e){
					Log.e(getClass().getName(), "casting error");
				} catch (NumberFormatException e) {
					Log.e(getClass().getName(), "parse error");
				}
				DecimalFormat quantityFormat = new DecimalFormat();
				quantityFormat.setMaximumFractionDigits(qdp.intValue());
				quantityFormat.setMinimumFractionDigits(qdp.intValue());
				app.setQuantityFormat(quantityFormat);
				
				MovingAverageSettings.getInstance().setQuantityDigits(qdp.intValue());
				
				Preference preference = findPreference(key);
				preference.setSummary(summary + " (" + qdp	+ ")");
			}	
			
			if("currency".equals(key)){
				Log.v(getClass().getName(), "Currency setting changed!");
				String newCurrency = getPreferenceManager().getSharedPreferences().getString(key, "IDR");
				app.setCurrency(newCurrency);
			
				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of currency setting to " + newCurrency);
				preference.setSummary(summary + " (" + newCurrency	+ ")");
			}

			if("costingMethod".equals(key)){
				Log.v(getClass().getName(), "Costing method setting changed!");
				String costingMethod = getPreferenceManager().getSharedPreferences().getString(key, "Moving Average");
				MovingAverageSettings.getInstance().setCostingMethod(costingMethod);
			
				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of costing method setting to " + costingMethod);
				preference.setSummary(summary + " (" + costingMethod	+ ")");
			}
			
			// The rate is entered as a percentage; blank becomes "0", and a parse failure leaves
			// 0.
			if("taxRate".equals(key)){
				String strTax = "0";
				Float tax = 0.0f;
				
				try {
					strTax = getPreferenceManager().getSharedPreferences().getString("taxRate", "0");
					if(strTax == null || strTax.trim().isEmpty()){
						SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor spedit = spref.edit();
						spedit.putString("taxRate", "0");
						spedit.apply();
						strTax = "0";
					}
					tax = Float.parseFloat(strTax);
				}catch(ClassCastException e){
					Log.e(getClass().getName(), "casting error");
				} catch (NumberFormatException e) {
					Log.e(getClass().getName(), "numberformat error");
				}
				// Stored as a fraction: entering "10" parses to 10.0, the app gets 0.1, and the
				// summary shows "(10.0)".
				app.setTaxRate(tax/100);
			
				Preference preference = findPreference(key);
				preference.setSummary(summary + " (" + tax	+ ")");
			}
			
			if("printerAddress".equals(key)) {
				String newPrinterAddress = getPreferenceManager().getSharedPreferences().getString(key, "0.0.0.0");
				app.setPrinterAddress(newPrinterAddress);
			
				Preference preference = findPreference(key);
				preference.setSummary(summary + " (" + newPrinterAddress	+ ")");
			}
			
			if("printerAddress".equals(key)) {
				String newPrinterAddress = getPreferenceManager().getSharedPreferences().getString(key, "0.0.0.0");
				app.setPrinterAddress(newPrinterAddress);
			
				Preference preference = findPreference(key);
				preference.setSummary(summary + " (" + newPrinterAddress	+ ")");
			}
			
			// Besides storing the model, the logo and Bluetooth name preferences are enabled or
			// disabled using the same rules as updateSummary.
			if("printerModel".equals(key)) {

				String newPrinterModel = getPreferenceManager().getSharedPreferences().getString(key, "NONE");

				app.setPrinterModel(newPrinterModel);
			
				Preference preference = findPreference(key);
				preference.setSummary(summary + " (" + newPrinterModel	+ ")");

				printerModels = getResources().getStringArray(R.array.list_preference_printer_models_values);
				if (Arrays.asList(printerModels).contains(newPrinterModel)) {
					// Picking a model from the main list also shows an attention dialog.
					showMessageDialog("SettingActivity", 
						getResources().getString(R.string.attention), 
						getResources().getString(R.string.printer_model_differ));
					pathLogoPreference.setEnabled(true);
				}else {
					pathLogoPreference.setEnabled(false);
				}

				printerModelsAlt = getResources().getStringArray(R.array.list_preference_printer_models_alt_values);
				if (Arrays.asList(printerModelsAlt).contains(newPrinterModel)) {
					printerNamePreference.setEnabled(false);
				}else {
					printerNamePreference.setEnabled(true);
				}
			}

			// Stores both name and address so printing uses the pair shown in the summary.
			if("printerBTName".equals(key)) {
				String newPrinterBTName = getPreferenceManager().getSharedPreferences().getString(key, "T9 BT Printer");
				String newPrinterBTAddress = getPreferenceManager().getSharedPreferences().getString("printerBTAddress", "");

				app.setPrinterBTName(newPrinterBTName);
				app.setPrinterBTAddress(newPrinterBTAddress);

				Preference preference = findPreference(key);
				preference.setSummary(summary + " (" + newPrinterBTName + " " + newPrinterBTAddress +")");

			}

			// An empty value clears the discount password. Any other value goes through
			// AppUtils.decodeReversed before it is stored, and the summary is left unchanged.
			if("discountPassword".equals(key)){
				String newPassword = getPreferenceManager().getSharedPreferences().getString(key, "");
				if(newPassword.isEmpty()){
					app.setDiscountPassword("");
				}else{
					String pass = AppUtils.decodeReversed(newPassword);
					app.setDiscountPassword(pass);
				}
			}

			if("negativeStock".equals(key)){
				Log.v(getClass().getName(), "Negative Stock setting changed!");
				String negativeStock = getPreferenceManager().getSharedPreferences().getString(key, "Allow");
				app.setNegativeStock(negativeStock);

				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of negative stock setting to " + negativeStock);
				preference.setSummary(summary + " (" + negativeStock	+ ")");
			}

			if("receiptTitle".equals(key)){
				Log.v(getClass().getName(), "Receipt Title setting changed!");
				String title = getPreferenceManager().getSharedPreferences().getString(key, "");
				app.setReceiptTitle(title);

				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of receipt title setting to " + title);
				if("".equals(title)){
					preference.setSummary(summary);
				}else{
					preference.setSummary(title);
				}
			}

			// Each boolean print or behaviour switch is copied into the app, defaulting to true
			// when absent; these switches get no summary refresh.
			if("printItemCode".equals(key)){
				Log.v(getClass().getName(), "Print Item Code setting changed!");
				boolean printItemCode = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
				app.setPrintItemCode(printItemCode);
			}

			if("printStoreTax".equals(key)){
				Log.v(getClass().getName(), "Print store tax setting changed!");
				boolean printStoreTax = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
				app.setPrintStoreTax(printStoreTax);
			}

			if("printStoreAddress".equals(key)){
				Log.v(getClass().getName(), "Print store address setting changed!");
				boolean printStoreAddress = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
				app.setPrintStoreAddress(printStoreAddress);
			}

			if("printNote".equals(key)){
				Log.v(getClass().getName(), "Print Note setting changed!");
				boolean printNote = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
				app.setPrintNote(printNote);
			}

			if("printLogo".equals(key)){
				Log.v(getClass().getName(), "Print Logo setting changed!");
				boolean printLogo = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
				app.setPrintLogo(printLogo);
			}

			if("printCustomerAddress".equals(key)){
				Log.v(getClass().getName(), "Print Customer Address setting changed!");
				boolean printCustomerAddress = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
				app.setPrintCustomerAddress(printCustomerAddress);
			}

			// Store text fields follow one pattern: copy the value into the app, then show the
			// value itself, or the plain summary when empty.
			if("storeTax".equals(key)){
				Log.v(getClass().getName(), "Store tax id setting changed!");
				String storeTax = getPreferenceManager().getSharedPreferences().getString(key, "");
				app.setStoreTax(storeTax);

				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of store tax id setting to " + storeTax);
				if("".equals(storeTax)){
					preference.setSummary(summary);
				}else{
					preference.setSummary(storeTax);
				}
			}

			if("storeStreet".equals(key)){
				Log.v(getClass().getName(), "Store street address setting changed!");
				String streetAddress = getPreferenceManager().getSharedPreferences().getString(key, "");
				app.setStoreStreet(streetAddress);

				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of store street address setting to " + streetAddress);
				if("".equals(streetAddress)){
					preference.setSummary(summary);
				}else{
					preference.setSummary(streetAddress);
				}
			}

			if("storeCity".equals(key)){
				Log.v(getClass().getName(), "Store city name setting changed!");
				String city = getPreferenceManager().getSharedPreferences().getString(key, "");
				app.setStoreCity(city);

				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of store city name setting to " + city);
				if("".equals(city)){
					preference.setSummary(summary);
				}else{
					preference.setSummary(city);
				}
			}

			if("storeState".equals(key)){
				Log.v(getClass().getName(), "Store state name setting changed!");
				String state = getPreferenceManager().getSharedPreferences().getString(key, "");
				app.setStoreState(state);

				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of store state name setting to " + state);
				if("".equals(state)){
					preference.setSummary(summary);
				}else{
					preference.setSummary(state);
				}
			}

			if("storeCountry".equals(key)){
				Log.v(getClass().getName(), "Store country name setting changed!");
				String country = getPreferenceManager().getSharedPreferences().getString(key, "");
				app.setStoreCountry(country);

				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of store country name setting to " + country);
				if("".equals(country)){
					preference.setSummary(summary);
				}else{
					preference.setSummary(country);
				}
			}

			if("storePhone".equals(key)){
				Log.v(getClass().getName(), "Store phone no setting changed!");
				String phone = getPreferenceManager().getSharedPreferences().getString(key, "");
				app.setStorePhone(phone);

				Preference preference = findPreference(key);
				Log.v(getClass().getName(), "Updating summary of store phone no setting to " + phone);
				if("".equals(phone)){
					preference.setSummary(summary);
				}else{
					preference.setSummary(phone);
				}
			}

			// Boolean switches are copied into the app with true as the default when absent.
			if("printedDate".equals(key)){
				Log.v(getClass().getName(), "Printed Date setting changed!");
				boolean printedDate = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
				app.setPrintedDate(printedDate);
			}

			if("qtyPopUp".equals(key)){
				Log.v(getClass().getName(), "Qty Pop Up setting changed!");
				boolean qtyPopUp = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
				app.setQtyPopUp(qtyPopUp);
			}
		}
	
	}

	private final int PERMISSIONS_REQUEST_CODE = 5;

	/**
	 * Registered in onCreate; onPickLogo launches it, and the picked image is handled in the
	 * callback there.
	 */
	private ActivityResultLauncher<PickVisualMediaRequest> pickLogoLauncher;

	/**
	 * Null until a Drive sign-in succeeds. openDriveFile and uploadDatabase report a connection
	 * failure when it is still null; createDriveFile and restoreFromDrive do nothing.
	 */
	private DriveSyncManager driveService;

	/**
	 * Both are created once in onCreate and shown or dismissed by the Drive flows, which check for
	 * null and visibility first.
	 */
	private ProgressDialog openProgressDialog;
	private ProgressDialog restoreProgressDialog;

	/**
	 * Set by the Drive menu items and read once in handleSignInResult, which resets it, so each
	 * sign-in serves one action.
	 */
	private int pendingAction = 0; // 0 = none, 1 = backup, 2 = restore

	private final int actionNone = 0;
	private final int actionOpenDrive = 1;
	private final int actionRestoreDrive = 2;


	/**
	 * Tag used to add the settings fragment and to find it again for logo and permission
	 * callbacks.
	 */
	private String fragmentTag = "ChildFragment";

	/**
	 * Checked in onRequestPermissionsResult to recognise the Bluetooth connect request.
	 */
	private static int bluetoothPermissionRequestCode = 1;

	/**
	 * Called by the fragment on API 33 and above; the picker is limited to images.
	 */
	@Override
	public void onPickLogo() {

		pickLogoLauncher.launch(
			new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()
		);
	}

	/**
	 * Copies the database file "IREAP" byte for byte into database_copy in app-private storage,
	 * overwriting any earlier copy.
	 */
	private void backupDatabase() throws IOException {
		File databasefile = getDatabasePath("IREAP");
		String copyPath = this.getFilesDir() + File.separator + "database_copy";

		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			myInput = new FileInputStream(databasefile);
			myOutput = new FileOutputStream(copyPath);

			byte[] buffer = new byte[1024];
			int length;

			// read returns -1 at end of file, which ends the loop.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();

		} catch (FileNotFoundException e) {
			Log.e(tag, "File not found ", e);
			// Errors are logged and rethrown so the menu handler shows its failure message.
			throw e;
		} catch (IOException e) {
			Log.e(tag, "Error reading input file ", e);
			throw e;
		} finally {
			// Both streams are closed even after a failure; a close error is only logged, so it
			// does not hide an earlier exception.
			try {
				if (myInput != null) {
					myInput.close();
				}
				if (myOutput != null) {
					myOutput.close();
				}
			} catch (IOException e) {
				Log.e(tag, "Error closing stream ", e);
			}
		}
	}

	/**
	 * Stores the time of a successful backup under "last_date_backup", in the app's date-time
	 * format, for the home screen's backup reminder.
	 */
	private void recordBackupDate() {
		// apply writes in the background, so the date is not on disk at the moment this returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString("last_date_backup", app.getDateTimeFormat().format(new Date()))
			.apply();
	}

	//Looks up the backup file on drive and updates it, or creates it if it is missing
	private void openDriveFile() {
		// Looks for "ireap.db" on Drive. If found, it reads the file and hands the id and the
		// returned content to uploadDatabase. If not found, it calls createDriveFile. Failures
		// dismiss the backup dialog and show a toast.
		if(driveService != null) {

			driveService.findFile("ireap.db")
					.addOnSuccessListener(new OnSuccessListener<com.google.api.services.drive.model.File>() {
						@Override
						public void onSuccess(final com.google.api.services.drive.model.File file) {
							// findFile can succeed with a null file, which means no backup exists
							// yet.
							if (file != null) {
								String fileId = file.getId();
								driveService.readFile(fileId)
									.addOnSuccessListener(new OnSuccessListener<DriveSyncManager.FileData>() {
										@Override
										public void onSuccess(DriveSyncManager.FileData result) {
											uploadDatabase(file.getId(), result.content);
										}
								}).addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(Exception e) {
										Log.e(tag, "Opening file failed.", e);

										Context context = SettingActivity.this;
										int duration = Toast.LENGTH_SHORT;
										Resources r = getResources();
										String msg = r.getString(R.string.driver_opening_file_failed);
										Toast t = Toast.makeText(context, msg, duration);
										t.show();

										// Dismissal is guarded and wrapped so a dialog that is
										// gone or detached from its window cannot crash the
										// failure path.
										if ((openProgressDialog != null) && (openProgressDialog.isShowing())) {
											try {
												openProgressDialog.dismiss();
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										}
									}
								});



							}else{
								//file not found
								createDriveFile();
							}
						}
					})
			.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Log.e(tag, "Unable to query files.", e);

					Context context = SettingActivity.this;
					String msg = "Opening file failed";
					Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
					toast.show();

					if ((openProgressDialog != null) && (openProgressDialog.isShowing())) {
						try {
							openProgressDialog.dismiss();

						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}
		else {
			// No Drive client means sign-in has not completed, so the dialog is closed and a
			// connection failure is shown.
			if((openProgressDialog!=null)&&(openProgressDialog.isShowing())){
				openProgressDialog.dismiss();
			}

			Context context = this;
			String msg = getResources().getString(R.string.driver_connection_failed);
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Below API 31 the BLUETOOTH_CONNECT runtime permission does not exist, so the result is
	 * always true there.
	 */
	private boolean hasBluetoothPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
			|| ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
	}

	//Creates the backup file on drive
	private void createDriveFile(){

		// DriveSyncManager supplies the file's content; this only reacts to the result. On success
		// it records the backup date and shows the success toast; on failure it shows the failure
		// toast.
		if(driveService != null){
			driveService.createFile()
					.addOnSuccessListener(new OnSuccessListener<String>() {
						@Override
						public void onSuccess(String fileId) {
							Log.e(tag, "berhasil create file");
							if((openProgressDialog!=null)&&(openProgressDialog.isShowing())){
								openProgressDialog.dismiss();
							}
							recordBackupDate();
							Context context = SettingActivity.this;
							int duration = Toast.LENGTH_SHORT;
							Resources r = getResources();
							String msg = r.getString(R.string.backup_to_google_drive_successful);
							Toast t = Toast.makeText(context, msg, duration);
							t.show();
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.e(tag, "Couldn't create file.", e);

							if((openProgressDialog!=null)&&(openProgressDialog.isShowing())){
								openProgressDialog.dismiss();
							}
							Context context = SettingActivity.this;
							int duration = Toast.LENGTH_SHORT;
							Resources r = getResources();
							String msg = r.getString(R.string.backup_to_google_drive_failed);
							Toast t = Toast.makeText(context, msg, duration);
							t.show();
						}
					});
		}
	}

	/**
	 * Runs after a successful sign-in activity result. It builds a Drive client for the signed-in
	 * account, then starts the backup or restore named by pendingAction. A failed account lookup
	 * shows a sign-in message instead.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(googleSignInAccount -> {
			googleSignInAccount.getEmail();

			// Use the authenticated account to sign in to the Drive service.
			GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(
					SettingActivity.this, Collections.singleton(DriveScopes.DRIVE_FILE));
			credential.setSelectedAccount(googleSignInAccount.getAccount());
			com.google.api.services.drive.Drive googleDriveService =
				new com.google.api.services.drive.Drive.Builder(
					new NetHttpTransport(),
					GsonFactory.getDefaultInstance(),
					credential)
					.setApplicationName("iReap POS Lite")
					.build();

			// pendingAction is cleared before the work starts, so a later sign-in result with no
			// new menu choice does nothing.
			if(pendingAction == actionOpenDrive){
				pendingAction = actionNone;

				driveService = new DriveSyncManager(googleDriveService, SettingActivity.this);


				// The dialog is shown only if it exists and is not already showing, so a second
				// show is avoided.
				if((openProgressDialog!=null)&&(!openProgressDialog.isShowing())){
					openProgressDialog.show();
				}
				openDriveFile();
			}
			if(pendingAction == actionRestoreDrive){
				pendingAction = actionNone;

				driveService = new DriveSyncManager(googleDriveService, SettingActivity.this);

				if((restoreProgressDialog!=null)&&(!restoreProgressDialog.isShowing())){
					restoreProgressDialog.show();
				}
				restoreFromDrive();
			}
		}).addOnFailureListener(e -> {
			Log.e(tag, "Unable to sign in.", e);
			MessageUtils.showMessage(getString(R.string.driver_sign_in_problem), this);
		});
	}

	/**
	 * Reverse of backupDatabase: overwrites the live database file with database_copy. With no
	 * local copy yet it throws FileNotFoundException and the menu handler shows the failure toast.
	 */
	private void restoreDatabase() throws IOException{
		File databasefile = getDatabasePath("IREAP");
		String copyPath = this.getFilesDir() + File.separator + "database_copy";

		InputStream myInput = null;
		OutputStream myOutput = null;

		try {
			myInput = new FileInputStream(copyPath);
			myOutput = new FileOutputStream(databasefile);

			byte[] buffer = new byte[1024];
			int length;

			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();

		} catch (FileNotFoundException e) {
			Log.e(tag, "File not found ", e);
			throw e;
		} catch (IOException e) {
			Log.e(tag, "Error reading input file ", e);
			throw e;
		} finally {
			try {
				if (myInput != null) {
					myInput.close();
				}
				if (myOutput != null) {
					myOutput.close();
				}
			} catch (IOException e) {
				Log.e(tag, "Error closing stream ", e);
			}
		}
	}

	//Restore from drive
	private void restoreFromDrive(){
		// Finds "ireap.db" on Drive and downloads it through DriveSyncManager. Both a missing file
		// and a query failure dismiss the restore dialog and show the failure toast.
		if(driveService != null) {

			driveService.findFile("ireap.db")
					.addOnSuccessListener(new OnSuccessListener<com.google.api.services.drive.model.File>() {
						@Override
						public void onSuccess(final com.google.api.services.drive.model.File file) {
							if (file != null) {
								String fileId = file.getId();
								driveService.downloadFile(fileId)
										.addOnCompleteListener(new OnCompleteListener() {
											@Override
											public void onComplete(Task task) {
												// A complete listener runs whether the download
												// succeeded or failed. A failed download shows the
												// failure message; otherwise the database is reopened
												// and upgraded, and the success message is shown.
												if (!task.isSuccessful()) {
													if((restoreProgressDialog!=null)&&(restoreProgressDialog.isShowing())){
														restoreProgressDialog.dismiss();
													}
													Toast.makeText(SettingActivity.this, R.string.restore_from_google_drive_failed, Toast.LENGTH_SHORT).show();
													return;
												}
												// The database file has been replaced, so the shared
												// instance is reopened to read it and upgraded to
												// bring an older backup up to the current schema.
												AppDatabase db = AppDatabase.getInstance(SettingActivity.this);

												db.reopenWritableDatabase();
												db.upgradeDatabase();

												if((restoreProgressDialog!=null)&&(restoreProgressDialog.isShowing())){
													restoreProgressDialog.dismiss();
												}
												Context context = SettingActivity.this;
												int duration = Toast.LENGTH_SHORT;
												Resources r = getResources();
												String msg = r.getString(R.string.restore_from_google_drive_successful);
												Toast t = Toast.makeText(context, msg, duration);
												t.show();
											}
										});
							}else{
								Log.e(tag, "file not found");
								if((restoreProgressDialog!=null)&&(restoreProgressDialog.isShowing())){
									restoreProgressDialog.dismiss();
								}
								Context context = SettingActivity.this;
								int duration = Toast.LENGTH_SHORT;
								Resources r = getResources();
								String msg = r.getString(R.string.restore_from_google_drive_failed);
								Toast t = Toast.makeText(context, msg, duration);
								t.show();
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.e(tag, "file not found");

							if((restoreProgressDialog!=null)&&(restoreProgressDialog.isShowing())){
								restoreProgressDialog.dismiss();
							}
							Context context = SettingActivity.this;
							int duration = Toast.LENGTH_SHORT;
							Resources r = getResources();
							String msg = r.getString(R.string.restore_from_google_drive_failed);
							Toast t = Toast.makeText(context, msg, duration);
							t.show();
						}
					});
		}
	}

	//Updates the backup file on drive
	private void uploadDatabase(String fileId, String content){
		// Writes content into the existing Drive file. The complete listener closes the dialog on
		// any outcome and records the backup date only on success.
		if(driveService != null) {
			driveService.saveFile(fileId, content)
					.addOnCompleteListener(new OnCompleteListener() {
						// This runs on success and on failure alike. On failure, the failure
						// listener below shows the message.
						@Override
						public void onComplete(Task task) {
							if((openProgressDialog!=null)&&(openProgressDialog.isShowing())){
								try
								{
									openProgressDialog.dismiss();

								}
								catch (Exception e1){
									e1.printStackTrace();
								}
							}
							// Failure messages come from the failure listener below, so this
							// returns early to avoid a success toast.
							if (!task.isSuccessful()) {
								return;
							}
							recordBackupDate();
							Context context = SettingActivity.this;
							int duration = Toast.LENGTH_SHORT;
							Resources r = getResources();
							String msg = r.getString(R.string.backup_to_google_drive_successful);
							Toast t = Toast.makeText(context, msg, duration);
							t.show();
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							if((openProgressDialog!=null)&&(openProgressDialog.isShowing())) {
								openProgressDialog.dismiss();
							}

							Context context = SettingActivity.this;
							int duration = Toast.LENGTH_SHORT;
							Resources r = getResources();
							String msg = r.getString(R.string.backup_to_google_drive_failed);
							Toast t = Toast.makeText(context, msg, duration);
							t.show();
						}
					});
		}
		else {
			if((openProgressDialog!=null)&&(openProgressDialog.isShowing())) {
				openProgressDialog.dismiss();
			}

			Context context = this;
			String msg = getResources().getString(R.string.driver_connection_failed);
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * A non-cancelable spinner, so the user cannot dismiss it while a Drive backup runs.
	 */
	void createOpenProgressDialog(){

		openProgressDialog = new ProgressDialog(this);
		openProgressDialog.setTitle(getResources().getString(R.string.app_name));
		openProgressDialog.setMessage(getResources().getString(R.string.backing_up_message));
		openProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		openProgressDialog.setCancelable(false);
	}

	/**
	 * Same as the backup dialog, with the restoring message.
	 */
	void createRestoreProgressDialog(){
		restoreProgressDialog = new ProgressDialog(this);
		restoreProgressDialog.setTitle(getResources().getString(R.string.app_name));
		restoreProgressDialog.setMessage(getResources().getString(R.string.restoring_message));
		restoreProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		restoreProgressDialog.setCancelable(false);
	}

	/**
	 * Must run after setContentView because it looks up views in the layout.
	 */
	void setupToolbar(){
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setTitle(R.string.menu_settings);
		toolbar.inflateMenu(R.menu.menu_setting);
		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		// Turns on edge-to-edge drawing; the two helpers then pad the toolbar and the settings
		// root so content is not hidden behind the transparent system bars set below.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		InsetsPaddingHelper.applyToolbarInsets(toolbar);
		InsetsPaddingHelper.applyContentInsets(findViewById(R.id.settings_root));

		Window window = getWindow();
		window.setStatusBarColor(ContextCompat.getColor(this,android.R.color.transparent));
		window.setNavigationBarColor(ContextCompat.getColor(this,android.R.color.transparent));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		switch (requestCode) {


			// 3 is the request code used by startDriveSignIn. A cancelled sign-in or a missing
			// result shows the sign-in message; other codes go straight to super.
			case 3:
				if ((resultCode == Activity.RESULT_OK) && resultData != null) {
					handleSignInResult(resultData);
				} else {
					Resources r = getResources();
					MessageUtils.showMessage(r.getString(R.string.driver_sign_in_problem), this);
				}
				break;

		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

    /**
     * Sets up the layout and toolbar, registers the photo-picker launcher, adds the settings
     * fragment on first creation and builds the two progress dialogs.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		setupToolbar();

		app = ((iReapApplication) getApplication());

		// The launcher is registered here because activity result launchers must be registered
		// before the activity is started.
		pickLogoLauncher = registerForActivityResult(
				new ActivityResultContracts.PickVisualMedia(),
				uri -> {
					if (uri != null) {
						// Keep persistent read access to the picked URI
						try {
							// Keeps read access to the picked URI across restarts so the stored
							// logo can still be opened later; if the grant is refused the trace is
							// printed and the logo is still processed.
							getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} catch (SecurityException e) {
							e.printStackTrace();
						}


						Uri iconUri = uri;
						iconUri.toString();

						try {
							InputStream inputStream = getContentResolver().openInputStream(iconUri);
							Bitmap selectedImageBitmap = BitmapFactory.decodeStream(inputStream);


							// A null bitmap means the content is not a decodable image, so nothing
							// is stored and a format message is shown.
							if (selectedImageBitmap != null) {
								// A logo wider than 360 pixels gets a warning but is still saved.
								if(selectedImageBitmap.getWidth() > 360){
									FileUtils.showTitledDialog(this, getResources().getString(R.string.attention),
										getResources().getString(R.string.logo_width_exceed));
								}

								// Retrieve the default Shared Preferences storage.
								SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
								// Use a SharedPreferences editor to write new key/value pairs.
								SharedPreferences.Editor spedit = spref.edit();
								spedit.putString("pathLogo", iconUri.toString());
								spedit.apply();

								// The fragment may be gone; if it is, the stored value alone is
								// enough, because its summary is rebuilt the next time it is
								// created.
								SettingFragment fragment = (SettingFragment) getFragmentManager().findFragmentByTag(fragmentTag);
								if(fragment != null){
									fragment.onLogoPicked(iconUri);
								}
							} else {
								FileUtils.showTitledDialog(this, getResources().getString(R.string.attention),
									getResources().getString(R.string.logo_file_path_format));
							}

							if (inputStream != null) {
								inputStream.close();
							}
						} catch (Exception e) {
							Log.e("PhotoPicker", "Error reading image: " + e.getMessage());
							Toast.makeText(this, "Error reading image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
		
		// After recreation the fragment manager restores the existing fragment, so adding another
		// one would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.add(R.id.container, new SettingFragment(), fragmentTag)
				.commit();
		}

		createOpenProgressDialog();
		createRestoreProgressDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		return true;
	}

	/**
	 * Handles the menu actions. Every branch falls through to super, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		int id = item.getItemId();

		if (id == R.id.reset) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Reset Data");
			ad.setMessage("All data will be erased, continue?");
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					AppDatabase db = AppDatabase.getInstance(SettingActivity.this);
					// Runs only after the user confirms; it drops all tables through the shared
					// database instance.
					db.dropAllTables();

					Toast.makeText(SettingActivity.this, "All data has been erased", Toast.LENGTH_SHORT).show();
				}
			});
			ad.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
				
				}
			});
			ad.create().show();
		}

		else if(id == R.id.backup) {
			// Local backup to database_copy. It reuses the Drive backup success and failure
			// strings and records the backup date only after the copy succeeds.
			try	{
				backupDatabase();
				recordBackupDate();

				Context context = this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String msg = r.getString(R.string.backup_to_google_drive_successful);
				Toast t = Toast.makeText(context, msg, duration);
				t.show();
			}
			catch(Exception e){
				Context context = this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String msg = r.getString(R.string.backup_to_google_drive_failed);
				Toast t = Toast.makeText(context, msg, duration);
				t.show();
			}
		}

		else if(id == R.id.restore){
			try
			{
				// The database is reopened and upgraded only after the copy succeeds; any
				// exception along the way shows the failure toast.
				restoreDatabase();
				AppDatabase db = AppDatabase.getInstance(this);
				db.reopenWritableDatabase();

				db.upgradeDatabase();
				Context context = this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String msg = r.getString(R.string.restore_from_google_drive_successful);
				Toast t = Toast.makeText(context, msg, duration);
				t.show();

			}
			catch(Exception e){
				Context context = this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String msg = r.getString(R.string.restore_from_google_drive_failed);
				Toast t = Toast.makeText(context, msg, duration);
				t.show();
			}
		}

		else if(id == R.id.backup_drive){
			try {
				// The action is recorded before sign-in starts, because the result comes back
				// later in onActivityResult.
				pendingAction = actionOpenDrive;
				startDriveSignIn();
			}catch (Exception e){
				Context context = this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String msg = r.getString(R.string.backup_to_google_drive_failed);
				Toast t = Toast.makeText(context, msg, duration);
				t.show();
			}
		}

		else if(id == R.id.restore_drive){
			try {
				pendingAction = actionRestoreDrive;
				startDriveSignIn();
			}catch (Exception e){
				Context context = this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String msg = r.getString(R.string.restore_from_google_drive_failed);
				Toast t = Toast.makeText(context, msg, duration);
				t.show();
			}
		}

		else if(id == R.id.action_reset){

			// Removing pathLogo and recreating makes the fragment rebuild its summaries, so the
			// logo shows the default text again.
			SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor spedit = spref.edit();
			spedit.remove("pathLogo");
			spedit.apply();
			try{
				recreate();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts interactive Google sign-in with email and drive.file scope; the result returns to
	 * onActivityResult with request code 3.
	 */
	private void startDriveSignIn() {
		// Before creating the drive service, do OAuth sign-in with the required Drive scope.
		GoogleSignInOptions signInOptions =
			new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
				.build();
		GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

		// The result of the sign-in Intent is handled in onActivityResult.
		startActivityForResult(client.getSignInIntent(), 3);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		// After a Bluetooth request, the permission is checked again rather than trusting
		// grantResults; the activity is recreated only once it is granted.
		if(requestCode == SettingActivity.bluetoothPermissionRequestCode){
			//still not allowed
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			recreate();
		}else if(requestCode == 6000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			SettingFragment fragment = (SettingFragment) getFragmentManager().findFragmentByTag(fragmentTag);
			if(fragment != null){
				fragment.openFileChooser();
			}
		}else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onFinish() {
	}

	/**
	 * Reached when the fragment sees the requestBT preference change; the permission request is
	 * made only on API 31 and above, and only when BLUETOOTH_CONNECT is not yet granted.
	 */
	@Override
	public void onError() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (!hasBluetoothPermission()) {
				requestBluetoothPermission();
			}
		}
	}

	private void requestBluetoothPermission() {
		ActivityCompat.requestPermissions(
			this,
			new String[]{Manifest.permission.BLUETOOTH_CONNECT},
			bluetoothPermissionRequestCode
		);
	}

	/**
	 * Shows the Drive backup success toast when msg.what is 1 and the failure toast for any other
	 * value.
	 */
	private Handler backupResultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 1 ){

				Context context = SettingActivity.this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String text = r.getString(R.string.backup_to_google_drive_successful);
				Toast t = Toast.makeText(context, text, duration);
				t.show();

			}else{ 
				Context context = SettingActivity.this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String text = r.getString(R.string.backup_to_google_drive_failed);
				Toast t = Toast.makeText(context, text, duration);
				t.show();
			}
		}
	};

	/**
	 * Same convention as the backup handler, with the restore messages.
	 */
	private Handler restoreResultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 1 ){

				Context context = SettingActivity.this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String text = r.getString(R.string.restore_from_google_drive_successful);
				Toast t = Toast.makeText(context, text, duration);
				t.show();

			}else{ 
				Context context = SettingActivity.this;
				int duration = Toast.LENGTH_SHORT;
				Resources r = getResources();
				String text = r.getString(R.string.restore_from_google_drive_failed);
				Toast t = Toast.makeText(context, text, duration);
				t.show();
			}
		}
	};
}
