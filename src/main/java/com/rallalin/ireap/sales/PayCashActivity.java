/*
 * Takes a cash payment for the sale held as the application's selected sale, checks the typed
 * amount against the sale total, stores the sale with its payment, refreshes the monthly report
 * summaries and, when auto print is on, starts printing on the configured printer model. The
 * activity hosts one fragment under a fixed tag and serves as the fragment's ProgressListener:
 * onError requests the Bluetooth-connect permission and onFinish requests storage read permission.
 * The fragment reads the sale in onCreateView and recomputes the change on every edit made through
 * a custom numeric keyboard. On save it writes the payment, chooses a print task or service by
 * comparing the printer model string, installs a fresh Sales as the selected sale and returns to
 * SalesActivity with clear-top. The auto-print checkbox runs permission, Bluetooth and
 * paired-device checks before it stores its state in default shared preferences.
 */
package com.rallalin.ireap.sales;

import printing.BluetoothEposReceiptTask;
import printing.BluetoothPrintTask;
import printing.BluetoothPrintTask2;
import printing.BluetoothPrinterTask;
import printing.BluetoothReceiptTask;
import printing.ImageReceiptPrintTask;
import printing.InvoicePrintTask;
import printing.LogoReceiptPrintTask;
import printing.PrintTask;
import printing.PrintTask2;
import printing.PrintTask3;
import printing.ReceiptImagePrintTask;
import printing.ReceiptPrintTask;
import printing.ReceiptPrintTask2;
import printing.ReceiptPrintTask3;
import printing.ReceiptPrintTask4;
import printing.ReceiptPrintTaskAlt;
import printing.ReceiptTextBuilder;
import printing.ReceiptTextPrintTask;
import printing.SalesReceiptPrintTask;
import printing.SalesReceiptPrintTaskAlt;
import printing.SimplePrintTask;
import printing.SmallReceiptPrintTask;
import printing.TextReceiptPrintTask;
import printing.WideReceiptPrintTask;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.MessageUtils;
import com.rallalin.ireap.ProgressListener;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.CurrencyExchangeRate;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.ReportSalesSummary;
import com.rallalin.ireap.model.ReportSummary;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.printing.EpsonPrintService;
import com.rallalin.ireap.printing.PandaPrinterService;
import com.rallalin.ireap.utils.BluetoothConnector;
import com.rallalin.ireap.utils.InsetsPaddingHelper;
import com.rallalin.ireap.utils.KeyboardKeyHandler;
import com.rallalin.ireap.utils.MyKeyboard;
import com.rallalin.ireap.utils.MyKeyboardView;

import bluebamboo.BlueBambooPrinterManager;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Host screen for the cash payment fragment. Beyond the toolbar, its job is to answer the
 * fragment's ProgressListener calls, which the fragment uses to ask for runtime permissions it
 * cannot request from inside its own listeners. onProgressStart has no body, so only onError and
 * onFinish have any effect.
 */
public class PayCashActivity extends AppCompatActivity implements ProgressListener {
	private iReapApplication app;
	private Toolbar toolbar;
	/**
	 * The same tag is used when the fragment is added in onCreate and when onBackPressed looks it
	 * up. If the two differed, the lookup would return null and back would always leave the screen
	 * instead of first closing the keypad.
	 */
	private String fragmentTag = "ChildFragment";

	/**
	 * The two request codes differ so onRequestPermissionsResult can tell the Bluetooth request
	 * from the storage request; each is passed to ActivityCompat.requestPermissions below.
	 */
	private static int bluetoothPermissionRequestCode = 1;
	private static int storagePermissionRequestCode = 2;

	/**
	 * BLUETOOTH_CONNECT is a runtime permission only from API 31; on older releases this returns
	 * true, so callers never ask for it there.
	 */
	private boolean hasBluetoothConnectPermission() {
		if( Build.VERSION.SDK_INT >= 31 ) {
			return ( ContextCompat.checkSelfPermission( this, BLUETOOTH_CONNECT ) == PackageManager.PERMISSION_GRANTED );
		} else {
			return true;
		}
	}

	/**
	 * From API 33 this returns true without asking the package manager; below that it reports
	 * whether READ_EXTERNAL_STORAGE is already granted.
	 */
	private boolean hasStoragePermission() {
		if( Build.VERSION.SDK_INT >= 33 ) {
			// we don't need the permission
			return true;
		} else {
			int result = ContextCompat.checkSelfPermission( this, READ_EXTERNAL_STORAGE );
			return ( result == PackageManager.PERMISSION_GRANTED );
		}
	}

	/**
	 * The request is asynchronous: this returns at once and the user's answer arrives later in
	 * onRequestPermissionsResult under code 1.
	 */
	private void requestBluetoothConnectPermission() {
		ActivityCompat.requestPermissions( this, new String[]{BLUETOOTH_CONNECT}, bluetoothPermissionRequestCode );
	}

	/**
	 * Also asynchronous; the answer comes back under code 2, which onRequestPermissionsResult
	 * returns on without acting.
	 */
	private void requestStoragePermission() {
		ActivityCompat.requestPermissions( this, new String[]{READ_EXTERNAL_STORAGE}, storagePermissionRequestCode );
	}

	/**
	 * setSupportActionBar must run before getSupportActionBar, which returns null until an action
	 * bar is installed; the null check covers a theme that supplies none. The window is then
	 * switched to draw behind the status and navigation bars, which is why the toolbar and the
	 * bottom filler view receive inset padding and both bars are made transparent.
	 */
	void setupToolbar() {
		toolbar = findViewById( R.id.toolbar );
		toolbar.inflateMenu( R.menu.menu_add );
		toolbar.setTitle( R.string.payment );
		setSupportActionBar( toolbar );
		if( getSupportActionBar() != null ) {
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
			getSupportActionBar().setDisplayShowHomeEnabled( true );
		}

		// this lets us draw our own color in the status bar area
		WindowCompat.setDecorFitsSystemWindows( getWindow(), false );
		// Once the decor no longer fits system windows the toolbar would sit under the status bar;
		// the top inset padding pushes its content below it.
		InsetsPaddingHelper.applyTopInsetPadding( toolbar );

		// The filler view at the bottom gets the navigation bar inset as padding, so the layout
		// above it is not covered by the navigation bar.
		View bottomFillInsetView = findViewById( R.id.bottomFillInsetView );
		InsetsPaddingHelper.applyBottomInsetPadding( bottomFillInsetView );

		getWindow().setStatusBarColor( ContextCompat.getColor( this, android.R.color.transparent ) );
		getWindow().setNavigationBarColor( ContextCompat.getColor( this, android.R.color.transparent ) );
	}

	@Override
	public void onProgressStart() {
	}

