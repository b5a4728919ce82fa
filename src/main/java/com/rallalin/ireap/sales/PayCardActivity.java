/*
 * Takes a card payment for the sale that the application holds as its selected sale. It stores the
 * sale, refreshes the monthly report totals and, if auto-print is on, prints a receipt. The
 * activity only hosts the form and makes runtime permission requests. The fragment asks for them
 * through the host's ProgressListener methods: onError asks for Bluetooth connect permission and
 * onFinish asks for storage permission. On save, the fragment checks the input, attaches a CARD
 * Payment to the sale and writes it to the database. It then updates the AMOUNT and TRX_SALES
 * summaries, picks a print path from the printer model string, clears the selected sale and opens
 * SalesActivity. The auto-print checkbox is stored as the autoPrint preference, and turning it on
 * first checks permissions and that a matching paired printer exists.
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
import bluebamboo.BlueBambooPrinterManager;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Hosts the card payment fragment and handles the permission requests that the fragment triggers
 * through ProgressListener. onError leads to a BLUETOOTH_CONNECT request and onFinish to a
 * READ_EXTERNAL_STORAGE request. Neither request resumes the action that caused it.
 */
public class PayCardActivity extends AppCompatActivity implements ProgressListener {

    /**
     * Assigned in setupToolbar and made the support action bar there; it stays null until onCreate
     * has called setupToolbar.
     */
    private Toolbar toolbar;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult: 1 marks the Bluetooth request and 2 the storage request. Any
     * other code goes to the superclass.
     */
    private static int bluetoothRequestCode = 1;
    private static int storageRequestCode = 2;

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31 (VERSION_CODES.S). Below that
     * this reports true without a check, so no Bluetooth prompt is ever shown on older releases.
     */
    private boolean hasBluetoothPermission() {
        // On API 31 and up, the answer is whether BLUETOOTH_CONNECT has been granted to this
        // activity at the moment of the call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            int bluetoothGranted = ContextCompat.checkSelfPermission(PayCardActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
            return bluetoothGranted == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * From API 33 (TIRAMISU) this returns true without a check. A storage request can therefore
     * only be made on API 32 and below, where the READ_EXTERNAL_STORAGE grant decides.
     */
    private boolean hasStoragePermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else {
            int storageGranted = ContextCompat.checkSelfPermission(PayCardActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            return storageGranted == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Asks for BLUETOOTH_CONNECT under request code 1. Its only caller, onError, guards it with an
     * API 31 check, so the request is made only where the permission exists.
     */
    private void requestBluetoothPermission() {
        ActivityCompat.requestPermissions(PayCardActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, bluetoothRequestCode);
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE under request code 2. It is reached only through onFinish
     * when hasStoragePermission is false, which can only happen below API 33.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(PayCardActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storageRequestCode);
    }

    /**
     * Must run after setContentView, because it looks up the toolbar and frameLayout2 in the
     * inflated layout. Before that, findViewById returns null and the first call on the toolbar
     * would throw.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.pay_card);
        toolbar.setTitle(R.string.pay_by_card);
        setSupportActionBar(toolbar);
        // getSupportActionBar may return null, hence the guard. When present, the up arrow is
        // shown, and its click reaches onOptionsItemSelected, where it falls through to the
        // superclass.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Lets the window draw behind the system bars. The toolbar and frameLayout2 are then given
        // to InsetsPaddingHelper for top and bottom padding, and both bars are made transparent so
        // the layout shows through them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.frameLayout2));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.container for the fragment transaction below, and the
        // toolbar and frameLayout2 for setupToolbar.
        setContentView(R.layout.activity_pay_card);
        setupToolbar();

        // A non-null bundle means the activity is being recreated, and the platform
        // FragmentManager restores the existing CardPaymentFragment itself. Adding another one
        // here would put two payment forms in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new CardPaymentFragment())
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the pay_card menu into the action bar and returns true so the menu is shown.
        // The fragment calls setHasOptionsMenu(true), so its own onOptionsItemSelected also sees
        // item clicks.
        getMenuInflater().inflate(R.menu.pay_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings is consumed with no action taken. Every other item goes to the
        // superclass, which leaves room for the fragment's save handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == bluetoothRequestCode) {
            ContextCompat.checkSelfPermission(PayCardActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
        } else if (requestCode == storageRequestCode) {

        } else {
            // Results for requests made under any other code still get the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onFinish() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
    }

    @Override
    public void onError() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (!hasBluetoothPermission()) {
                requestBluetoothPermission();
            }
        }
    }

    @Override
    public void onProgressStart() {

    }

    /**
     * Payment form. It works on the Sales object it takes from the application when its view is
     * created, attaches a Payment to that object, and passes the same object to the database and
     * to the print code. The host activity must implement ProgressListener, because onAttach casts
     * it.
     */
    public static class CardPaymentFragment extends Fragment {

        /**
         * The same instance as the application's selected sale. savePayment attaches the Payment
         * to it and saves it. Afterwards the application holds a new empty Sales, while this field
         * still points at the saved one.
         */
        private Sales sales;
        /**
         * Header views filled once in onCreateView from the sale and app settings; nothing updates
         * them later.
         */
        private TextView dateText;
        private TextView docNumberText;
        private TextView currencyText;
        private TextView totalText;
        /**
         * Card number, cardholder name and paid amount entered by the user. They are read only in
         * savePayment. The amount field starts with the sale total, formatted without grouping.
         */
        private EditText cardNumberEdit;
        private EditText cardNameEdit;
        private EditText amountPaidEdit;

        /**
         * The application supplies the selected sale, date and amount formats, currency, printer
         * settings and parseMoney. The database supplies the salesDao and reportSummaryDao used
         * when saving.
         */
        private iReapApplication app;
        private AppDatabase database;
        /**
         * Set only after a non-null sale is found, so it stays null when onCreateView returns
         * early.
         */
        private FirebaseAnalytics analytics;
        /**
         * The host activity, set in onAttach and cleared in onDetach. The checkbox listener and
         * savePayment call it without a null check to request permissions, so both assume the
         * fragment is attached at that moment.
         */
        private ProgressListener listener;

        /**
         * Its checked state decides whether savePayment prints. It is also how the autoPrint
         * preference is changed from this screen.
         */
        private CheckBox autoPrintCheckBox;
        /**
         * Taken once at construction. BluetoothAdapter.getDefaultAdapter returns null on a device
         * without Bluetooth, which is why the print paths check for null before using it.
         */
        private BluetoothAdapter bluetoothAdapter;

        public CardPaymentFragment() {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // This cast throws ClassCastException if the host does not implement ProgressListener;
            // PayCardActivity does implement it.
            listener = (ProgressListener) activity;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pay_card, container, false);
            // Lets this fragment receive options-menu clicks, which its onOptionsItemSelected
            // turns into a save.
            setHasOptionsMenu(true);

            // The sale, formats and printer settings below come from the application object, so a
            // sale must have been selected there before this screen opens.
            app = (iReapApplication) getActivity().getApplication();
            database = AppDatabase.getInstance(getActivity());

            // retrieve sales selected
            sales = app.getSelectedSales();
            // Without a selected sale, nothing is bound: the inflated view is returned with empty
            // fields, no listeners, and analytics still null. onOptionsItemSelected checks sales
            // for null, so the menu cannot start a save in this state.
            if (sales == null) {
                Log.e(getClass().getName(), "found null sales object");
                return rootView;
            }

            analytics = FirebaseAnalytics.getInstance(getActivity());

            // Copies the app amount pattern and rounding mode but turns grouping off. The
            // prefilled amount then has no thousands separators and can be parsed back in
            // savePayment. With a pattern such as #,##0.00, a total of 1234.5 appears as 1234.50
            // rather than 1,234.50.
            DecimalFormat decimalFormat = new DecimalFormat(app.getAmountFormat().toPattern());
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());

            dateText = rootView.findViewById(R.id.salesPayDateText);
            docNumberText = rootView.findViewById(R.id.salesPayDocNumberText);
            currencyText = rootView.findViewById(R.id.salesPayCurrencyText);
            totalText = rootView.findViewById(R.id.salesPayTotalText);
            cardNumberEdit = rootView.findViewById(R.id.salesPayCardNumberEdit);
            cardNameEdit = rootView.findViewById(R.id.salesPayCardNameEdit);
            amountPaidEdit = rootView.findViewById(R.id.salesPayAmountPaidEdit);
            // The prefill equals the total, so saving without editing pays exactly the total and
            // passes the less-than-total check in savePayment.
            amountPaidEdit.setText(decimalFormat.format(sales.getTotalAmount()));

            autoPrintCheckBox = rootView.findViewById(R.id.salesPayCardAutoPrintCheckBox);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The checkbox mirrors the stored autoPrint preference, which defaults to false. It is
            // set before the listener is attached, so this initial setChecked does not run the
            // pairing checks or rewrite the preference.
            boolean isAutoPrinting = sharedPref.getBoolean("autoPrint", false);

            if (isAutoPrinting) {
                autoPrintCheckBox.setChecked(true);
            } else {
                autoPrintCheckBox.setChecked(false);
            }

            autoPrintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                    // For models whose string starts with TM, the user is reminded to switch the
                    // printer on unless AppUtils.isArmDevice returns true. The reminder does not
                    // stop the change, and it is shown before the permission checks.
                    if (state && app.getPrinterModel().startsWith("TM") && !com.rallalin.ireap.AppUtils.isArmDevice()) {
                        Toast.makeText(getActivity(), R.string.message_turn_on_printer, Toast.LENGTH_LONG).show();
                    }
                    // Turning the option on needs Bluetooth connect permission first and storage
                    // permission second. If either is missing, the host is asked to request it and
                    // the method returns before the preference is written. The stored autoPrint
                    // value keeps its old value while the box shows checked. Turning the option
                    // off skips both checks.
                    if (state) {
                        if (!hasBluetoothConnectPermission()) {
                            listener.onError();
                            return;
                        }

                        if (!hasStoragePermissionGranted()) {
                            listener.onFinish();
                            return;
                        }
                    }
                    // From here, only turning the option on for one of the model strings listed
                    // below gets more checks. Unchecking, or any unlisted model such as a
                    // TM-prefixed one, goes straight to saving the preference.
                    boolean isAutoPrinting = state;

                    if (isAutoPrinting && ("SPRT T9 Bluetooth".equals(app.getPrinterModel()) ||
                            "EPSON P20 Bluetooth".equals(app.getPrinterModel()) ||
                            "BlueBamboo P25 Bluetooth".equals(app.getPrinterModel()) ||
                            "BellaV SZZCS Bluetooth".equals(app.getPrinterModel()) ||
                            "BellaV EP-58A Bluetooth".equals(app.getPrinterModel()) ||
                            "BellaV EP-80AI Bluetooth".equals(app.getPrinterModel()) ||
                            "Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel()) ||
                            "Star mPOP Bluetooth".equals(app.getPrinterModel()) ||
                            "Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel()) ||
                            "Enibit P 58-B Bluetooth".equals(app.getPrinterModel()) ||
                            "BellaV ZCS103 Bluetooth".equals(app.getPrinterModel()) ||
                            "BellaV ZCS05 Bluetooth".equals(app.getPrinterModel()) ||
                            "BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel()) ||
                            "Gowel MP-228N Bluetooth".equals(app.getPrinterModel()) ||
                            "SmartPOS Z91".equals(app.getPrinterModel()) ||
                            "Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel()) ||
                            "Gowel 745 Bluetooth".equals(app.getPrinterModel()) ||
                            "Sunmi V1 / V1s".equals(app.getPrinterModel()) ||
                            "Sunmi V2".equals(app.getPrinterModel()) ||
                            "Panda PRJ 58B Bluetooth".equals(app.getPrinterModel()) ||
                            "Panda PRJ 58D Bluetooth".equals(app.getPrinterModel()) ||
                            "Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel()) ||
                            "BellaV Z58 Bluetooth".equals(app.getPrinterModel()) ||
                            "BellaV Z80 Bluetooth".equals(app.getPrinterModel()) ||
                            "Other 58 mm Bluetooth".equals(app.getPrinterModel()) ||
                            "Other 80 mm Bluetooth".equals(app.getPrinterModel()) ||
                            "Panda PRJ-80AT-BT".equals(app.getPrinterModel()) ||
                            "Panda PRJ-80AT-BT v2".equals(app.getPrinterModel()) ||
                            "VSC MP-58X Bluetooth".equals(app.getPrinterModel())
                    )) {
                        // No adapter means the device has no Bluetooth. The change is refused with
                        // a toast, and the preference is not written.
                        if (bluetoothAdapter == null) {
                            Toast.makeText(getActivity(), R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // With Bluetooth off, the system enable dialog is started and none of the
                        // per-model pairing checks run. The code does not wait for the result and
                        // saves the preference as checked right away.
                        if (!bluetoothAdapter.isEnabled()) {
                            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBT, 1);
                        } else {
                            // The following ifs each check one model for a paired device. A lookup
                            // walks getBondedDevices for a device whose name matches the stored
                            // printer name, ignoring case. When a printer address is stored, the
                            // device address must match too; a null or empty stored address
                            // accepts the first name match. Some listed models have no block here,
                            // so turning auto-print on for them only checks that the adapter
                            // exists and is on.
                            if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                                // This model also shows the switch-on reminder, which is skipped
                                // when isArmDevice is true. The lookup below only checks that a
                                // device is present and does not connect to it.
                                if (!com.rallalin.ireap.AppUtils.isArmDevice()) {
                                    Toast.makeText(getActivity(), R.string.message_turn_on_printer, Toast.LENGTH_LONG).show();
                                }
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDevices) {
                                    // BluetoothDevice.getName can return null. equalsIgnoreCase
                                    // then returns false, so an unnamed bonded device never
                                    // matches.
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }
                                // A missing paired printer ends the change with a toast. The
                                // return skips the preference write, so a later save still behaves
                                // as if auto-print had its previous value.
                                if (bluetoothDevice == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            // Unlike the other models, this one connects at toggle time. If a
                            // printer name is stored and the printer manager singleton is not yet
                            // connected, the first bonded device whose name matches is connected,
                            // without any address check.
                            if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                                // Get printer info
                                String deviceAddress = "";
                                // With no stored printer name, nothing is attempted here, and the
                                // option is still saved as checked.
                                if (!app.getPrinterBTName().isEmpty()) {
                                    BlueBambooPrinterManager manager = BlueBambooPrinterManager.getInstance();
                                    if (!manager.isConnected()) {
                                        Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDevices) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                deviceAddress = device.getAddress();
                                                break;
                                            }
                                        }

                                        // A failed connect or a missing device only shows a toast
                                        // and does not return, so the preference is still written
                                        // as checked. At save time this model's branch does no
                                        // device lookup of its own.
                                        if (!deviceAddress.isEmpty()) {
                                            boolean connected = manager.connect(deviceAddress);
                                            if (!connected) {
                                                Toast.makeText(getActivity(), R.string.bluetooth_unable_to_connect, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_device_not_found) + ": " +
                                                    app.getPrinterBTName(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            // Presence check only. The device found here is not kept, and the save
                            // path repeats the same name and address lookup before it creates this
                            // model's print task.
                            if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDevices) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }
                                // The return keeps the preference unchanged. Pairing a device with
                                // the stored name, or fixing the stored name, lets the next toggle
                                // pass.
                                if (bluetoothDevice == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            // Same name-and-optional-address lookup. Because the loop stops at the
                            // first match, the order of getBondedDevices decides which device wins
                            // when two paired devices share a name and no address is stored.
                            if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDevices) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }
                                if (bluetoothDevice == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            // Same presence check for this model. An address stored in a different
                            // letter case still matches, because the comparison ignores case.
                            if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDevices) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }
                                if (bluetoothDevice == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            // This block matches on the paired name alone and ignores any stored
                            // address. The save-time lookup for this model does compare the
                            // address, so the two checks can choose different devices when names
                            // repeat.
                            if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDeviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        bluetoothDevice = device;
                                        break;
                                    }
                                }
                                // A missing device stops the change here. This if and the else-if
                                // chain after it test one model string, so at most one of their
                                // blocks runs.
                                if (bluetoothDevice == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                                // The adapter checks inside this chain always pass at this point,
                                // because a null adapter and a disabled adapter were both handled
                                // above. Each block comes down to the lookup.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        // No matching paired device: toast, early return, and the
                                        // autoPrint preference stays as it was.
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                                // Name-and-optional-address lookup for this model. Only a device
                                // found in the bonded set counts, so an unpaired but nearby
                                // printer is rejected.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        // The same early return as the other models. The user sees
                                        // bluetooth_device_not_found for the long toast duration.
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                                // Same lookup for this model. Only bonded devices are considered,
                                // so pairing must be done before enabling auto-print.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                                // Same lookup. The loop stops at the first device that satisfies
                                // both the name and the address rule.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        // A failed lookup leaves the stored preference unchanged,
                                        // although the checkbox shows checked until the screen is
                                        // rebuilt from the preference.
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                                // Same lookup for this model. The stored address is compared only
                                // when it is non-null and non-empty.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                                // Same lookup. This model string differs from the previous one
                                // only by its suffix, and the comparison is exact, so each needs
                                // its own block.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                                // Same name-and-optional-address lookup. The found device is not
                                // kept and is looked up again when saving.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                                // Last block of the else-if chain. It uses the same lookup, with
                                // the address compared when one is stored.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Separate if statements again. A model string equals at most one
                            // literal, so at most one of these blocks runs.
                            if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // This model is checked for a paired device here, but at save time it
                            // prints through BluetoothConnector.connect with no paired-device
                            // lookup. This check only confirms that a device with the stored name
                            // is bonded.
                            if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // As with the previous model, pairing is checked here, while printing
                            // at save time goes through BluetoothConnector and
                            // TextReceiptPrintTask.
                            if ("Sunmi V2".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup. At save time this model's matching device is handed to
                            // PrintTask.
                            if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup. At save time the found device is handed to
                            // ReceiptPrintTaskAlt.
                            if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup. At save time the found device is passed to
                            // BluetoothPrintTask.
                            if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup. At save time SalesReceiptPrintTask receives the found
                            // device.
                            if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup. At save time SalesReceiptPrintTaskAlt receives the
                            // found device.
                            if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup for the generic 58 mm entry. Its save-time branch uses
                            // BluetoothReceiptTask.
                            if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup for the generic 80 mm entry. Its save-time branch uses
                            // BluetoothEposReceiptTask.
                            if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup. At save time ReceiptImagePrintTask receives the found
                            // device.
                            if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup. At save time this model shares BluetoothReceiptTask
                            // with the generic 58 mm entry.
                            if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Same lookup. At save time this model prints through a started
                            // service rather than a task, once a matching device is found.
                            if ("Panda PRJ-80AT-BT v2".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        // Get printer info
                                        BluetoothDevice bluetoothDevice = null;
                                        Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice device : bluetoothDeviceList) {
                                            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                                if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                                    bluetoothDevice = device;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Toast.makeText(getActivity(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reached only when no check above returned. Both apply and commit store the
                    // same value: apply writes in the background and commit writes synchronously
                    // on this thread.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("autoPrint", state);
                    editor.apply();
                    editor.commit();

                }

            });

            // Header shows the date in the app date format, the document number, the currency code
            // and the total in the app amount format, with whatever grouping that format uses.
            dateText.setText(app.getDateFormat().format(sales.getDocDate()));
            docNumberText.setText(sales.getDocNum());
            currencyText.setText(app.getCurrency());
            totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));

            // The save button and the fragment's save menu item both call savePayment, so all
            // validation lives there.
            Button saveButton = rootView.findViewById(R.id.salesPaySaveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePayment();
                }
            });

            return rootView;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // After detach, listener is null. The checkbox listener and savePayment call it
            // without checking, so they must not run while the fragment is detached.
            listener = null;
        }

