/*
 * Drives BillActivity end to end. Each test registers a merchant on a fresh MerchantBackend, and
 * backend calls play the branch's point of sale opening bills and customers paying them. The test
 * then starts the app from SplashActivity's launcher intent and checks what the bill, history,
 * receipt, refund, QR payment and contact screens show. Simulated main-looper time drives the
 * screen's periodic and rate-limited work, while real sleeps and Host.waitFor let HTTP answers
 * arrive from other threads. Remote flags come from firebase.remoteconfig system properties and
 * the market from AppConfig, and teardown undoes both kinds of change.
 */
package au.com.selrenor.android.merchant.activity;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import account.AccountStore;
import app.core.AppConfig;
import app.core.MainThreadBus;
import app.core.Market;
import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.Host;
import au.com.selrenor.android.merchant.R;
import backend.MerchantBackend;
import event.BillUpdatedEvent;
import event.PushEvent;

/** The bill screen (jobs 6 to 9 and 13) from the app's own start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BillActivityTest {

    private static final String EMAIL = "cafe@shop.example";
    /**
     * The remote flags a test may turn off; teardown clears the property for each one.
     */
    private static final String[] FLAGS = {"qr_enabled", "refund_allowed", "live_chat_enabled"};

    private MerchantBackend backend;
    /**
     * Session token from registration, sent as the cookie on merchant-side calls such as creating
     * a payment request and reading the staff profile.
     */
    private String token;
    private ActivityController<BillActivity> controller;
    private BillActivity activity;

    @Before
    public void register() throws Exception {
        backend = Host.startBackend();
        // Each test starts from a fresh backend with one registered merchant, whose names later
        // appear on the QR sheet.
        token = Host.call(backend, "POST", "account/local/register",
                "email=" + EMAIL + "&password=secret1&firstName=Corner&lastName=Cafe", null).getString("token");
    }

    @After
    public void stop() {
        // controller stays null when a test fails before launch; otherwise the activity is taken
        // through pause, stop and destroy before the backend goes away.
        if (controller != null) controller.pause().stop().destroy();
        backend.stop();
        for (String flag : FLAGS) System.clearProperty("firebase.remoteconfig." + flag);
        // Fetching again carries the cleared properties into the shared FirebaseRemoteConfig, so
        // flags turned off by one test do not leak into the next.
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /** The branch's point of sale opens a bill. */
    private void openBill(String tab, double amount, String extra) throws Exception {
        // extra holds further form fields, each starting with &, such as a customer name or a tax
        // amount.
        Host.call(backend, "POST", "test/bills", "email=" + EMAIL + "&tabNumber=" + tab + "&billAmount=" + amount + extra, null);
    }

    /** The customer scans a payment request for the open bills and pays. */
    private void payOpenBills(String customer, double tip) throws Exception {
        // Creates a payment request covering the merchant's open bills, then has the backend pay
        // the request named by the returned QRCodeImageUrl with the given customer and tip.
        backend.pay(Host.call(backend, "POST", "coupon/pay/payment-request-deeplink", "", token).getString("QRCodeImageUrl"), customer, tip);
    }

    /** Stores the user as login does, then starts the app from its launcher to the bill screen. */
    private void launch() throws Exception {
        // The staff profile is stored the way login stores it, and saveUser has to report success
        // before the app is started.
        assertTrue(AccountStore.getInstance().saveUser(Host.call(backend, "GET", "account/local/me/branchStaff", null, token)));
        // No Host.startProviders(): the screen needs neither WorkManager nor ProcessLifecycleOwner,
        // and androidx.startup initializes once a JVM, so it would bind them to this test's app.
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent resolves to SplashActivity as it would on a device, so the splash's
        // own routing picks the screen that follows.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // One simulated second lets the splash request its next activity, which is then built from
        // that same intent.
        idle(1);
        controller = Robolectric.buildActivity(BillActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private static void idle(long seconds) {
        // Advances the main looper's clock and runs every task due within that time; 0 runs only
        // the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets requests in flight answer. */
    private static void settle() throws InterruptedException {
        // Gives the backend real time to answer on network threads, then idles so those answers
        // reach the main thread.
        Thread.sleep(500);
        idle(0);
    }

    private RecyclerView list(int fragment) {
        RecyclerView list = activity.findViewById(fragment).findViewById(R.id.recycler_view);
        // Measuring and laying out at a fixed size makes the RecyclerView bind its rows, so
        // getChildAt returns a row; without this the list has no children even when the adapter
        // holds items.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private int rows(int fragment) {
        // Counts the adapter's items, not the laid-out rows.
        return list(fragment).getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private String snackbar() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar has been shown.
        return text == null ? null : text.getText().toString();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The content of the dialog shown under the tag. */
    private View dialogView(String tag, int anyId) {
        // anyId only has to name some view inside the dialog; getRootView climbs from it to the
        // dialog's root, where every other id can be found.
        return dialog(tag).getDialog().findViewById(anyId).getRootView();
    }

    private View openReceipt() {
        // Opens the first paid bill in the history and returns the receipt dialog's root view.
        list(R.id.invoices_fragment).getChildAt(0).performClick();
        // Runs the pending fragment transaction that adds the receipt dialog.
        idle(0);
        return dialogView("Invoice", R.id.invoice_tab);
    }

    /** Answers the refund confirmation with OK, and tells what it asked. */
    private String confirmRefund() {
        AlertDialog confirm = (AlertDialog) dialog("Refund").getDialog();
        // The message is read before OK is clicked, because the click dismisses the dialog.
        String message = shadowOf(confirm).getMessage().toString();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    /**
     * Brings the screen to an open QR payment sheet for a single bill of 25.5, passing through the
     * loading dialog.
     */
    private void showQrDialog() throws Exception {
        openBill("12", 25.5, "");
        launch();
        Host.waitFor(() -> rows(R.id.bills_fragment) == 1);
        activity.findViewById(R.id.button_create_payment).performClick();
        // executePendingTransactions shows the loading dialog at once, so it can be checked before
        // the payment request answers.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog("Loading").getDialog().isShowing());
        // The QR sheet shows up only after the payment request has come back from the backend.
        Host.waitFor(() -> dialog("QrPayment") != null);
    }

    @Test
    public void listsTheOpenBillsAndReloadsThemOnABillPush() throws Exception {
        openBill("12", 25.5, "&customer=Ann");
        launch();
        Host.waitFor(() -> rows(R.id.bills_fragment) == 1);
        View row = list(R.id.bills_fragment).getChildAt(0);
        assertEquals("Tab 12", text(row, R.id.record_tab));
        assertEquals("Ann", text(row, R.id.record_customer));
        // Amounts show a dollar sign and two decimals, so 25.5 becomes $25.50.
        assertEquals("$25.50", text(row, R.id.record_amount));
        assertEquals(VISIBLE, activity.findViewById(R.id.button_create_payment).getVisibility());

        // The second bill exists only on the backend until the push event makes the screen reload,
        // and the list then grows to two rows.
        openBill("13", 8, "");
        MainThreadBus.instance.post(new PushEvent(1));
        Host.waitFor(() -> rows(R.id.bills_fragment) == 2);
        assertEquals("Bills updated", snackbar());
    }

    @Test
    public void listsThePaidBillsOpensAReceiptAndReloadsOnBillUpdatedAtMostEvery15s() throws Exception {
        openBill("7", 40, "");
        payOpenBills("Bo", 5);
        launch();
        Host.waitFor(() -> rows(R.id.invoices_fragment) == 1);
        assertEquals(VISIBLE, activity.findViewById(R.id.history_intro).getVisibility());
        // The paid amount includes the tip: 40 plus 5 gives $45.00.
        assertEquals("$45.00", text(list(R.id.invoices_fragment).getChildAt(0), R.id.record_amount));
        openReceipt();
        Bundle args = dialog("Invoice").getArguments();
        assertEquals("7", args.getString("tabNumber"));
        // The refund ceiling handed to the receipt is the whole paid amount, 45.
        assertEquals(45, args.getDouble("maxRefundAmount"), 0);
        assertTrue(args.getString("paymentRequestIdentifier").startsWith("PR"));

        openBill("8", 10, "");
        payOpenBills("", 0);
        // This update comes within 15 s of the launch's load, so after settling the history still
        // shows one row even though a second bill has been paid.
        MainThreadBus.instance.post(new BillUpdatedEvent());
        settle();
        assertEquals(1, rows(R.id.invoices_fragment));
        // Once 15 simulated seconds have passed, the same event reloads the history and the second
        // payment appears.
        idle(15);
        MainThreadBus.instance.post(new BillUpdatedEvent());
        Host.waitFor(() -> rows(R.id.invoices_fragment) == 2);
    }

    @Test
    public void receiptShowsTheAmountsAndSendsAConfirmedRefundOrShowsWhyItWasRefused() throws Exception {
        openBill("7", 40, "");
        payOpenBills("Bo", 5);
        launch();
        Host.waitFor(() -> rows(R.id.invoices_fragment) == 1);
        View receipt = openReceipt();
        assertEquals("Bill: $40.00", text(receipt, R.id.invoice_bill));
        // No tax was sent, so the tax panel stays hidden while the tip and customer panels show.
        assertEquals(GONE, shown(receipt, R.id.tax_receipt_panel));
        assertEquals("Tip: $5.00", text(receipt, R.id.invoice_tip));
        assertEquals(VISIBLE, shown(receipt, R.id.tip_receipt_panel));
        assertEquals("Total paid: $45.00", text(receipt, R.id.invoice_total_paid));
        assertEquals("Bo", text(receipt, R.id.invoice_customer));
        assertEquals(VISIBLE, shown(receipt, R.id.invoice_customer_panel));
        assertEquals(GONE, shown(receipt, R.id.refund_info));

        receipt.findViewById(R.id.button_refund).performClick();
        // Fifteen simulated seconds pass after the click, so by the time of the confirmation more
        // than 15 s have gone by since the history's first load, the interval the previous test
        // shows reloads are limited to.
        idle(15);
        // The question names the tab and the customer, and offers the whole paid amount of $45.00.
        assertEquals("Tab 7 Bo\nRefund $45.00?", confirmRefund());
        Host.waitFor(() -> "Payment history updated".equals(snackbar()));
        // The reloaded history holds the refunded bill, with nothing left to refund.
        openReceipt().findViewById(R.id.button_refund).performClick();
        idle(0);
        // With nothing left to refund the offer is $0.00, and the backend refuses it; the refusal
        // appears in an alert dialog.
        assertEquals("Tab 7 Bo\nRefund $0.00?", confirmRefund());
        BooleanSupplier refused = () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The refund must be above 0");
        Host.waitFor(refused);
        // A rotation recreates the screen: the error shows again with its message.
        activity = controller.recreate().get();
        idle(0);
        assertTrue(refused.getAsBoolean());
    }

    @Test
    public void qrPaymentShowsTheCodePollsEvery2sAndReportsThePayment() throws Exception {
        showQrDialog();
        View sheet = dialogView("QrPayment", R.id.checkout_qr);
        assertEquals("Corner Cafe", text(sheet, R.id.merchant_name));
        assertEquals("cafe", text(sheet, R.id.branch_name));
        assertEquals("Amount: $25.50", text(sheet, R.id.qr_bill_amount));
        ImageView qr = sheet.findViewById(R.id.checkout_qr);
        // The QR image is drawn after the sheet appears, so the test waits for a drawable.
        Host.waitFor(() -> qr.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The bitmap's pixels are decoded with ZXing, and the text must equal the deeplink of the
        // payment request the backend created last.
        assertEquals(backend.lastDeeplink(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());

        // Polls of an unpaid request change nothing; once the customer pays, the next one tells.
        idle(14);
        // Seven polls at 2 s intervals have run against the unpaid request by now, and the sheet
        // is still open.
        assertTrue(dialog("QrPayment").getDialog().isShowing());
        backend.pay(backend.lastDeeplink(), "Ann", 2);
        // The next poll, 2 s later, sees the payment; the wait accepts either the snackbar or the
        // reloaded history as the sign that the payment was reported.
        idle(2);
        Host.waitFor(() -> "Payment received".equals(snackbar()) || rows(R.id.invoices_fragment) == 1);
        assertNull(dialog("QrPayment"));
        // Afterwards the paid bill is in the history and the open list is empty, so the empty view
        // shows.
        Host.waitFor(() -> rows(R.id.invoices_fragment) == 1 && shown(screen(), R.id.empty_view) == VISIBLE);
    }

    @Test
    public void contactDialogShowsTheSupportContactsAndOpensLiveChat() throws Exception {
        launch();
        activity.findViewById(R.id.contact_support).performClick();
        idle(0);
        View contact = dialogView("Contact", R.id.contact_email);
        assertEquals("support@selrenor.com", text(contact, R.id.contact_email));
        assertEquals("1300 735 766", text(contact, R.id.contact_phone));
        // Live chat is checked through a log entry under that tag, and tapping it also closes the
        // contact dialog.
        contact.findViewById(R.id.contact_live_chat).performClick();
        idle(0);
        assertTrue(ShadowLog.getLogsForTag("Intercom").stream().anyMatch(l -> l.msg.startsWith("displayMessenger")));
        assertNull(dialog("Contact"));
    }

    @Test
    public void emptyListShowsInstructionsAndReloadsOnRefreshOrMotionAtMostEvery15s() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager has no sensors by default; adding an accelerometer gives the
        // screen one to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        launch();
        View empty = activity.findViewById(R.id.empty_view);
        Host.waitFor(() -> empty.getVisibility() == VISIBLE);
        // With the QR flag on, the instructions use the QR variant of the string, compared as
        // displayed text after HTML parsing.
        assertEquals(Html.fromHtml(activity.getString(R.string.instructions_qr_enabled)).toString(),
                text(empty, R.id.merchant_instruction));
        assertEquals(GONE, shown(screen(), R.id.button_create_payment));
        assertEquals(GONE, shown(screen(), R.id.history_intro));

        openBill("5", 9, "");
        // The refresh button reloads even though the launch load happened moments ago, unlike the
        // first shake below.
        empty.findViewById(R.id.bill_request_refresh).performClick();
        Host.waitFor(() -> "Bills updated".equals(snackbar()));
        assertEquals(1, rows(R.id.bills_fragment));
        assertEquals(GONE, empty.getVisibility());
        assertEquals(VISIBLE, shown(screen(), R.id.button_create_payment));

        // With the backend stopped, any reload that does run fails where it can be seen.
        backend.stop();
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] {6, 9.8f, 3}).build();
        // This shake comes within 15 s of the refresh, so nothing reloads, no error appears and
        // the list stays.
        shadowOf(sensors).sendSensorEventToListeners(shake);
        settle();
        assertEquals(GONE, empty.getVisibility());
        // After 15 simulated seconds the same shake does reload; the request fails, a snackbar
        // reports it and the empty view returns.
        idle(15);
        shadowOf(sensors).sendSensorEventToListeners(shake);
        Host.waitFor(() -> "Could not load the bills".equals(snackbar()));
        assertEquals(VISIBLE, empty.getVisibility());
    }

    @Test
    public void inTheUsWithRemoteFlagsOffShowsTaxAndHidesQrRefundAndLiveChat() throws Exception {
        for (String flag : FLAGS) System.setProperty("firebase.remoteconfig." + flag, "false");
        // The app started before the test could set the server's values: fetch as it does on start.
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        // The market is switched to US before launch, and there the receipt shows tax.
        AppConfig.getInstance().setMarket(Market.US);
        // The paid bill carries a tax of 1.5 with no tip or customer; a second bill stays open, so
        // the missing create-payment button below comes from the QR flag and not from an empty
        // list.
        openBill("3", 20, "&taxAmount=1.5");
        payOpenBills("", 0);
        openBill("4", 10, "");
        launch();
        Host.waitFor(() -> rows(R.id.invoices_fragment) == 1 && rows(R.id.bills_fragment) == 1);
        assertEquals(GONE, shown(screen(), R.id.button_create_payment));
        assertEquals(Html.fromHtml(activity.getString(R.string.instructions)).toString(),
                text(screen(), R.id.merchant_instruction));

        View receipt = openReceipt();
        assertEquals("Tax: $1.50", text(receipt, R.id.invoice_tax));
        assertEquals(VISIBLE, shown(receipt, R.id.tax_receipt_panel));
        assertEquals(GONE, shown(receipt, R.id.tip_receipt_panel));
        assertEquals(GONE, shown(receipt, R.id.invoice_customer_panel));
        // With refunds turned off, the receipt shows the refund information in place of the refund
        // button.
        assertEquals(GONE, shown(receipt, R.id.button_refund));
        assertEquals(VISIBLE, shown(receipt, R.id.refund_info));
        receipt.findViewById(R.id.close).performClick();

        activity.findViewById(R.id.contact_support).performClick();
        idle(0);
        // With the live chat flag off, the contact dialog hides the live chat entry.
        assertEquals(GONE, shown(dialogView("Contact", R.id.contact_email), R.id.contact_live_chat));
    }

    @Test
    public void failedPollsStaySilentAndClosingTheQrDialogStopsPolling() throws Exception {
        showQrDialog();
        AtomicInteger polls = new AtomicInteger();
        // The listener is added after the QR sheet is up, so it counts only requests queued from
        // this point on, which are the polls.
        App.getAppInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) polls.incrementAndGet();
        });
        backend.stop();
        idle(2);
        settle();
        idle(2);
        settle();
        // Two 2 s steps give two polls; the real sleeps in settle let each failure come back, and
        // neither failure adds an error dialog.
        assertEquals(2, polls.get());
        assertTrue(dialog("QrPayment").getDialog().isShowing());
        assertFalse(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> String.valueOf(f.getTag()).startsWith("Error")));

        dialogView("QrPayment", R.id.close_qr).findViewById(R.id.close_qr).performClick();
        // Six more simulated seconds would have held three polls if polling had gone on after the
        // close.
        idle(6);
        assertNull(dialog("QrPayment"));
        assertEquals(2, polls.get());
    }
}
