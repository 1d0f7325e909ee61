/*
 * Drives the merchant's bills screen. It wires the contact button, listens to the accelerometer
 * between onResume and onPause, and turns server answers into dialogs and snackbars. A payment
 * request goes from a POST to the QR dialog, and that dialog reports back through onPaymentResult.
 * A refund goes from a confirm dialog to sendRefund. Changes are announced only on MainThreadBus:
 * PaymentRequestEvent(null) asks for a full reload of the bills, and BillUpdatedEvent asks for the
 * history to reload.
 */
package au.com.selrenor.android.merchant.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import app.core.AppConfig;
import app.core.MainThreadBus;
import app.data.PaymentResult;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ContactDialog;
import app.dialogs.QrPaymentDialogFragment;
import app.net.ApiUrls;
import app.net.ErrorHandler;
import app.net.JsonObjectRequest;
import app.net.StringApiRequest;
import app.refund.RefundRequest;
import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.R;
import event.BillUpdatedEvent;
import event.MotionEvent;
import event.PaymentRequestEvent;
import event.PushEvent;

/**
 * The main screen: open bills (BillsFragment) above the payment history (InvoicesFragment).
 * It creates QR payment requests, confirms and sends refunds, and posts MotionEvent while the
 * device is moving.
 */
public class BillActivity extends InjectableBillActivity {

    /**
     * Set in onCreate, before onResume registers the listener with it.
     */
    private SensorManager sensorManager;

    private final SensorEventListener motionListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] to values[2] are the acceleration along x, y and z in m/s^2, gravity
            // included.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // At rest the accelerometer reads gravity alone; more than 2 m/s^2 off it is movement.
            if (Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) > 2.0D) {
                MainThreadBus.instance.post(new MotionEvent());
            }
        }

        // The motion test does not depend on accuracy, so accuracy changes are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        findViewById(R.id.contact_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ContactDialog().show(getSupportFragmentManager(), "Contact");
            }
        });
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Readings arrive only between this call and the matching unregisterListener in onPause,
        // at the SENSOR_DELAY_NORMAL rate.
        sensorManager.registerListener(motionListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        // Unregistering here stops readings, and with them MotionEvents, while the activity is
        // paused.
        sensorManager.unregisterListener(motionListener);
        super.onPause();
    }

    /**
     * A bill or cancel push changes the open bills, so they are reloaded.
     */
    @Subscribe
    public void onPush(PushEvent event) {
        // The push's type is not read; a null bill asks listeners to reload the whole list rather
        // than add one bill.
        MainThreadBus.instance.post(new PaymentRequestEvent(null));
    }

    public void showSnackbar(int resId) {
        // android.R.id.content is the activity's root content view, so the snackbar does not
        // depend on activity_bill's layout.
        Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Creates a payment request and shows its QR code, which the customer scans to pay.
     */
    public void startPaymentRequest() {
        // hideLoading runs only in the success listener below; failures go to ErrorHandler.
        showLoading();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.getInstance().getPaymentRequestDeeplinkUrl(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject paymentRequest) {
                        hideLoading();
                        Bundle args = new Bundle();
                        // A missing key stores null for the URL and 0.0 for the total instead of
                        // throwing.
                        args.putString("QRCodeImageUrl", paymentRequest.optString("QRCodeImageUrl", null));
                        args.putDouble("totalBillAmount", paymentRequest.optDouble("totalBillAmount", 0.0D));
                        QrPaymentDialogFragment dialog = new QrPaymentDialogFragment();
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "QrPayment");
                    }
                }, new ErrorHandler(this));
        App.getAppInstance().getRequestQueue().add(request);
    }

    /**
     * Called by the QR dialog with a final PaymentResult value.
     */
    public void onPaymentResult(int result, String nonce) {
        // Any value other than SUCCESS or CANCELLED, including an unknown one, is reported as a
        // failure.
        if (result == PaymentResult.SUCCESS.value) {
            showSnackbar(R.string.payment_result_success);
        } else if (result == PaymentResult.CANCELLED.value) {
            showSnackbar(R.string.payment_result_cancelled);
        } else {
            showSnackbar(R.string.payment_result_failed);
        }
        // Both posts follow every outcome, so the bills and the history reload even after a failed
        // or cancelled payment.
        MainThreadBus.instance.post(new PaymentRequestEvent(null));
        MainThreadBus.instance.post(new BillUpdatedEvent());
    }

    /**
     * Asks to confirm the refund; OK sends it.
     */
    public void showRefundDialog(final RefundRequest refundRequest) {
        // The arguments fill refund_confirm in this order: tab number, customer, currency symbol,
        // then amount; the string's placeholders must follow that order.
        final ConfirmDialogFragment fragment = new ConfirmDialogFragment().configure(
                getString(R.string.refund_confirm, refundRequest.tabNumber, refundRequest.customer,
                        AppConfig.getInstance().getCurrencySymbol(), refundRequest.maxRefundAmount),
                this, false);
        // Shown at once, so its OK button exists and can be given the refund.
        fragment.showNow(getSupportFragmentManager(), "Refund");
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A listener set directly on the positive button replaces AlertDialog's
                        // own one, which would have closed the dialog, so it is dismissed here.
                        fragment.dismiss();
                        // Runs only on OK; cancelling the dialog sends nothing.
                        sendRefund(refundRequest);
                    }
                });
    }

    /**
     * Refunds the full maxRefundAmount with a form POST to the pay-update URL of the payment
     * request, sending the amount and tab number as parameters.
     */
    private void sendRefund(RefundRequest refundRequest) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        // String.valueOf sends a double such as 12.5 as "12.5" and 20 as "20.0".
        params.put("amount", String.valueOf(refundRequest.maxRefundAmount));
        // A payment request can cover several bills; the tab picks the bill.
        params.put("tabNumber", refundRequest.tabNumber);
        StringApiRequest request = new StringApiRequest(Request.Method.POST,
                ApiUrls.getInstance().getPayUpdateUrl(refundRequest.paymentRequestIdentifier),
                params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // Only the history is asked to reload here; no PaymentRequestEvent is
                        // posted after a refund.
                        hideLoading();
                        showSnackbar(R.string.refund_done);
                        MainThreadBus.instance.post(new BillUpdatedEvent());
                    }
                }, new ErrorHandler(this));
        App.getAppInstance().getRequestQueue().add(request);
    }
}