        /**
         * The fragment's copy of the host's Bluetooth check, using getActivity as the context. It
         * returns true below API 31.
         */
        private boolean hasBluetoothConnectPermission() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                int bluetoothGranted = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.BLUETOOTH_CONNECT);
                return bluetoothGranted == PackageManager.PERMISSION_GRANTED;
            } else {
                return true;
            }
        }

        /**
         * Same rule as the host's storage check: true from API 33 on, otherwise the
         * READ_EXTERNAL_STORAGE grant decides.
         */
        private boolean hasStoragePermissionGranted() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                return true;
            } else {
                int storageGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                return storageGranted == PackageManager.PERMISSION_GRANTED;
            }
        }

        /**
         * Validates in a fixed order: card number, amount parse, not less than the total, a
         * printer chosen, a TM address set, Bluetooth permission. Each failure returns before
         * anything is written. It then builds the payment, saves the sale, refreshes the
         * summaries, prints, resets the selected sale and opens SalesActivity.
         */
        private void savePayment() {
            String cardNumber = cardNumberEdit.getText().toString().trim();
            // Because of the trim, a card number made only of spaces counts as empty.
            if (cardNumber.isEmpty()) {
                String text = getResources().getString(R.string.message_sales_card_number_required);
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                return;
            }

            // The text goes through AppUtils.localizeDecimal and then app.parseMoney. Any
            // exception is logged and the save stops with no message to the user.
            double amountPaid = 0;
            try {
                String amountOnly = com.rallalin.ireap.AppUtils.localizeDecimal(amountPaidEdit.getText().toString());
                amountPaid = app.parseMoney(amountOnly);
            } catch (Exception e) {
                Log.e(getClass().getName(), "error converting amount paid, string " + amountPaidEdit.getText().toString());
                return;
            }

            double total = sales.getTotalAmount();
            // A paid amount below the total is refused unless it is within 0.0001 of it. For a
            // total of 100.00, 99.99995 is accepted as equal, while 99.99 is refused. Any amount
            // above the total is accepted.
            if (amountPaid < sales.getTotalAmount() && !(Math.abs(sales.getTotalAmount() - amountPaid) < 0.0001)) {
                String text = getResources().getText(R.string.message_sales_pay_less_than_total).toString();
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                return;
            }

            // Auto-print with the model NONE stops with a message before the sale is stored. The
            // user must turn auto-print off or choose a printer to save.
            if (autoPrintCheckBox.isChecked() && "NONE".equals(app.getPrinterModel())) {
                MessageUtils.showMessage(getString(R.string.message_no_printer_selected), getActivity());
                return;
            }

            if (autoPrintCheckBox.isChecked() && app.getPrinterModel().startsWith("TM") &&
                    "0.0.0.0".equals(app.getPrinterAddress())) {
                MessageUtils.showMessage(getString(R.string.message_no_printer_address), getActivity());
                return;
            }

            // Missing Bluetooth connect permission blocks any save with auto-print on, whatever
            // the model, including TM-prefixed ones. The host requests the permission and the user
            // has to press save again.
            if (autoPrintCheckBox.isChecked() && !hasBluetoothConnectPermission()) {
                listener.onError();
                return;
            }

            // The payment type is CARD. paid holds the parsed amount and amount holds the sale
            // total. changes is fixed at 0 even when more than the total was paid.
            Payment payment = new Payment();
            payment.setType("CARD");
            payment.setSales(sales);
            payment.setPaid(amountPaid);
            payment.setAmount(sales.getTotalAmount());
            payment.setChanges(0);
            // Masking is applied to the raw field text, not the trimmed copy checked above, so
            // leading spaces count toward the masked positions. The cardholder name is stored
            // exactly as typed.
            payment.setCardno(maskCardNumber(cardNumberEdit.getText().toString()));
            payment.setCardname(cardNameEdit.getText().toString());
            // The payment travels with the sale into saveSales and into the print tasks and
            // services, which all receive this same Sales object.
            sales.setPayment(payment);

            // The summary update and printing each catch and log their own failures, so the
            // save-failed toast below is shown when the insert throws, or a later step such as
            // opening SalesActivity.
            try {
                // Every later step assumes the sale is stored. If this call throws, the summaries,
                // printing, selected-sale reset and navigation are all skipped.
                database.salesDao.saveSales(sales);

                // update report summaries
                try {
                    // Must run after saveSales, because the month's transaction count is read back
                    // from the database. A failure here is only logged, and the saved sale stays.
                    updateReportSummaries();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Failed updating report summaries: " + e.getMessage());
                }

                // The completed toast appears before printing starts, so it is shown even when
                // printing then fails or finds no printer.
                String completeMessage = getResources().getString(R.string.message_sales_completed);
                Toast.makeText(getActivity(), completeMessage, Toast.LENGTH_SHORT).show();

                // An exception from any print branch is logged and ignored, so the selected-sale
                // reset and the move to SalesActivity still happen.
                try {
                if (autoPrintCheckBox.isChecked()) {
                    // TM-prefixed models with an address set print through a started service. The
                    // intent carries no extras, so the sale is handed over by storing it as the
                    // application's current sale, which must happen before startService.
                    if (!"NONE".equals(app.getPrinterModel()) && app.getPrinterModel().startsWith("TM")
                            && !"0.0.0.0".equals(app.getPrinterAddress())) {
                        app.setCurrentSales(sales);

                        Intent intent = new Intent(getActivity(), EpsonPrintService.class);
                        getActivity().startService(intent);
                    } else if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                        // This Bluetooth model uses the same service and the same current-sale
                        // hand-off as the TM branch. Its paired device was checked only when the
                        // checkbox was turned on.
                        app.setCurrentSales(sales);

                        Intent intent = new Intent(getActivity(), EpsonPrintService.class);
                        getActivity().startService(intent);
                    } else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
                        // This model's task gets only the app, activity and sale. No paired-device
                        // lookup is made here, and nothing runs when Bluetooth is off.
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                InvoicePrintTask task = new InvoicePrintTask(app, getActivity(), sales);
                                task.execute();
                            }
                        }
                    } else if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                        // Prints by building the receipt text from the sale with copy set to false
                        // and calling print directly. No device lookup is done here, so this
                        // branch relies on whatever the printer manager connected when auto-print
                        // was turned on.
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                ReceiptTextBuilder receiptBuilder = new ReceiptTextBuilder(sales, app);
                                receiptBuilder.setCopy(false);
                                receiptBuilder.print();
                            }
                        }
                    } else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                        // From here most branches share one pattern: look up the paired device by
                        // name and optional address, as the checkbox listener does, and run a task
                        // bound to it. If nothing matches, or Bluetooth is off, nothing prints and
                        // no message is shown.
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDeviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDeviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // BluetoothPrint2-style task built with the device, activity,
                                    // sale and app, then started with execute; the actual printing
                                    // happens inside the task.
                                    BluetoothPrintTask2 task = new BluetoothPrintTask2(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                // PrintTask2 receives the matched device, so this model prints to
                                // that specific printer rather than to one chosen inside the task.
                                if (bluetoothDevice != null) {
                                    PrintTask2 task = new PrintTask2(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                // SmallReceiptPrintTask receives the matched device. If the device
                                // is missing, the branch ends silently, with no toast.
                                if (bluetoothDevice != null) {
                                    SmallReceiptPrintTask task = new SmallReceiptPrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                        // This lookup compares the stored address, whereas the checkbox check for
                        // this model compared the name only.
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // The device found above is not passed to ReceiptPrintTask2,
                                    // so the lookup only decides whether the task runs at all.
                                    ReceiptPrintTask2 task = new ReceiptPrintTask2(sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // BluetoothPrinterTask gets the app, activity and sale but not
                                    // the matched device. Here too the lookup only decides whether
                                    // it runs.
                                    BluetoothPrinterTask task = new BluetoothPrinterTask(app, getActivity(), sales);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // PrintTask3 is bound to the matched device and started
                                    // asynchronously through execute.
                                    PrintTask3 task = new PrintTask3(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // SimplePrintTask is bound to the matched device. No task is
                                    // created when the lookup fails.
                                    SimplePrintTask task = new SimplePrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // ReceiptPrintTask4 is bound to the matched device and
                                    // receives the same Sales object that was just saved.
                                    ReceiptPrintTask4 task = new ReceiptPrintTask4(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // LogoReceiptPrintTask is bound to the matched device and
                                    // started with execute.
                                    LogoReceiptPrintTask task = new LogoReceiptPrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // WideReceiptPrintTask is bound to the matched device. This
                                    // model string differs from the previous branch only by its
                                    // suffix, so the two run different tasks.
                                    WideReceiptPrintTask task = new WideReceiptPrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // ReceiptTextPrintTask is bound to the matched device and
                                    // started with execute.
                                    ReceiptTextPrintTask task = new ReceiptTextPrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
                        // This model prints through BluetoothConnector.connect instead of a
                        // paired-device lookup. A false result skips printing silently. A thrown
                        // exception shows its message, which reads null when the exception has
                        // none, because String.valueOf is given a null reference.
                        try {
                            boolean isPrinterConnected = BluetoothConnector.connect(getActivity(), app);
                            if (isPrinterConnected) {
                                ImageReceiptPrintTask task = new ImageReceiptPrintTask(getActivity(), sales, app);
                                task.execute();
                            }
                        } catch (Exception e) {
                            MessageUtils.showMessage(String.valueOf(e.getMessage()), getActivity());
                        }
                    } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // The device found above is not passed to ReceiptPrintTask3,
                                    // so the lookup only decides whether the task runs.
                                    ReceiptPrintTask3 task = new ReceiptPrintTask3(sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // ReceiptPrintTask is bound to the matched device and started
                                    // with execute.
                                    ReceiptPrintTask task = new ReceiptPrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                        // Same connector path as the earlier connector-based branch, also using
                        // ImageReceiptPrintTask. Connection errors are shown in a message rather
                        // than only logged.
                        try {
                            boolean isPrinterConnected = BluetoothConnector.connect(getActivity(), app);
                            if (isPrinterConnected) {
                                ImageReceiptPrintTask task = new ImageReceiptPrintTask(getActivity(), sales, app);
                                task.execute();
                            }
                        } catch (Exception e) {
                            MessageUtils.showMessage(String.valueOf(e.getMessage()), getActivity());
                        }
                    } else if ("Sunmi V2".equals(app.getPrinterModel())) {
                        // Same connector path, but it prints with TextReceiptPrintTask instead of
                        // the image-based task.
                        try {
                            boolean isPrinterConnected = BluetoothConnector.connect(getActivity(), app);
                            if (isPrinterConnected) {
                                TextReceiptPrintTask task = new TextReceiptPrintTask(getActivity(), sales, app);
                                task.execute();
                            }
                        } catch (Exception e) {
                            MessageUtils.showMessage(String.valueOf(e.getMessage()), getActivity());
                        }
                    } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // PrintTask is bound to the matched device and started with
                                    // execute.
                                    PrintTask task = new PrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // ReceiptPrintTaskAlt is bound to the matched device.
                                    ReceiptPrintTaskAlt task = new ReceiptPrintTaskAlt(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // BluetoothPrintTask is bound to the matched device.
                                    BluetoothPrintTask task = new BluetoothPrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // SalesReceiptPrintTask is bound to the matched device.
                                    SalesReceiptPrintTask task = new SalesReceiptPrintTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // SalesReceiptPrintTaskAlt is bound to the matched device.
                                    SalesReceiptPrintTaskAlt task = new SalesReceiptPrintTaskAlt(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // The generic 58 mm entry prints with BluetoothReceiptTask
                                    // bound to the matched device. One other branch below reuses
                                    // this task class.
                                    BluetoothReceiptTask task = new BluetoothReceiptTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // The generic 80 mm entry prints with BluetoothEposReceiptTask
                                    // bound to the matched device.
                                    BluetoothEposReceiptTask task = new BluetoothEposReceiptTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // ReceiptImagePrintTask is bound to the matched device.
                                    ReceiptImagePrintTask task = new ReceiptImagePrintTask(bluetoothDevice, getActivity(),
                                            sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // Reuses BluetoothReceiptTask, the same task class as the
                                    // generic 58 mm entry, bound to the device matched for this
                                    // model.
                                    BluetoothReceiptTask task = new BluetoothReceiptTask(bluetoothDevice,
                                            getActivity(), sales, app);
                                    task.execute();
                                }
                            }
                        }
                    } else if ("Panda PRJ-80AT-BT v2".equals(app.getPrinterModel())) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                // Get printer info
                                BluetoothDevice bluetoothDevice = null;
                                Set<BluetoothDevice> bluetoothDieviceList = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : bluetoothDieviceList) {
                                    if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                                        if ((app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty())
                                                || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                            bluetoothDevice = device;
                                            break;
                                        }
                                    }
                                }

                                if (bluetoothDevice != null) {
                                    // This model prints through a started service. The sale is
                                    // placed on the application first because the intent carries
                                    // no extras. The matched device is not passed on, so the
                                    // lookup only decides whether the service starts.
                                    app.setCurrentSales(sales);

                                    Intent intent = new Intent(getActivity(), PandaPrinterService.class);
                                    getActivity().startService(intent);
                                }
                            }
                        }
                    } else {
                        // Reached for any model string not handled above. NONE was already refused
                        // before saving. The sale is already stored at this point, so this message
                        // only tells the user that nothing was printed.
                        MessageUtils.showMessage(getString(R.string.message_no_printer_selected), getActivity());
                    }
                }
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Failed printing sales data: " + e.getMessage());
                }

                // The application's selected sale is replaced with a new empty Sales so that the
                // next screen starts fresh. The saved object stays referenced by this fragment
                // and, for the service-based printers, by the application's current sale.
                Sales selected = new Sales();
                app.setSelectedSales(selected);

                Intent intent = new Intent(getActivity(), SalesActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing SalesActivity
                // in the task, this one included. With the default launch mode, that SalesActivity
                // is itself recreated.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                // make_a_sales records that a sale has been made. The analytics event is logged
                // only on the first successful save, and not again while the preference is kept.
                boolean isFirstSales = sharedPref.getBoolean("make_a_sales", false);
                if (!isFirstSales) {
                    analytics.logEvent("create_a_sales_the_first_time", null);
                    editor.putBoolean("make_a_sales", true);
                    editor.apply();
                }
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace. This toast text
                // is a literal string rather than a string resource.
                Toast.makeText(getActivity(), "Failed saving sales data", Toast.LENGTH_SHORT).show();
                Log.e(getClass().getName(), "Failed saving sales data: " + e.getMessage());
            }
        }

        /**
         * Rewrites the AMOUNT and TRX_SALES summary rows for the sale's month and year from
         * database totals, so it has to run after the sale is stored. A row is inserted when
         * absent, updated and marked unsynced when its value differs, and left alone when equal.
         */
        private void updateReportSummaries() {
            // find exchange rate
            double exchangeRate = 1.0;
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // For IDR the rate stays at 1.0. For any other currency, the rate list is read from
            // the currency_exchange_rate remote-config value as JSON. A currency missing from the
            // list keeps 1.0, so its amount is stored unconverted.
            if (!app.getCurrency().equalsIgnoreCase("IDR")) {
                Gson gson = app.getGson();
                String rates = firebaseRemoteConfig.getString("currency_exchange_rate");
                Type listType = new TypeToken<List<CurrencyExchangeRate>>() {}.getType();
                List<CurrencyExchangeRate> currencyExchangeRates = new ArrayList<CurrencyExchangeRate>();
                try {
                    // A malformed value is logged, and the list stays the empty one created above,
                    // so the rate stays at 1.0.
                    currencyExchangeRates = gson.fromJson(rates, listType);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PayCardAct", "error parse currency rate: ", e);
                }

                // an empty config value parses to null
                if (currencyExchangeRates != null) {
                    for (CurrencyExchangeRate currencyRate : currencyExchangeRates) {
                        // The first entry whose currency matches the app currency, ignoring case,
                        // supplies the rate. Later duplicates are ignored.
                        if (currencyRate.getCurrency().equalsIgnoreCase(app.getCurrency())) {
                            exchangeRate = currencyRate.getValue();
                            break;
                        }
                    }
                }
            }

            // sales summary
            Calendar cal = Calendar.getInstance();
            cal.setTime(sales.getDocDate());
            // Calendar.MONTH is 0-based, so adding 1 gives 1 to 12. Note that getSalesSummary
            // takes (mon, year) while findReportSummary takes (key, year, mon).
            int mon = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);
            // The summary is read from the database for the month, so its amount includes the sale
            // just stored. A null result leaves the AMOUNT row alone, while the transaction count
            // below is still updated.
            ReportSalesSummary salesSummary = database.reportSummaryDao.getSalesSummary(
                    mon, year);
            if (salesSummary != null) {
                // The converted amount is truncated toward zero when stored. For example, an
                // amount of 1234.56 at rate 2 gives 2469.12 and is stored as 2469.
                BigDecimal value = BigDecimal.valueOf(salesSummary.getAmount() * exchangeRate);

                ReportSummary amountSummary = database.reportSummaryDao.findReportSummary("AMOUNT", year, mon);
                if (amountSummary == null) {
                    // save new summary
                    amountSummary = new ReportSummary();
                    amountSummary.setKeyReport("AMOUNT");
                    amountSummary.setValueReportNumber(value.toBigInteger().longValue());
                    amountSummary.setMon(mon);
                    amountSummary.setYear(year);

                    database.reportSummaryDao.insertReportSummary(amountSummary);

                } else if (amountSummary.getValueReportNumber() != value.toBigInteger().longValue()) {
                    // update
                    amountSummary.setValueReportNumber(value.toBigInteger().longValue());
                    // setSynced(false) marks a changed row as needing sync. New rows are inserted
                    // without calling it and keep whatever default ReportSummary has.
                    amountSummary.setSynced(false);

                    database.reportSummaryDao.updateReportSummary(amountSummary);
                }
            }
            // The count comes from the database for the month and year and includes the sale just
            // stored. A count of zero leaves any existing TRX_SALES row untouched.
            int trx = database.reportSummaryDao.countSalesTransactions(mon, year);
            if (trx > 0) {
                ReportSummary trxSummary = database.reportSummaryDao.findReportSummary("TRX_SALES", year, mon);
                if (trxSummary == null) {
                    // save new summary
                    trxSummary = new ReportSummary();
                    trxSummary.setKeyReport("TRX_SALES");
                    trxSummary.setValueReportNumber(trx);
                    trxSummary.setMon(mon);
                    trxSummary.setYear(year);

                    database.reportSummaryDao.insertReportSummary(trxSummary);
                } else if (trxSummary.getValueReportNumber() != trx) {
                    // update
                    trxSummary.setValueReportNumber(trx);
                    trxSummary.setSynced(false);

                    database.reportSummaryDao.updateReportSummary(trxSummary);
                }
            }
        }

        /**
         * Null or empty input gives an empty string. With 16 or more characters, indices 6 to 11
         * are replaced: 1234567890123456 becomes 123456XXXXXX3456, and a 19-character number keeps
         * its last seven. With 5 to 15 characters, the first half (rounded down) is kept and the
         * rest masked: 1234567890 becomes 12345XXXXX and 12345 becomes 12XXX. Four or fewer
         * characters are returned unchanged.
         */
        public String maskCardNumber(String cardNumber) {
            if (cardNumber == null || cardNumber.isEmpty()) {
                return "";
            }

            if (cardNumber.length() >= 16) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < cardNumber.length(); i++) {
                    if (i > 5 && i < 12) {
                        sb.append("X");
                    } else {
                        sb.append(cardNumber.charAt(i));
                    }
                }
                return sb.toString();
            }

            if (cardNumber.length() > 4) {
                int middleIndex = cardNumber.length() / 2;
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < cardNumber.length(); i++) {
                    if (i >= middleIndex) {
                        sb.append("X");
                    } else {
                        sb.append(cardNumber.charAt(i));
                    }
                }
                return sb.toString();
            }

            return cardNumber;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // Saves only when a sale was loaded, matching the early return in onCreateView. The
            // superclass result is returned either way, so this handler never reports the item as
            // consumed.
            if (id == R.id.action_save_sales && sales != null) {
                savePayment();
            }

            return super.onOptionsItemSelected(item);
        }

    }
}
