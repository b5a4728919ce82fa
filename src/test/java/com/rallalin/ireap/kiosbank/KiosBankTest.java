/*
 * Drives the sign-up flow end to end under Robolectric: an intro screen, a registration form, an
 * OTP screen and a background service, each talking over the network to a local server. Tests
 * click views, then pump the main looper until the screen's network fragments stop loading. They
 * then check dialogs, started intents, shared preferences and what the server has recorded. The
 * helpers chain: openForm sets a store profile and follows the intro's sign-up intent, and
 * openOtpScreen submits the form and follows its intent to the OTP screen.
 */
package com.rallalin.ireap.kiosbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallalin.ireap.MainActivity;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.registration.OtpFragment;
import app.registration.OtpFragment2;
import app.registration.RegisterFragment;
import app.registration.RegistrationFragment;

/**
 * The KiosBank sign-up from IntroduceKiosBankActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class KiosBankTest {

    private KiosBankStandInServer server;
    private iReapApplication app;

    @Before
    public void setUp() throws Exception {
        // A new server for every test, so pending numbers, sent codes and merchants never carry
        // over between tests.
        server = KiosBankStandInServer.start();
        app = (iReapApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so each test's server is closed.
        server.close();
    }

    @Test
    public void introNeedsStoreProfileForSignUpAndLoginOpensPayApp() {
        // setup() takes the activity through create, start and resume, so views exist and their
        // click handlers are wired.
        Activity intro = Robolectric.buildActivity(IntroduceKiosBankActivity.class).setup().get();

        intro.findViewById(R.id.signup_cta).performClick();
        // Without a store profile, sign-up shows a dialog instead of starting anything; the
        // expected text comes from the same resource id the screen uses.
        assertEquals(intro.getString(2131886316), dialogMessage());
        assertNull(shadowOf(intro).getNextStartedActivity());

        setStoreProfile();
        // The same button, now with a profile set, opens the form.
        intro.findViewById(R.id.signup_cta).performClick();
        assertEquals(RegisterKiosBankActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // Login sets the preference flag and starts two activities; started() returns them oldest
        // first, so index 0 is the main screen and index 1 the store page.
        intro.findViewById(R.id.login_cta).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("kiosBank", false));
        List<Intent> started = started(intro);
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
        // Exact equality: the main screen must clear the task, and no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.get(0).getFlags());
        // the pay app is not installed: its store page
        assertEquals("market://details?id=com.dji.ireappay", started.get(1).getDataString());
    }

    @Test
    public void signUpFormIsCheckedAndServerRefusalShown() {
        // A merchant already holding this number makes the server refuse the submit below.
        server.addMerchant("Siti Aminah", "siti@example.com", "081111111111");
        Activity form = openForm();

        // Differs from the next fill only in the password's first letter; this one fails the
        // form's own check, so no request is made and the number never becomes pending.
        fillForm(form, "Siti Aminah", "siti.a@example.com", "081111111111", "Rahasia123", "123456");
        form.findViewById(R.id.signup_cta).performClick();
        assertEquals(form.getString(2131886322), dialogMessage());
        assertFalse(server.isPending("081111111111"));

        fillForm(form, "Siti Aminah", "siti.a@example.com", "081111111111", "rahasia123", "123456");
        // This fill passes the local checks and reaches the server, whose refusal text is shown as
        // is and stops the flow.
        submitAndWait(form, R.id.signup_cta);
        assertEquals("Phone number 081111111111 is already registered", dialogMessage());
        assertFalse(server.isPending("081111111111"));
        assertNull(shadowOf(form).getNextStartedActivity());

        // Only the phone changes; the fresh number becomes pending and the form passes the user to
        // the OTP screen.
        fillForm(form, "Siti Aminah", "siti.a@example.com", "082222222222", "rahasia123", "123456");
        submitAndWait(form, R.id.signup_cta);
        assertTrue(server.isPending("082222222222"));
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(InsertOTPActivity.class.getName(), next.getComponent().getClassName());
        // The "user" extra is a JSON string carrying the typed msisdn, password and pin.
        JsonObject user = JsonParser.parseString(next.getStringExtra("user")).getAsJsonObject();
        assertEquals("082222222222", user.get("msisdn").getAsString());
        assertEquals("rahasia123", user.get("password").getAsString());
        assertEquals("123456", user.get("pin").getAsString());
    }

    @Test
    public void otpIsCheckedThenMerchantRegistered() {
        Activity otp = openOtpScreen("Budi Santoso", "budi@example.com", "081234567890");
        List<String> codes = server.otpsSentTo("081234567890");
        assertEquals(1, codes.size());
        assertEquals("081234567890", text(otp, R.id.phoneText));
        // After the first of three sends the counter reads "2".
        assertEquals(otp.getString(2131886941, "2"), text(otp, R.id.attemptsText));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.countdownText).getVisibility());

        // Picks a code certain to differ from the real one: if the sent code is 000000, 111111 is
        // used.
        String wrong = codes.get(0).equals("000000") ? "111111" : "000000";
        enterCode(otp, wrong);
        assertEquals("Wrong or expired OTP", dialogMessage());
        // A wrong code registers nothing and leaves the flag unset.
        assertTrue(server.merchants().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("kiosBank", false));

        // The real code registers the merchant, clears the pending entry, sets the flag and opens
        // the main screen.
        enterCode(otp, codes.get(0));
        assertEquals(1, server.merchants().size());
        KiosBankStandInServer.Merchant merchant = server.merchants().get(0);
        assertEquals("Budi Santoso", merchant.name);
        assertEquals("081234567890", merchant.msisdn);
        assertFalse(server.isPending("081234567890"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("kiosBank", false));
        assertEquals(MainActivity.class.getName(), started(otp).get(0).getComponent().getClassName());
    }

    // countdown and at most three sends
    @Test
    public void codeIsResentAfterCountdownAtMostThreeTimes() {
        Activity otp = openOtpScreen("Dewi Lestari", "dewi@example.com", "085700001111");
        // Three rounds after the first send: each advances the clock past the countdown so its
        // finished text shows, then clicks resend; the server still records only three codes, and
        // the counter ends at "0".
        for (int send = 2; send <= 4; send++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(otp.getString(2131886944), text(otp, R.id.countdownText));
            submitAndWait(otp, R.id.resendLayout);
        }
        assertEquals(3, server.otpsSentTo("085700001111").size());
        assertEquals(otp.getString(2131886941, "0"), text(otp, R.id.attemptsText));
    }

    // the countdown stops with the screen
    @Test
    public void countdownStopsWhenOtpScreenIsDestroyed() {
        Activity form = openForm();
        fillForm(form, "Sri Rahayu", "sri@example.com", "081255556666", "rahasia123", "654321");
        submitAndWait(form, R.id.signup_cta);
        // The controller is kept so the activity can be taken to destroy.
        ActivityController<InsertOTPActivity> controller =
                Robolectric.buildActivity(InsertOTPActivity.class, shadowOf(form).getNextStartedActivity()).setup();
        Activity otp = controller.get();
        // Lets the first send finish before the screen goes away.
        waitUntil(() -> !loading(otp));
        controller.pause().stop().destroy();
        // If the countdown outlived the screen, advancing the clock would set the finished text
        // checked next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotEquals(otp.getString(2131886944), text(otp, R.id.countdownText));
    }

    @Test
    public void storeDataIsPostedAfterRegistration() {
        Activity otp = openOtpScreen("Agus Salim", "agus@example.com", "+6281300002222");
        enterCode(otp, server.otpsSentTo("+6281300002222").get(0));
        // Registration starts a service rather than an activity; the test runs it by hand below.
        Intent post = shadowOf(otp).getNextStartedService();
        assertEquals(DataRegisterService.class.getName(), post.getComponent().getClassName());

        // The service posts in the background, so the test polls the server until a row arrives.
        Robolectric.buildService(DataRegisterService.class, post).create().startCommand(0, 1);
        waitUntil(() -> !server.databank().isEmpty());
        JsonObject row = server.databank().get(0);
        // The row joins the merchant id issued by the server with the name and phone typed and the
        // store fields from setStoreProfile.
        assertEquals(server.merchants().get(0).merchantId, row.get("merchantId").getAsString());
        assertEquals("Agus Salim", row.get("name").getAsString());
        assertEquals("+6281300002222", row.get("phone").getAsString());
        assertEquals("Toko Maju", row.get("storeName").getAsString());
        assertEquals("Jl. Merdeka 1", row.get("address").getAsString());
        // createTime is a local date-time to the second, with a T separator and no fraction or
        // zone.
        assertTrue(row.get("createTime").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
    }

    // an error status from the server is reported on the main thread, once
    @Test
    public void errorReplyIsShown() {
        Activity form = openForm();
        // Turned on after the form opens, so only the submit meets the error reply.
        server.setUnavailable(true);
        fillForm(form, "Rina Wati", "rina@example.com", "081398765432", "rahasia123", "123456");
        submitAndWait(form, R.id.signup_cta);
        assertEquals("error preparing request object", dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    // ---- helpers ----

    private void setStoreProfile() {
        // Store name and street reappear in the posted row as storeName and address.
        app.setStoreName("Toko Maju");
        app.setStoreStreet("Jl. Merdeka 1");
        app.setStoreCity("Bandung");
        app.setStoreState("Jawa Barat");
        app.setStoreCountry("Indonesia");
        app.setStorePhone("0221234567");
    }

    /** Intro with a store profile → sign-up form. */
    private Activity openForm() {
        setStoreProfile();
        Activity intro = Robolectric.buildActivity(IntroduceKiosBankActivity.class).setup().get();
        intro.findViewById(R.id.signup_cta).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        // The form is built from the intent the intro produced, so its extras reach the form.
        return Robolectric.buildActivity(RegisterKiosBankActivity.class, next).setup().get();
    }

    /** Intro → form → OTP screen, which has sent the first code. */
    private Activity openOtpScreen(String name, String email, String phone) {
        Activity form = openForm();
        fillForm(form, name, email, phone, "rahasia123", "654321");
        submitAndWait(form, R.id.signup_cta);
        Intent next = shadowOf(form).getNextStartedActivity();
        // If the form did not advance, the failure message is the dialog text explaining why.
        assertNotNull(dialogMessage(), next);
        Activity otp = Robolectric.buildActivity(InsertOTPActivity.class, next).setup().get();
        // The OTP screen sends the first code on start; waiting here ensures otpsSentTo is not
        // empty.
        waitUntil(() -> !loading(otp));
        return otp;
    }

    /**
     * Confirm fields get the same password and pin, so mismatch checks always pass.
     */
    private static void fillForm(Activity form, String name, String email, String phone, String password, String pin) {
        ((EditText) form.findViewById(R.id.kiosbank_name)).setText(name);
        ((EditText) form.findViewById(R.id.kiosbank_email)).setText(email);
        ((EditText) form.findViewById(R.id.kiosbank_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.kiosbank_password)).setText(password);
        ((EditText) form.findViewById(R.id.kiosbank_confirm_password)).setText(password);
        ((EditText) form.findViewById(R.id.kiosbank_pin)).setText(pin);
        ((EditText) form.findViewById(R.id.kiosbank_confirm_pin)).setText(pin);
    }

    private static void enterCode(Activity otp, String code) {
        ((EditText) otp.findViewById(R.id.txt_pin_entry)).setText(code);
        submitAndWait(otp, R.id.kiosbank_submit_button);
    }

    private static void submitAndWait(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // The click only starts network work; waiting keeps the next assertion from seeing the
        // state before the reply.
        waitUntil(() -> !loading(activity));
    }

    /** Whether one of the screen's network fragments has a request running. */
    private static boolean loading(Activity activity) {
        // Each tag is tested against all four fragment classes; a missing tag gives null, which
        // fails every instanceof, so an absent fragment counts as idle.
        for (String tag : new String[] { "REGISTER_FRAGMENT", "INSERT_OTP_FRAGMENT", "CEK_OTP_FRAGMENT" }) {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            if (f instanceof RegisterFragment && ((RegisterFragment) f).isLoading()
                    || f instanceof RegistrationFragment && ((RegistrationFragment) f).isLoading()
                    || f instanceof OtpFragment2 && ((OtpFragment2) f).isLoading()
                    || f instanceof OtpFragment && ((OtpFragment) f).isLoading())
                return true;
        }
        return false;
    }

    private static void waitUntil(BooleanSupplier condition) {
        // A 20-second wall-clock deadline with real sleeps, since replies arrive off the paused
        // main looper; each pass idles the looper so posted results run.
        long end = System.currentTimeMillis() + 20000;
        // Idles before the first check so work posted by the click runs.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog counts, so a dismissed one gives null; String.valueOf turns the
        // CharSequence message into a String that assertEquals can match.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** The activities the screen started, in the order started. */
    private static List<Intent> started(Activity activity) {
        // getNextStartedActivity removes each intent it returns, so this loop drains the list.
        LinkedList<Intent> intents = new LinkedList<>();
        // Robolectric hands them back most recent first
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            intents.addFirst(i);
        return intents;
    }

    private static String text(Activity activity, int id) {
        // Converts the CharSequence to String so assertEquals compares text, not types.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