	/**
	 * The fragment calls this from the auto-print checkbox listener when storage read permission
	 * is missing. The permission is checked again here, so a grant made in between does not
	 * trigger a second prompt.
	 */
	@Override
	public void onFinish() {
		if (!hasStoragePermission()) {
			requestStoragePermission();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back behaves in two ways depending on the paymentMode string resource. With "Multi" the
	 * screen closes at once. Otherwise, a back press while the custom keypad is showing only hides
	 * the keypad, and the next press closes the screen.
	 */
	@Override
	public void onBackPressed() {
		if ("Multi".equals(getString(R.string.paymentMode))) {
			super.onBackPressed();
		} else {
			// The fragment is a framework android.app.Fragment, so it must be found through
			// getFragmentManager, not the support manager; it is found by the tag it was added
			// with in onCreate.
			PaymentCashFragment cashFragment = (PaymentCashFragment) getFragmentManager().findFragmentByTag( fragmentTag );
			if (cashFragment != null) {
				if (cashFragment.isKeyboardVisible()) {
					cashFragment.hideKeyboard();
				} else {
					super.onBackPressed();
				}
			} else {
				// If for some reason cashFragment is null...
				super.onBackPressed();
			}
		}
	}

	/**
	 * The fragment is added only when there is no saved state. On recreation the framework
	 * restores the fragment itself, and adding another would place a second fragment with the same
	 * tag in the container.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.pay_cash_activity );
		setupToolbar();

		app = (iReapApplication) this.getApplication();

		if( savedInstanceState == null ) {
			getFragmentManager().beginTransaction().add( R.id.container, new PaymentCashFragment(), fragmentTag ).commit();
		}
	}

	/**
	 * The menu holds the add item whose id the fragment treats as save; the fragment calls
	 * setHasOptionsMenu(true) so it takes part in menu handling.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.menu_add, menu );
		return true;
	}

	/**
	 * action_settings is consumed with no action. Any other id, including the add item, goes to
	 * super so that the fragment's onOptionsItemSelected can receive it.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId();

		if( id == R.id.action_settings ) {
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * Both known request codes return without reading grantResults. Nothing is retried when a
	 * grant arrives; the fragment checks the permission again the next time the checkbox changes
	 * or save is pressed.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		if( requestCode == bluetoothPermissionRequestCode ) {
			ContextCompat.checkSelfPermission( this, BLUETOOTH_CONNECT );
			return;
		}

		if( requestCode == storagePermissionRequestCode ) {
			return;
		}

		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}

	/**
	 * The fragment calls this when auto print is on and the Bluetooth-connect permission is
	 * missing, both from savePayment and from the checkbox listener. Below API 31 it does nothing.
	 */
	@Override
	public void onError() {
		if( Build.VERSION.SDK_INT >= 31 ) {
			if( !hasBluetoothConnectPermission() ) {
				requestBluetoothConnectPermission();
			}
		}
	}

	/**
	 * Fragment that shows the sale header, the amount-paid and change fields, the auto-print
	 * checkbox and a custom numeric keypad. Its views exist only after onCreateView; savePayment,
	 * hideKeyboard and showKeyboard read them. It implements KeyboardKeyHandler.Callback so the
	 * keypad handler can call onClear.
	 */
	public static class PaymentCashFragment extends Fragment implements KeyboardKeyHandler.Callback {
		/**
		 * Request code for the system prompt that turns Bluetooth on. onActivityResult passes
		 * every result to super without checking this code, so turning Bluetooth on does not by
		 * itself repeat the printer lookup in the checkbox listener.
		 */
		final int REQUEST_ENABLE_BT = 1;
        /**
         * Its checked state decides whether savePayment prints. It starts from the "autoPrint"
         * preference and writes back to it when the listener runs to the end.
         */
        private CheckBox autoPrintCheckBox;

		private FirebaseAnalytics analytics;
		private iReapApplication app;
		private AppDatabase database;
		private TextView dateText, docNumText, currencyText, totalText;
		private EditText amountPaidInput;
		private EditText changeInput;
		private Button clearButton;
		/**
		 * Taken once, when the fragment is constructed. It is null on a device without Bluetooth,
		 * which is why each print branch and the checkbox listener test it before use.
		 */
		private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		/**
		 * The sale being paid, read from the application object in onCreateView. savePayment
		 * attaches the payment to this same object before it is saved and handed to the print
		 * tasks.
		 */
		private Sales sales;
		private MyKeyboardView keyboardView;
		private MyKeyboard keyboard;

		/**
		 * Host activity cast to ProgressListener, set in onAttach and cleared in onDetach. It is
		 * the path the fragment uses to ask the host to request Bluetooth or storage permission.
		 */
		private ProgressListener activityCallback;

		/**
		 * Same rule as the activity's check, with getActivity() as the context, so it is valid
		 * only while the fragment is attached.
		 */
		private boolean hasBluetoothConnectPermission() {
			if( Build.VERSION.SDK_INT >= 31 ) {
				return (ContextCompat.checkSelfPermission(getActivity(), BLUETOOTH_CONNECT) == PERMISSION_GRANTED );
			} else {
				return true;
			}
		}

		/**
		 * Same API 33 split as the activity version; below API 33 it reports the current
		 * READ_EXTERNAL_STORAGE grant.
		 */
		private boolean hasStoragePermission() {
			if( Build.VERSION.SDK_INT >= 33 ) {
				// we don't need the permission
				return true;
			} else {
				int result = ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE );
				return ( result == PERMISSION_GRANTED );
			}
		}

		/**
		 * Order of steps: parse the amount, reject underpayment, run the printer checks, build and
		 * attach the payment, save, update summaries, print, then reset the selected sale and open
		 * SalesActivity. Each check that fails returns before anything is written. Once saveSales
		 * succeeds, a failure in summaries or printing is only logged, and the sale stays saved.
		 */
		private void savePayment() {
			double paidAmount = 0;
			try {
				// The text is first put into the decimal form that parseMoney reads, then parsed.
				// Any exception stops the save and is only logged; no toast appears, so the screen
				// just stays as it is.
				String localized = AppUtils.localizeDecimal( amountPaidInput.getText().toString() );
				paidAmount = app.parseMoney( localized );
			} catch( Exception e ) {
				Log.e( this.getClass().getName(), "error converting amount paid, string " + amountPaidInput.getText().toString() );
				return;
			}

			// Make sure payment amount is bigger than total, or equal to total with small difference caused by decimal format
			// and the pain of converting float to BigInteger vice versa to match total amount of the sales
			if (paidAmount < sales.getTotalAmount() && (Math.abs(sales.getTotalAmount() - paidAmount) < 0.0001) == false) {
				// Reached only when the paid amount is below the total by 0.0001 or more. With a
				// total of 10000, a paid amount of 9999.99995 differs by 0.00005 and passes, while
				// 9999.9 differs by 0.1 and ends here.
				String message = getResources().getText(R.string.insufficientPayment).toString();
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				return;
			}

			// confirm/require printer be selected
			if( autoPrintCheckBox.isChecked() && "NONE".equals( app.getPrinterModel() ) ) {
				// With auto print checked and the printer model set to "NONE", the save stops
				// before anything is stored. The user must pick a printer or uncheck auto print
				// and save again.
				MessageUtils.showMessage( getString(R.string.msgNoPrinterAutoPrint), this.getActivity() );
				return;
			} else if( autoPrintCheckBox.isChecked() && app.getPrinterModel().startsWith("TM") && "0.0.0.0".equals( app.getPrinterAddress() ) ) {
				// For a model name with this prefix, auto print also needs a configured network
				// address other than the exact value compared here; otherwise the save is refused
				// with its own message.
				MessageUtils.showMessage( getString( R.string.msgNoPrinterAutoPrintEpson ), this.getActivity() );
				return;
			} else if( autoPrintCheckBox.isChecked() && !hasBluetoothConnectPermission() ) {
				// The host is asked to request Bluetooth-connect permission and the save stops;
				// even after the permission is granted, nothing is saved until the user presses
				// save again.
				activityCallback.onError();
				return;
			}

			// put data into the model
			Payment payment = new Payment();
			payment.setType("CASH");
			payment.setSales(sales);
			payment.setPaid(paidAmount);
			// The payment's amount is the sale total, not the paid amount; the paid amount is
			// stored separately, and the change is the difference between the two.
			payment.setAmount(sales.getTotalAmount());
			// The subtraction is done on BigDecimal values built from the doubles' decimal
			// strings, so binary rounding does not show up in the change. Paid 0.3 against a total
			// of 0.1 gives 0.2, where plain double subtraction gives 0.19999999999999998. A paid
			// amount accepted within the tolerance below the total gives a tiny negative change.
			payment.setChanges(BigDecimal.valueOf(paidAmount).subtract(BigDecimal.valueOf(sales.getTotalAmount())).doubleValue());

			// attach the payment to the sales
			sales.setPayment(payment);
			
			// Put to DB
			try {
				// The sale is stored with its attached payment. If this throws, the outer catch
				// shows the failure toast and the selected sale, navigation and analytics steps
				// below are all skipped.
				database.salesDao.saveSales( sales );
				
				// update the monthly report summaries
				try {
					// A failure while updating summaries is logged and does not undo the saved
					// sale, so the user still sees the saved toast.
					updateReportSummaries();
				} catch (Exception ex) {
					Log.e(this.getClass().getName(), "Failed updating report summaries: " + ex.getMessage());
				}
				
				Toast.makeText(this.getActivity(), this.getResources().getString(R.string.SAVED), Toast.LENGTH_SHORT).show();

                // Any exception thrown while starting a print is logged here, and the flow goes on
                // to reset the sale and leave the screen. A print failure therefore never blocks
                // or reverses the save.
                try {
                if (autoPrintCheckBox.isChecked()) {
 					// Network-printer branch. The print service is started with a plain Intent
 					// that carries no extras, so the sale is handed over through the application's
 					// current sale, which the service must read.
 					if (!"NONE".equals(app.getPrinterModel())  && (app.getPrinterModel().startsWith("TM") && !"0.0.0.0".equals(app.getPrinterAddress()))) {
						// here we call epson print service, so we put the sales in app class to be read later by service
						app.setCurrentSales(this.sales);
						Intent i = new Intent(this.getActivity(), EpsonPrintService.class);
						getActivity().startService(i);
					} else if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
						// here we call epson print service, so we put the sales in app class to be read later by service
						app.setCurrentSales(this.sales);
						// Same service, started the same way, for this Bluetooth model; the
						// printer lookup is left to the service.
						Intent i = new Intent(this.getActivity(), EpsonPrintService.class);
						getActivity().startService(i);
					} else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
						// The task receives the app, the activity and the sale but no device, and
						// it starts only when Bluetooth exists and is on. If it is off, nothing is
						// printed and no message is shown.
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							new InvoicePrintTask(this.app, getActivity(), this.sales).execute();
						}
					} else if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Receipt text is built from the sale and printed straight away, with
							// the copy flag set to false before print() is called.
							ReceiptTextBuilder builder = new ReceiptTextBuilder(this.sales, this.app);
							builder.setCopy(false);
							builder.print();
						}
					} else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							// Lookup used by most Bluetooth branches: the first bonded device
							// whose name equals the configured printer name, ignoring case. If no
							// printer address is configured, the name alone is enough; otherwise
							// the address must also match. With two bonded printers of the same
							// name at addresses A and B and B configured, A is skipped and B is
							// chosen. A device with a null name never matches.
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// When no bonded device matches, this branch ends without printing and
							// without a message; the sale is already saved.
							if (selectedDevice != null) {
								// Call print
								new BluetoothPrintTask2(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// Same lookup as above; the matched device, activity, sale and app go
							// to PrintTask2, which runs asynchronously after this method moves on.
							if (selectedDevice != null) {
								// Call print
								new PrintTask2(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// The found device is passed to SmallReceiptPrintTask; with no match
							// there is no print and no message.
							if (selectedDevice != null) {
								// Call print
								new SmallReceiptPrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// For this model the lookup only decides whether printing starts;
							// ReceiptPrintTask2 is built from the sale and app alone and is not
							// given the matched device.
							if (selectedDevice != null) {
								// Call print
								new ReceiptPrintTask2(this.sales, this.app).execute();
							}
						}
					} else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// As in the branch above, the matched device only gates printing;
							// BluetoothPrinterTask gets the app, activity and sale but no device.
							if (selectedDevice != null) {
								// Call print
								new BluetoothPrinterTask(this.app, getActivity(), this.sales).execute();
							}
						}
					} else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// The matched device goes to PrintTask3; apart from the task class,
							// this branch is identical to the other lookup branches.
							if (selectedDevice != null) {
								// Call print
								new PrintTask3(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// SimplePrintTask receives the matched device. Any exception here is
							// caught by the surrounding print try.
							if (selectedDevice != null) {
								// Call print
								new SimplePrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// The matched device goes to ReceiptPrintTask4.
							if (selectedDevice != null) {
								// Call print
								new ReceiptPrintTask4(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// The device found by the name-then-address match goes to
							// LogoReceiptPrintTask.
							if (selectedDevice != null) {
								new LogoReceiptPrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// Same lookup; WideReceiptPrintTask gets the device.
							if (selectedDevice != null) {
								new WideReceiptPrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
                    } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            // Check selected bluetooth printer name
                            BluetoothDevice selectedDevice = null;
                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                        // Match with printer name only
                                        selectedDevice = device;
                                        break;
                                    } else {
                                        // Match with printer name and bluetooth address
                                        if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            selectedDevice = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Same lookup; ReceiptTextPrintTask gets the device.
                            if (selectedDevice != null) {
                                new ReceiptTextPrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
                            }
                        }
					} else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
						// No bonded-device search here: BluetoothConnector.connect decides, and
						// printing starts only when it returns true. An exception is shown to the
						// user as its message, and String.valueOf turns a null message into the
						// text "null" rather than failing.
						try {
							if (BluetoothConnector.connect( getActivity(), app )) {
								new ImageReceiptPrintTask(getActivity(), this.sales, this.app).execute();
							}
						} catch (Exception e) {
							MessageUtils.showMessage( String.valueOf(e.getMessage()), getActivity() );
						}
					} else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// As with the other two-argument task, the matched device only gates
							// the start; ReceiptPrintTask3 takes only the sale and app.
							if (selectedDevice != null) {
								// Call print
								new ReceiptPrintTask3(this.sales, this.app).execute();
							}
						}
                    } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// Same lookup; ReceiptPrintTaskAlt gets the device.
							if (selectedDevice != null) {
									new ReceiptPrintTaskAlt(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
                    } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            // Check selected bluetooth printer name
                            BluetoothDevice selectedDevice = null;
                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                        // Match with printer name only
                                        selectedDevice = device;
                                        break;
                                    } else {
                                        // Match with printer name and bluetooth address
                                        if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            selectedDevice = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Same lookup; PrintTask gets the device.
                            if (selectedDevice != null) {
                                new PrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
                            }
                        }
                    } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            // Check selected bluetooth printer name
                            BluetoothDevice selectedDevice = null;
                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                        // Match with printer name only
                                        selectedDevice = device;
                                        break;
                                    } else {
                                        // Match with printer name and bluetooth address
                                        if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            selectedDevice = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Same lookup; ReceiptPrintTask gets the device.
                            if (selectedDevice != null) {
                                new ReceiptPrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
                            }
                        }
                    } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
						// Same connector-gated path as the earlier connector branch, using the
						// image receipt task.
						try {
							if (BluetoothConnector.connect( getActivity(), app )) {
								new ImageReceiptPrintTask(getActivity(), this.sales, this.app).execute();
							}
						} catch (Exception e) {
							MessageUtils.showMessage( String.valueOf(e.getMessage()), getActivity() );
						}
                    } else if ("Sunmi V2".equals(app.getPrinterModel())) {
						// Connector-gated like the two branches above, but it prints with
						// TextReceiptPrintTask instead of the image task.
						try {
							if (BluetoothConnector.connect( getActivity(), app )) {
								new TextReceiptPrintTask(getActivity(), this.sales, this.app).execute();
							}
						} catch (Exception e) {
							MessageUtils.showMessage( String.valueOf(e.getMessage()), getActivity() );
						}										
                    } else  if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            // Check selected bluetooth printer name
                            BluetoothDevice selectedDevice = null;
                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                        // Match with printer name only
                                        selectedDevice = device;
                                        break;
                                    } else {
                                        // Match with printer name and bluetooth address
                                        if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            selectedDevice = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Same lookup; BluetoothPrintTask gets the device.
                            if (selectedDevice != null) {
                                new BluetoothPrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
                            }
                        }
					} else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
	                        // Check selected bluetooth printer name
                            BluetoothDevice selectedDevice = null;
                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                        // Match with printer name only
                                        selectedDevice = device;
                                        break;
                                    } else {
                                        // Match with printer name and bluetooth address
                                        if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            selectedDevice = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Same lookup; SalesReceiptPrintTask gets the device.
                            if (selectedDevice != null) {
                                new SalesReceiptPrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
                            }
                        }
					} else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
	                        // Check selected bluetooth printer name
                            BluetoothDevice selectedDevice = null;
                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                        // Match with printer name only
                                        selectedDevice = device;
                                        break;
                                    } else {
                                        // Match with printer name and bluetooth address
                                        if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            selectedDevice = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Same lookup; SalesReceiptPrintTaskAlt gets the device.
                            if (selectedDevice != null) {
                                new SalesReceiptPrintTaskAlt(selectedDevice, getActivity(), this.sales, this.app).execute();
                            }
                        }
					} else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
	                        // Check selected bluetooth printer name
                            BluetoothDevice selectedDevice = null;
                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                        // Match with printer name only
                                        selectedDevice = device;
                                        break;
                                    } else {
                                        // Match with printer name and bluetooth address
                                        if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            selectedDevice = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Same lookup; BluetoothReceiptTask gets the device. A later branch
                            // uses the same task class for another model.
                            if (selectedDevice != null) {
                                new BluetoothReceiptTask(selectedDevice, getActivity(), this.sales, this.app).execute();
                            }
                        }										
					} else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
	                        // Check selected bluetooth printer name
                            BluetoothDevice selectedDevice = null;
                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                        // Match with printer name only
                                        selectedDevice = device;
                                        break;
                                    } else {
                                        // Match with printer name and bluetooth address
                                        if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            selectedDevice = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Same lookup; BluetoothEposReceiptTask gets the device.
                            if (selectedDevice != null) {
                                new BluetoothEposReceiptTask(selectedDevice, getActivity(), this.sales, this.app).execute();
                            }
                        }												
                    } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// Same lookup; ReceiptImagePrintTask gets the device.
							if (selectedDevice != null) {
								// Call print
								new ReceiptImagePrintTask(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// This model shares BluetoothReceiptTask with an earlier branch, so
							// the two print the same way.
							if (selectedDevice != null) {
								// Call print
								new BluetoothReceiptTask(selectedDevice, getActivity(), this.sales, this.app).execute();
							}
						}
					} else if ("Panda PRJ-80AT-BT v2".equals(app.getPrinterModel())) {
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							// Check selected bluetooth printer name
							BluetoothDevice selectedDevice = null;
							for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
								if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
										// Match with printer name only
										selectedDevice = device;
										break;
									} else {
										// Match with printer name and bluetooth address
										if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
											selectedDevice = device;
											break;
										}
									}
								}
							}
							// The device match only gates the start. Printing goes through a
							// service started by Intent with no extras, so the sale is passed
							// through the application's current sale, as in the network branch.
							if (selectedDevice != null) {
								// here we call panda print service, so we put the sales in app class to be read later by service
								app.setCurrentSales(this.sales);
								Intent i = new Intent(getActivity(), PandaPrinterService.class);
								getActivity().startService(i);
							}
						}
					} else {
						// Reached after saving for any model string not matched above. NONE and
						// the refused network case never get here, because they returned before
						// the save.
						MessageUtils.showMessage( getString(R.string.msgNoPrinterAutoPrint), this.getActivity() );
					}
				}
				
				} catch (Exception ex) {
					Log.e(this.getClass().getName(), "Failed printing sales data: " + ex.getMessage());
				}
				// new model, create fresh new sales data
				Sales newSales = new Sales();
				app.setSelectedSales(newSales);
				
				Intent i = new Intent(this.getActivity(), SalesActivity.class);
				// With CLEAR_TOP, an existing SalesActivity in the task is brought forward and the
				// activities above it, this one included, are finished, so back does not return to
				// the payment screen.
				i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity(i);

				// The "make_a_sales" flag makes the first-sale analytics event fire once per
				// install: the first successful save logs it and sets the flag, and later saves
				// skip it.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
				SharedPreferences.Editor editor = pref.edit();
				boolean makeFirstSales = pref.getBoolean( "make_a_sales", false );
				if( !makeFirstSales ) {
					analytics.logEvent( "create_a_sales_the_first_time", null );
					editor.putBoolean( "make_a_sales", true );
					editor.apply();
				}
			} catch (Exception ex) {
				// Reached when the insert throws, or a later step such as opening SalesActivity.
				// The exception itself is only logged.
				Toast.makeText(this.getActivity(), "Failed saving sales data", Toast.LENGTH_SHORT).show();
				Log.e(this.getClass().getName(), "Failed saving sales data: " + ex.getMessage());
			}
		}

		/**
		 * Recomputes this sale's month figures and writes them as two ReportSummary records keyed
		 * "AMOUNT" and "TRX_SALES". Each record is updated only when its value changed, inserted
		 * when missing, and left alone otherwise. Values come from fresh DAO queries, not
		 * increments, so calling it twice for the same month writes the same numbers.
		 */
		private void updateReportSummaries() {
			FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			double rate = 1;
			
			// find conversion rate
			if (!app.getCurrency().equalsIgnoreCase("IDR")) {
				String rateStr = remoteConfig.getString("currency_exchange_rate");

				Gson gson = app.getGson();
				Type typeRate = new TypeToken<List<CurrencyExchangeRate>>(){}.getType();

                List<CurrencyExchangeRate> currencyRates = new ArrayList<>();

                try {
                    // A parse failure is logged, and the empty list set just before it stays in
                    // place, so the loop below finds nothing and the rate remains 1.
                    currencyRates = gson.fromJson(rateStr, typeRate);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PayCashAct", "error parse currency rate: ", e);
                }

				// an empty remote config value parses to null
				if (currencyRates != null) {
					for (CurrencyExchangeRate currencyRate : currencyRates) {
						// Currency codes are compared ignoring case, and the first matching entry
						// wins even if later entries repeat the code.
						if (currencyRate.getCurrency().equalsIgnoreCase(app.getCurrency())) {
							rate = currencyRate.getValue();
							break;
						}
					}
				}
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(sales.getDocDate());
			// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; a March date gives mon 3.
			// The lookups below take the two values in different orders: getSalesSummary(mon, year) but
			// findReportSummary(key, year, mon).
			int mon = calendar.get(Calendar.MONTH) + 1;
			// Month and year come from the sale's document date, not the current date, so a
			// back-dated sale updates the month it is dated in.
			int year = calendar.get(Calendar.YEAR);

			double amount = 0;
			int trx = 0;

			// A null summary skips the amount step entirely, so an existing "AMOUNT" record for
			// that month keeps its old value and synced flag.
			ReportSalesSummary summary = database.reportSummaryDao.getSalesSummary(mon, year);

			// Extract amount
			if (summary != null) {
				// toBigInteger drops the fraction toward zero. An amount of 10.5 at rate 15000
				// gives 157500, and 1234.99 at rate 1 gives 1234.
				amount = summary.getAmount();

				// Convert the total amount payment to IDR
				BigInteger wholeAmount = BigDecimal.valueOf(amount * rate).toBigInteger();

				// Check to report summary table
				ReportSummary repoSum = database.reportSummaryDao.findReportSummary("AMOUNT", year, mon);
				// Comparison is done on whole numbers. An unchanged value leaves the record and
				// its synced flag untouched; a changed value is written and the flag is set to
				// false.
				if(repoSum != null && repoSum.getValueReportNumber() != wholeAmount.longValue()) {
					// update the records
					repoSum.setValueReportNumber(wholeAmount.longValue());
					repoSum.setSynced(false);

					database.reportSummaryDao.updateReportSummary(repoSum);
				} else if(repoSum == null) {
					// Add to data
					ReportSummary newData = new ReportSummary();
					// A new record gets its key, value, month and year; its synced flag is not set
					// here, so it keeps whatever default ReportSummary gives it.
					newData.setKeyReport("AMOUNT");
					newData.setValueReportNumber(wholeAmount.longValue());
					newData.setMon(mon);
					newData.setYear(year);

					database.reportSummaryDao.insertReportSummary(newData);
				}
			}

			// extract number of trx
            trx = database.reportSummaryDao.countSalesTransactions(mon, year);

			// Check to report summary table
            if (trx > 0) {
				// With a count of zero nothing is read or written, so a month with no counted
				// transactions gets no "TRX_SALES" record. The key, year, month lookup order
				// matches the amount step.
				ReportSummary repoSum = database.reportSummaryDao.findReportSummary("TRX_SALES", year, mon);
				if(repoSum != null && repoSum.getValueReportNumber() != trx) {
					// update the records
					repoSum.setValueReportNumber(trx);
					repoSum.setSynced(false);

					database.reportSummaryDao.updateReportSummary(repoSum);
				} else if(repoSum == null) {
					// Add to data
					ReportSummary newData = new ReportSummary();
					newData.setKeyReport("TRX_SALES");
					newData.setValueReportNumber(trx);
					newData.setMon(mon);
					newData.setYear(year);

					database.reportSummaryDao.insertReportSummary(newData);
				}
            }

		}

		/**
		 * Called by the keypad handler through KeyboardKeyHandler.Callback; it only hides the
		 * keypad when it is showing, and does nothing otherwise.
		 */
		@Override
		public void onClear() {
			if (isKeyboardVisible()) {
				hideKeyboard();
			}
		}

		/**
		 * Hides and disables the keypad, then drops the field's focus. Clearing focus fires the
		 * focus listener, which calls this method once more; the second call repeats harmless
		 * steps, and the field no longer has focus, so no further callback follows.
		 */
		public void hideKeyboard() {
			keyboardView.setVisibility(View.GONE);
			keyboardView.setEnabled(false);
			amountPaidInput.clearFocus();
		}

		/**
		 * Safe before the view exists: with keyboardView null it returns false, so the activity's
		 * back press then closes the screen.
		 */
		public boolean isKeyboardVisible() {
			return keyboardView != null && keyboardView.getVisibility() == View.VISIBLE;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		/**
		 * The Activity overload of onAttach is used to match the framework Fragment. The cast
		 * throws ClassCastException if the host does not implement ProgressListener;
		 * PayCashActivity does.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			activityCallback = (ProgressListener) activity;
		}

		/**
		 * Builds and wires the whole screen. When no selected sale exists it returns the bare
		 * layout with no views bound and no listeners, so the save button and keypad do nothing on
		 * that screen.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.pay_cash_fragment, container, false);
			setHasOptionsMenu(true);

			app = (iReapApplication) getActivity().getApplication();
			// The database comes from AppDatabase.getInstance, and its salesDao and
			// reportSummaryDao are used by savePayment and updateReportSummaries.
			database = AppDatabase.getInstance(getActivity());
			sales = app.getSelectedSales();

			if (sales == null) {
				Log.e(this.getClass().getName(), "found null sales object");
				return rootView;
			}

			analytics = FirebaseAnalytics.getInstance( getActivity() );

			// The input format copies the app's amount pattern and rounding mode but turns
			// grouping off, so the editable text carries no group separators. Where the app shows
			// 1,234,567 the field shows 1234567, which is the form parseMoney reads on save.
			DecimalFormat df = new DecimalFormat(app.getAmountFormat().toPattern());
			df.setGroupingUsed(false);
			df.setRoundingMode(app.getAmountFormat().getRoundingMode());

			dateText = (TextView) rootView.findViewById(R.id.sales_doc_date);
			docNumText = (TextView) rootView.findViewById(R.id.sales_doc_number);
			currencyText = (TextView) rootView.findViewById(R.id.sales_doc_curr);
			totalText = (TextView) rootView.findViewById(R.id.sales_doc_total);
			autoPrintCheckBox = (CheckBox) rootView.findViewById(R.id.check_auto_print);
			clearButton = (Button) rootView.findViewById(R.id.clearCashButton);

			// The saved state is applied before the listener is attached, so restoring a checked
			// box does not rerun the permission and printer checks.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity() );
			boolean autoPrint = sp.getBoolean("autoPrint", false);
			if (autoPrint) {
				autoPrintCheckBox.setChecked(true);
			} else {
				autoPrintCheckBox.setChecked(false);
			}
			// Runs on each toggle. When the box is checked it may warn, request permissions or
			// verify the printer, and it saves the new state to "autoPrint" only if no check
			// returns early. An early return leaves the box showing its new state while the
			// preference keeps the old one. Unchecking skips every check and saves false.
			autoPrintCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					// This warning only informs: it is shown for a model with this prefix on a
					// device that is not ARM, and the toggle still goes on.
					if( isChecked && app.getPrinterModel().startsWith("TM") && !AppUtils.isArmDevice() ) {
						Toast.makeText(getActivity(), R.string.autoPrintEpsonFailMsg, Toast.LENGTH_LONG).show();
					}

					if (isChecked) {
						// Bluetooth-connect permission is checked before storage permission, so at
						// most one request is started per toggle, and neither path saves the
						// preference.
						if( !hasBluetoothConnectPermission() ) {
							activityCallback.onError();
							return;
						}

						if( !hasStoragePermission() ) {
							activityCallback.onFinish();
							return;
						}
					}

					// Only the listed Bluetooth model strings go through the adapter and
					// paired-device checks below; any other model, including network models, goes
					// straight to saving the preference.
					if (isChecked && ("SPRT T9 Bluetooth" .equals(app.getPrinterModel()) ||
							"EPSON P20 Bluetooth" .equals(app.getPrinterModel()) ||
							"BlueBamboo P25 Bluetooth" .equals(app.getPrinterModel()) ||
							"BellaV SZZCS Bluetooth" .equals(app.getPrinterModel()) ||
							"BellaV EP-58A Bluetooth" .equals(app.getPrinterModel()) ||
							"BellaV EP-80AI Bluetooth" .equals(app.getPrinterModel()) ||
							"Bixolon SPP-R200II Bluetooth" .equals(app.getPrinterModel()) ||
							"Star mPOP Bluetooth" .equals(app.getPrinterModel()) ||
							"Enibit JZ-SPT12BT Bluetooth" .equals(app.getPrinterModel()) ||
							"Enibit P 58-B Bluetooth" .equals(app.getPrinterModel()) ||
							"BellaV ZCS103 Bluetooth" .equals(app.getPrinterModel()) ||
							"BellaV ZCS05 Bluetooth" .equals(app.getPrinterModel()) ||
							"BellaV ZCS05_v2 Bluetooth" .equals(app.getPrinterModel()) ||
							"Gowel MP-228N Bluetooth" .equals(app.getPrinterModel()) ||
							"SmartPOS Z91" .equals(app.getPrinterModel()) ||
							"Bixolon SPP-R310 Bluetooth" .equals(app.getPrinterModel()) ||
                            "Gowel 745 Bluetooth" .equals(app.getPrinterModel()) ||
                            "Panda PRJ 58B Bluetooth" .equals(app.getPrinterModel()) ||
                            "Panda PRJ 58D Bluetooth" .equals(app.getPrinterModel()) ||
                            "Sunmi V1 / V1s" .equals(app.getPrinterModel()) ||
                            "Sunmi V2" .equals(app.getPrinterModel()) ||
                            "Panda PRJ-R80B Bluetooth" .equals(app.getPrinterModel()) ||
							"BellaV Z58 Bluetooth" .equals(app.getPrinterModel()) ||
							"BellaV Z80 Bluetooth" .equals(app.getPrinterModel()) ||
							"Other 58 mm Bluetooth" .equals(app.getPrinterModel()) ||
							"Other 80 mm Bluetooth" .equals(app.getPrinterModel()) ||
							"Panda PRJ-80AT-BT" .equals(app.getPrinterModel()) ||
							"Panda PRJ-80AT-BT v2" .equals(app.getPrinterModel()) ||
							"VSC MP-58X Bluetooth" .equals(app.getPrinterModel()) ) ) {

						// Without an adapter the toggle ends here and the preference is not
						// written.
						if (bluetoothAdapter == null) {
							// Device doesn't support Bluetooth
							Toast.makeText(getActivity(), R.string.BLUETOOTHNOTSUPPORTED, Toast.LENGTH_SHORT).show();
							return;
						}

						// With Bluetooth off the system prompt is shown and the device checks are
						// skipped; the code then falls through and saves the preference as
						// checked.
						if (!bluetoothAdapter.isEnabled()) {
							// Request to user to turn on bluetooth
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
						} else {
							// For this model the listener warns on non-ARM devices and then
							// requires a bonded printer found by name and address; when none
							// matches, it returns before saving the preference.
							if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
								if (!AppUtils.isArmDevice()) {
									Toast.makeText(getActivity(), R.string.autoPrintEpsonFailMsg, Toast.LENGTH_LONG).show();
								}

								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// Check BlueBamboo P25 printer
							if ("BlueBamboo P25 Bluetooth" .equals(app.getPrinterModel())) {
								// This model connects at once through the shared printer manager
								// when a name is configured and no connection exists. Matching is
								// by name only, the first hit wins, and neither a failed connect
								// nor an unpaired printer stops the preference from being saved.
								if (app.getPrinterBTName().isEmpty() == false) {
									BlueBambooPrinterManager manager = BlueBambooPrinterManager.getInstance();
									if (!manager.isConnected()) {
										// Find paired device
										Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
										String devAddress = "";
										for (BluetoothDevice device : pairedDevices) {
											if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
												devAddress = device.getAddress();
												break;
											}
										}

										// If found the address
										if (devAddress.isEmpty() == false) {
											// Connect to the device
											if (!manager.connect(devAddress)) {
												Toast.makeText(getActivity(), R.string.bluetoothPrinterConnectFailed, Toast.LENGTH_SHORT).show();
											}
										} else {
											// Device not paired
											String info = getResources().getString(R.string.bluetoothPrinterNotFound)
													+ ": " + app.getPrinterBTName();
											Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
										}
									}
								}
							}

							// Check BellaV SZZCS printer
							if ("BellaV SZZCS Bluetooth" .equals(app.getPrinterModel())) {
								// From here on each listed model repeats the name-then-address
								// lookup used in savePayment. When no bonded device matches, a
								// not-found toast is shown and the method returns, so the
								// preference is not saved and the next save with auto print on
								// will skip printing for that model.
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// check EP-58A Bluetooth
							if ("BellaV EP-58A Bluetooth" .equals(app.getPrinterModel())) {
								// Same lookup and not-found return as the block above, for this
								// model.
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// check EP-80AI Bluetooth
							if ("BellaV EP-80AI Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// check SPP-R200II Bluetooth
							if ("Bixolon SPP-R200II Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// check mPOP Bluetooth
							if ("Star mPOP Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// check JZ-SPT12BT Bluetooth
							if ("Enibit JZ-SPT12BT Bluetooth" .equals(app.getPrinterModel())) {
								// Same lookup; a miss shows the not-found toast and keeps the old
								// preference.
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// check P 58-B Bluetooth
							if ("Enibit P 58-B Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// check ZCS103 Bluetooth
							if ("BellaV ZCS103 Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// ZCS05 Bluetooth
							if ("BellaV ZCS05 Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}		

							// ZCS05_v2 Bluetooth
							if ("BellaV ZCS05_v2 Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}
							
							// Gowel MP-228N Bluetooth
							if ("Gowel MP-228N Bluetooth" .equals(app.getPrinterModel())) {
								// Same lookup; a miss shows the not-found toast and keeps the old
								// preference.
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// SPP-R310 Bluetooth
							if ("Bixolon SPP-R310 Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// SPP-R310 Bluetooth
							if ("Bixolon SPP-R310 Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

                            // 745 Bluetooth
                            if ("Gowel 745 Bluetooth" .equals(app.getPrinterModel())) {
                                // Inside this branch the adapter is already known to exist and be
                                // on, so the inner test always passes, and the lookup runs as in
                                // the other blocks.
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    BluetoothDevice selectedDevice = null;
                                    for (BluetoothDevice device : pairedDevices) {
                                        if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                            if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                                // Match with printer name only
                                                selectedDevice = device;
                                                break;
                                            } else {
                                                // Match with printer name and bluetooth address
                                                if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    selectedDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (selectedDevice == null) {
                                        Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            }

                            // PRJ 58B Bluetooth
                            if ("Panda PRJ 58B Bluetooth" .equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    BluetoothDevice selectedDevice = null;
                                    for (BluetoothDevice device : pairedDevices) {
                                        if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                            if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                                // Match with printer name only
                                                selectedDevice = device;
                                                break;
                                            } else {
                                                // Match with printer name and bluetooth address
                                                if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    selectedDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (selectedDevice == null) {
                                        Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            }

                            // PRJ 58D Bluetooth
                            if ("Panda PRJ 58D Bluetooth" .equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    BluetoothDevice selectedDevice = null;
                                    for (BluetoothDevice device : pairedDevices) {
                                        if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                            if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                                // Match with printer name only
                                                selectedDevice = device;
                                                break;
                                            } else {
                                                // Match with printer name and bluetooth address
                                                if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    selectedDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (selectedDevice == null) {
                                        Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            }

                            // Sunmi V1 / V1s
                            if ("Sunmi V1 / V1s" .equals(app.getPrinterModel())) {
                                // These connector-based models print through BluetoothConnector in
                                // savePayment, but here they still need a bonded device matching
                                // the configured name and address before the preference is saved.
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    BluetoothDevice selectedDevice = null;
                                    for (BluetoothDevice device : pairedDevices) {
                                        if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                            if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                                // Match with printer name only
                                                selectedDevice = device;
                                                break;
                                            } else {
                                                // Match with printer name and bluetooth address
                                                if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    selectedDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (selectedDevice == null) {
                                        Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            }

                            // Sunmi V2
                            if ("Sunmi V2" .equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    BluetoothDevice selectedDevice = null;
                                    for (BluetoothDevice device : pairedDevices) {
                                        if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                            if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                                // Match with printer name only
                                                selectedDevice = device;
                                                break;
                                            } else {
                                                // Match with printer name and bluetooth address
                                                if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    selectedDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (selectedDevice == null) {
                                        Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
                                        return;
                                    }
									
                                }
                            }

                            // R80B Bluetooth
                            if ("Panda PRJ-R80B Bluetooth" .equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    BluetoothDevice selectedDevice = null;
                                    for (BluetoothDevice device : pairedDevices) {
                                        if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                            if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
                                                // Match with printer name only
                                                selectedDevice = device;
                                                break;
                                            } else {
                                                // Match with printer name and bluetooth address
                                                if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    selectedDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (selectedDevice == null) {
                                        Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            }
							
							// Z58 Bluetooth
							if ("BellaV Z58 Bluetooth" .equals(app.getPrinterModel())) {
								// Same lookup without the inner adapter test; a miss shows the
								// not-found toast and returns.
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}		

							// Z80 Bluetooth
							if ("BellaV Z80 Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}		

							// Other 58 mm Bluetooth
							if ("Other 58 mm Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}		

							// Other 80 mm Bluetooth
							if ("Other 80 mm Bluetooth" .equals(app.getPrinterModel())) {
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}		

							// Panda PRJ-80AT-BT
							if ("Panda PRJ-80AT-BT" .equals(app.getPrinterModel())) {
								if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
									Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
									BluetoothDevice selectedDevice = null;
									for (BluetoothDevice device : pairedDevices) {
										if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
											if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
												// Match with printer name only
												selectedDevice = device;
												break;
											} else {
												// Match with printer name and bluetooth address
												if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
													selectedDevice = device;
													break;
												}
											}
										}
									}

									if (selectedDevice == null) {
										Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
										return;
									}
								}
							}
							
							// VSC MP-58X Bluetooth
							if ("VSC MP-58X Bluetooth" .equals(app.getPrinterModel())) {
								// Same lookup; a miss shows the not-found toast and returns.
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								BluetoothDevice selectedDevice = null;
								for (BluetoothDevice device : pairedDevices) {
									if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
										if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
											// Match with printer name only
											selectedDevice = device;
											break;
										} else {
											// Match with printer name and bluetooth address
											if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
												selectedDevice = device;
												break;
											}
										}
									}
								}

								if (selectedDevice == null) {
									Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
									return;
								}
							}

                            // PRJ-80AT-BT v2
                            if ("Panda PRJ-80AT-BT v2" .equals(app.getPrinterModel())) {
                                // Same lookup; a miss keeps the preference from being saved, even
                                // though this model prints through a service in savePayment.
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
									Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
									BluetoothDevice selectedDevice = null;
									for (BluetoothDevice device : pairedDevices) {
										if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
											if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()) {
												// Match with printer name only
												selectedDevice = device;
												break;
											} else {
												// Match with printer name and bluetooth address
												if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
													selectedDevice = device;
													break;
												}
											}
										}
									}

									if (selectedDevice == null) {
										Toast.makeText(getActivity(), R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
										return;
									}
								}
                            }
						}
					}

					// Reached only when no check above returned: the new checked state is stored
					// under "autoPrint", the key onCreateView reads to restore the box.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
					SharedPreferences.Editor edit = pref.edit();
					edit.putBoolean( "autoPrint", isChecked );
					edit.apply();
					edit.commit();
				}
			} );

			// Header values use the app's own date and amount formats, so the total shows with
			// grouping while the input below shows none.
			dateText.setText(app.getDateFormat().format(sales.getDocDate()));
			docNumText.setText(sales.getDocNum());
			currencyText.setText(app.getCurrency());
			totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));

			amountPaidInput = (EditText) rootView.findViewById(R.id.amountPaidInput);
			changeInput = (EditText) rootView.findViewById(R.id.changeInput);

			// default
			double total = sales.getTotalAmount();
			// The paid amount starts out equal to the total, so saving without editing pays
			// exactly the total with zero change.
			amountPaidInput.setText(df.format(total));

			// The cursor is placed at the end so keypad input appends to the prefilled amount.
			amountPaidInput.setSelection(amountPaidInput.getText().length());
			double currPaid = 0;
			// The change starts at 0 in the app's format. The watcher is attached only after the
			// paid text is set, so it does not run for the initial value.
			changeInput.setText(app.getAmountFormat().format(currPaid));

			amountPaidInput.addTextChangedListener(new TextWatcher() {
				// The last parsed amount is kept between edits; when parsing fails the method
				// returns early and both the field and the change text keep their last values.
				double parsedAmount = 0;
				double diff = 0;

				// Recomputes the change on every edit. Empty text counts as 0, so clearing shows
				// the negative total. With a total of 25000, typing 30000 shows 5000. The text is
				// read the same way as on save; text that cannot be read is only logged, and the
				// change keeps its last value.
				public void afterTextChanged(Editable s) {
					if (!s.toString().isEmpty()) {
						try {
							parsedAmount = app.parseMoney( AppUtils.localizeDecimal( s.toString() ) );
						} catch( Exception e ) {
							Log.e( this.getClass().getName(), "error converting number, string " + s );
							return;
						}
					} else {
						parsedAmount = 0;
					}

					// The change is a plain double difference, shown with the field's format; it
					// is negative while the amount is below the total.
					diff = parsedAmount - sales.getTotalAmount();

					changeInput.setText(df.format(diff));
				}

				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
				}
			});

			// The save button and the toolbar add item both lead to savePayment, so they run the
			// same checks and save.
			Button saveButton = (Button) rootView.findViewById(R.id.saveCashButton);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					savePayment();
				}
			});

			clearButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Clearing the text fires the watcher, which treats the empty text as 0 and
					// shows the negative total as change.
					amountPaidInput.getText().clear();
				}
			} );

			keyboardView = rootView.findViewById( R.id.keyboardview );
			// The keypad layout depends on the same paymentMode resource the activity checks on
			// back: "Multi" loads the no_rp layout, and every other value loads the standard one.
			if ("Multi".equals(getString(R.string.paymentMode))) {
				keyboard = new MyKeyboard(getActivity(), R.xml.demo_number_keyboard_no_rp);
			} else {
				keyboard = new MyKeyboard(getActivity(), R.xml.demo_number_keyboard);
			}

			keyboardView.setKeyboard( keyboard );
			keyboardView.setPreviewEnabled( false );
			keyboardView.setEnabled( true );
			// The handler gets this fragment as its Callback, which is how onClear can reach the
			// keypad.
			keyboardView.setOnKeyboardActionListener(new KeyboardKeyHandler( getActivity(), this ));

			// In "Multi" mode the keypad opens at once, and the cursor is moved to the end of the
			// prefilled amount.
			if ("Multi".equals(getString(R.string.paymentMode))) {
				// by default we put focus on payment input for multi-payment mode
				showKeyboard( rootView );
				int pos = amountPaidInput.getText().length();
				amountPaidInput.setSelection( pos );
			}

			// Focus controls the keypad: gaining focus shows it and losing focus hides it, so
			// anything that moves focus away also closes it.
			amountPaidInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override 
				public void onFocusChange(View v, boolean hasFocus) {
					if( hasFocus ) {
						showKeyboard( v );
					} else {
						hideKeyboard();
					}
				}
			});

			// A tap on a field that already has focus produces no focus change, so this click
			// handler is what reopens the keypad after back has hidden it.
			amountPaidInput.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					showKeyboard( v );
				}
			} );

			// During the touch the input type is set to TYPE_NULL, so the field handles the touch,
			// moving the cursor and taking focus, without raising the system keyboard; then the
			// original type is restored. The touch is processed by the field's own onTouchEvent,
			// so the click listener above still runs.
			amountPaidInput.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					EditText edtView = (EditText) v;
					int inType = edtView.getInputType();
					edtView.setInputType( InputType.TYPE_NULL ); // hide keyboard
					edtView.onTouchEvent( event );
					edtView.setInputType( inType ); // restore input type
					return true; // consume touch event
				}
			} );

			// Turning off long-click prevents the text selection and paste actions a long press
			// would open on the field.
			amountPaidInput.setLongClickable(false);

			// hide keyboard at start
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			return rootView;
		}

		@Override
		public void onDetach() {
			super.onDetach();
			// The host reference is dropped when the fragment detaches, so the fragment holds no
			// reference to a finished activity.
			activityCallback = null;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// The add item saves the payment; the result of super is still returned, so the item
			// is not reported as consumed here.
			if (id == R.id.action_add) {
				savePayment();
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Acts only when the keypad is hidden: it shows and enables it, and uses the given view's
		 * window token to hide the system keyboard. A null view skips the system keyboard step.
		 */
		public void showKeyboard( View view ) {
			if( !isKeyboardVisible() ) {
				keyboardView.setVisibility( View.VISIBLE );
				keyboardView.setEnabled( true );
				if( view != null ) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
				}
			}
		}
	}
}
