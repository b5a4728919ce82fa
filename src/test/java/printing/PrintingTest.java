package printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.CoreTestDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.printing.EpsonPrintService;
import com.rallalin.ireap.printing.PandaPrinterService;
import com.rallalin.ireap.utils.BluetoothConnector;

import net.posprinter.service.PosprinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Auto-print after payment: each test pairs a stand-in printer, saves a sale and starts the print
 * task or service exactly as the payment screens do, then reads the receipt back from what
 * reached the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    private iReapApplication app;
    private Activity activity;
    private final List<String> printInfo = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        CoreTestDatabase.reset();
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.setStoreName("Toko Maju");
        app.setReceiptTitle("");
        app.setCurrency("Rp");
        app.setPrintLogo(false);
        app.setPrinterBTAddress("");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                printInfo.add(intent.getStringExtra("PrintInfo"));
            }
        }, new IntentFilter("com.rallalin.ireappro.PrintFilter"));
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    @Test
    public void plainBluetoothPrinterPrintsTheCardSale() throws Exception {
        app.setPrinterModel("Panda PRJ 58B Bluetooth");
        PrinterTap tap = new PrinterTap(pair("PRJ-58B"));
        Sales sales = savedSale(Payment.TYPE_CARD);

        new PrintTask(bondedPrinter(), activity, sales, app).execute();

        assertTrue("printer link closed", tap.awaitClose(15000));
        String receipt = tap.text(32);
        assertTrue(receipt, receipt.contains("Toko Maju\n"));
        assertTrue(receipt, receipt.contains("Green tea\n"));
        assertTrue(receipt, receipt.contains(itemRow(32)));
        assertTrue(receipt, receipt.contains(row(app.getString(R.string.last4digit) + ": ", "4444", 32)));
        assertTrue(receipt, receipt.contains(row(app.getString(R.string.card) + ": ", "VISA", 32)));
    }

    @Test
    public void handheldPrinterPrintsLogoAndCashSale() throws Exception {
        app.setPrinterModel("SmartPOS Z91");
        app.setPrintLogo(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pathLogo", logoFile()).commit();
        PrinterTap tap = new PrinterTap(pair("InnerPrinter"));
        Sales sales = savedSale(Payment.TYPE_CASH);

        if (BluetoothConnector.connect(activity, app)) {
            new ImageReceiptPrintTask(activity, sales, app).execute();
        }

        assertTrue("printer link closed", tap.awaitClose(15000));
        String receipt = tap.text(32);
        assertTrue(receipt, receipt.startsWith("[IMAGE]\nToko Maju\n"));
        assertTrue(receipt, receipt.contains("Green tea"));
        assertTrue(receipt, receipt.contains(app.getString(R.string.epPrint_strTnQMessage1) + "\n"));
    }

    @Test
    public void handheldPrinterThatDoesNotAnswerShowsTheFailure() throws Exception {
        app.setPrinterModel("SmartPOS Z91");
        PrinterTap tap = new PrinterTap(pair("InnerPrinter"));
        tap.socket.close();
        shadowOf(tap.socket).setConnectException(new IOException("host is down"));

        new ImageReceiptPrintTask(activity, savedSale(Payment.TYPE_CASH), app).execute().get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Print failed connection loss", ShadowToast.getTextOfLatestToast());
        assertEquals(0, tap.raw().length);
    }

    @Test
    public void epsonServicePrintsThroughTheBluetoothPrinterAndStops() throws Exception {
        app.setPrinterModel("EPSON P20 Bluetooth");
        PrinterTap tap = new PrinterTap(pair("TM-P20_011"));
        Sales sales = savedSale(Payment.TYPE_CASH);

        app.setCurrentSales(sales);
        activity.startService(new Intent(activity, EpsonPrintService.class));
        ServiceController<EpsonPrintService> service = startedService(EpsonPrintService.class);

        assertTrue("printer link closed", tap.awaitClose(15000));
        String receipt = tap.text(42);
        assertTrue(receipt, receipt.contains("Toko Maju\n"));
        assertTrue(receipt, receipt.contains("Green tea\n"));
        assertTrue(receipt, receipt.contains(itemRow(42)));
        assertTrue(receipt, receipt.contains(app.getString(R.string.WARRANTY_INFO) + "\n"));
        assertFalse("stored logo printed with the logo setting off",
                new String(tap.raw(), StandardCharsets.ISO_8859_1).contains("\u001D(L"));
        assertTrue(awaitStopped(service));
    }

    @Test
    public void pandaServicePrintsThroughThePrinterServiceBinder() throws Exception {
        app.setPrinterModel("Panda PRJ-80AT-BT v2");
        PrinterTap tap = new PrinterTap(pair("Printer001"));
        Sales sales = savedSale(Payment.TYPE_CASH);
        IBinder binder = Robolectric.buildService(PosprinterService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PosprinterService.class), binder);

        app.setCurrentSales(sales);
        activity.startService(new Intent(activity, PandaPrinterService.class));
        ServiceController<PandaPrinterService> service = startedService(PandaPrinterService.class);

        assertTrue(awaitPrintInfo("Print Success"));
        service.destroy();
        assertTrue("printer link closed", tap.awaitClose(15000));
        String receipt = tap.text(48);
        assertTrue(receipt, receipt.contains("Toko Maju\n"));
        assertTrue(receipt, receipt.contains(itemRow(48)));
        assertTrue(receipt, receipt.contains(row(app.getString(R.string.lbl_change) + ": ",
                "Rp " + app.getAmountFormat().format(2000), 48)));
    }

    @Test
    public void missingOrSilentPrinterGivesTheErrorMessage() throws Exception {
        app.setPrinterModel("EPSON P20 Bluetooth");
        app.setPrinterBTName("TM-P20_011");
        app.setCurrentSales(savedSale(Payment.TYPE_CASH));

        // not paired
        activity.startService(new Intent(activity, EpsonPrintService.class));
        ServiceController<EpsonPrintService> service = startedService(EpsonPrintService.class);
        assertTrue(awaitPrintInfo(app.getString(R.string.error_no_bluetooth_devices)));
        assertTrue(awaitStopped(service));

        // paired, but the printer does not answer
        PrinterTap tap = new PrinterTap(pair("TM-P20_011"));
        tap.socket.close();
        shadowOf(tap.socket).setConnectException(new IOException("host is down"));
        activity.startService(new Intent(activity, EpsonPrintService.class));
        service = startedService(EpsonPrintService.class);
        assertTrue(printInfo.toString(), awaitPrintInfo(app.getString(R.string.msg_device_cannot_connect)));
        assertTrue(awaitStopped(service));
        assertEquals(0, tap.raw().length);
    }

    /** A bonded printer with this name, the one set in Settings. */
    private BluetoothDevice pair(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        app.setPrinterBTName(name);
        return device;
    }

    /** The device as the payment screens pick it: the bonded one named in Settings. */
    private BluetoothDevice bondedPrinter() {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /** Two teas at 1,500 paid in cash (5,000) or by card, saved as the payment screens save it. */
    private Sales savedSale(String paymentType) throws Exception {
        AppDatabase database = AppDatabase.getInstance(app);
        Article tea = database.articleDao.buildArticle("Drinks", "T01", "Green tea", "Rp", 1500);
        tea.setUom("pcs");
        database.articleDao.saveArticle(tea);
        Sales.Line line = new Sales.Line();
        line.setArticle(tea);
        line.setQuantity(2);
        line.setPrice(1500);
        Sales sales = new Sales();
        sales.setDocNum("S-0001");
        sales.setDocDate(new Date());
        sales.setCreateTime(new Date());
        sales.addLine(line);

        Payment payment = new Payment();
        payment.setType(paymentType);
        payment.setSales(sales);
        payment.setAmount(sales.getTotalAmount());
        if (Payment.TYPE_CASH.equals(paymentType)) {
            payment.setPaid(5000);
            payment.setChanges(5000 - sales.getTotalAmount());
        } else {
            payment.setPaid(sales.getTotalAmount());
            payment.setCardname("VISA");
            payment.setCardno("4111222233334444");
        }
        sales.setPayment(payment);
        database.salesDao.saveSales(sales);
        return sales;
    }

    private String itemRow(int columns) {
        return row("  " + app.getQuantityFormat().format(2) + " pcs x " + app.getAmountFormat().format(1500),
                app.getAmountFormat().format(3000), columns);
    }

    private static String row(String left, String right, int columns) {
        StringBuilder row = new StringBuilder(left);
        while (row.length() + right.length() < columns) {
            row.append(' ');
        }
        return row.append(right).toString();
    }

    private String logoFile() throws IOException {
        Bitmap logo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        File file = new File(app.getFilesDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Runs the service the screen asked for, as the system would. */
    private <T extends android.app.Service> ServiceController<T> startedService(Class<T> type) {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    private boolean awaitPrintInfo(String message) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (printInfo.contains(message)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private boolean awaitStopped(ServiceController<?> service) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
