/*
 * Presents a full-height bottom sheet showing a QR code for the URL passed in arguments, with
 * merchant, branch and bill amount, and polls the server for the payment outcome. onCreateDialog
 * builds and configures the sheet, then onQrUrlAvailable either dismisses it (no URL) or fills the
 * views. Filling the views starts polling on a Handler and renders the QR bitmap on a background
 * AsyncTask. Each poll sends a GET for the payment status. Once the result is neither awaiting
 * state, polling stops, the hosting BillActivity receives the result and nonce, and the sheet
 * dismisses. onDismiss cancels any pending poll.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import app.core.AnalyticsManager;
import app.core.AppConfig;
import app.core.DeviceUtils;
import app.core.Logger;
import account.AccountStore;
import app.data.PaymentResult;
import app.net.JsonObjectRequest;
import app.net.ApiUrls;
import app.net.ErrorHandler;
import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.R;
import au.com.selrenor.android.merchant.activity.BillActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.segment.analytics.Properties;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QrPaymentDialogFragment extends BottomSheetDialogFragment {

    /**
     * Read from the QRCodeImageUrl argument. It is encoded into the image and also used to build
     * the status-check URL.
     */
    private String qrCodeUrl;
    private View contentView;
    private Runnable pollRunnable;
    /**
     * The sheet built in onCreateDialog. The close button and the missing-URL path dismiss it
     * directly.
     */
    private Dialog dialog;
    /**
     * Created in startPolling on the calling thread's looper, the main thread when reached from
     * onCreateDialog.
     */
    private Handler handler;
    /**
     * The runnable increments pollCount before testing pollCount < MAX_POLLS, so at most 44 status
     * requests are sent. The first goes at about 2 s, the last at about 88 s; at 90 s the count
     * reaches 45 and polling stops.
     */
    private final int MAX_POLLS = 45;
    private int pollCount;
    /**
     * True from startPolling until cancelPendingPoll runs, which makes repeated cancels harmless.
     * It stays true after the runnable stops itself at MAX_POLLS.
     */
    private boolean polling;

    /**
     * A static class holding the fragment weakly, so the pending background work does not keep the
     * fragment alive.
     */
    private static class QrCodeTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<QrPaymentDialogFragment> fragmentRef;

        QrCodeTask(QrPaymentDialogFragment qrPaymentDialogFragment) {
            this.fragmentRef = new WeakReference<>(qrPaymentDialogFragment);
        }

        protected Bitmap generateQrBitmap(String... urls) {
            QrPaymentDialogFragment f = fragmentRef.get();
            // Runs on the worker thread. The dimension resource is converted through dpToPx into
            // the square pixel size requested from the encoder.
            int size = DeviceUtils.dpToPx(f.getResources().getDimension(R.dimen.checkout_qr_size));
            try {
                Map<EncodeHintType, Object> hints = new HashMap<>();
                // The quiet zone around the code is set to 2 modules.
                hints.put(EncodeHintType.MARGIN, 2);
                BitMatrix bitMatrix = new QRCodeWriter().encode(urls[0], BarcodeFormat.QR_CODE, size, size, hints);
                int foregroundColor = f.getResources().getColor(R.color.black);
                int backgroundColor = Color.WHITE;
                int matrixWidth = bitMatrix.getWidth();
                int matrixHeight = bitMatrix.getHeight();
                // Row-major pixel array where module (j, i) lands at i * width + j. For example,
                // with width 300, column 5 of row 2 is index 605.
                int[] pixels = new int[(matrixWidth * matrixHeight)];
                for (int i = 0; i < matrixHeight; i++) {
                    int offset = i * matrixWidth;
                    for (int j = 0; j < matrixWidth; j++) {
                        pixels[offset + j] = bitMatrix.get(j, i)
                                ? foregroundColor
                                : backgroundColor;
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
                return bitmap;
            } catch (Exception e) {
                // Any encoding or resource failure is logged and yields null. The post-execute
                // step then sets a null bitmap and still hides the spinner.
                Logger.log(e);
                return null;
            }
        }

        protected void showBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            QrPaymentDialogFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            // UI updates are skipped if the fragment has been collected or is being removed.
            if (fragment != null && !fragment.isRemoving()) {
                ((ImageView) fragment
                        .contentView
                        .findViewById(R.id.checkout_qr)).setImageBitmap(bitmap);
                fragment
                        .contentView
                        .findViewById(R.id.loadingSpinner).setVisibility(View.GONE);
            }
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return generateQrBitmap(strings);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work starts, to show the loading
            // spinner.
            fragmentRef.get()
                    .contentView
                    .findViewById(R.id.loadingSpinner).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires contentView and qrCodeUrl to be set, which onCreateDialog and onQrUrlAvailable do
     * first.
     */
    private void populateViews() {
        ((TextView) contentView
                .findViewById(R.id.merchant_name)).setText(AccountStore.getInstance().getMerchantName());

        ((TextView) contentView
                .findViewById(R.id.branch_name)).setText(AccountStore.getInstance().getBranchName());

        if (getArguments() != null) {
            // totalBillAmount falls back to 0.0 when the key is absent.
            double billAmt = getArguments().getDouble("totalBillAmount");
            ((TextView) contentView
                    .findViewById(R.id.qr_bill_amount))
                    .setText(getString(R.string.qr_bill_amount, AppConfig
                            .getInstance()
                            .getCurrencySymbol(), billAmt));
        }

        contentView
                .findViewById(R.id.close_qr)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing the sheet reaches onDismiss, which cancels polling.
                        dialog.dismiss();
                    }
                });

        // Polling is started before the QR image is generated; the first status request goes out 2
        // seconds later.
        startPolling();
        loadQrCode(qrCodeUrl);
    }

    /**
     * Only removes a queued poll. A status request already sent still completes, and its response
     * is ignored if getActivity() no longer returns a BillActivity.
     */
    private void cancelPendingPoll() {
        if (polling) {
            polling = false;
            handler.removeCallbacks(pollRunnable);
        }
    }

    private void onQrUrlAvailable() {
        // Without arguments or a URL the sheet is dismissed immediately: no views are filled and
        // no polling starts.
        if (getArguments() != null && getArguments().getString("QRCodeImageUrl") != null) {
            qrCodeUrl = getArguments().getString("QRCodeImageUrl");
            populateViews();
        } else {
            dialog.dismiss();
        }
    }

    private void checkPaymentStatus() {
        // The status endpoint is derived from the same URL encoded in the QR code.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                ApiUrls.getInstance().getPaymentRequestDeeplinkWithLink(qrCodeUrl),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        // Responses are acted on only while hosted by a BillActivity. After
                        // detach, getActivity() is null and the response is dropped.
                        if (QrPaymentDialogFragment.this.getActivity() instanceof BillActivity) {
                            try {
                                int result = response.getInt("result");
                                String nonce = response.optString("nonce", "");
                                // A result equal to AWAIT_BILL_AMOUNT or AWAIT_CHARGE keeps
                                // polling; any other value is final. Polling is cancelled before
                                // reporting so no further request is scheduled, then the activity
                                // is told and the sheet is dismissed.
                                if (result != PaymentResult.AWAIT_BILL_AMOUNT.value && result != PaymentResult.AWAIT_CHARGE.value) {
                                    cancelPendingPoll();
                                    ((BillActivity) QrPaymentDialogFragment.this.getActivity()).onPaymentResult(result, nonce);
                                    QrPaymentDialogFragment.this.dismiss();
                                }
                            } catch (JSONException e) {
                                // A response without an integer result is logged, and the next
                                // scheduled poll tries again.
                                Logger.log(e);
                            }
                        }
                    }
                }, new ErrorHandler(null) {
            @Override
            public boolean shouldSuppressError(VolleyError error) {
                // Errors are suppressed, so a failed request is silently retried by the next poll.
                return true;
            }
        });
        // Each poll carries cookies and skips the cache, so a cached awaiting status cannot be
        // replayed. It is queued at high priority.
        request.setSendCookie(true);
        request.setShouldCache(false);
        request.setPriority(Request.Priority.HIGH);
        App.getAppInstance()
                .getRequestQueue()
                .add(request);
    }

    private void configureBottomSheet(Dialog dialog) {
        if (dialog != null) {
            // Configuration waits for onShow, when the sheet's design_bottom_sheet view exists
            // inside the dialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (dialogInterface instanceof BottomSheetDialog) {
                        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface)
                                .findViewById(com.google.android.material.R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            if (bottomSheet.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                                // On show the sheet is sized to the screen, expanded, and its peek
                                // height set to the full display height.
                                params.height = DeviceUtils.getScreenSize();
                                bottomSheet.setLayoutParams(params);
                            }
                            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                            if (behavior != null) {
                                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                // The sheet opens expanded, and the peek height equals the display
                                // height, so the collapsed state is as tall as the screen.
                                behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
                            }
                        }
                    }
                }
            });
        }
    }

    // Polls the payment status every 2 seconds, at most MAX_POLLS times.
    private void startPolling() {
        // Each call resets the count and makes a fresh Handler, so calling it again restarts the
        // 44-request budget.
        pollCount = 0;
        handler = new Handler();

        pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollCount = pollCount + 1;
                if (pollCount < MAX_POLLS) {
                    checkPaymentStatus();
                    // Rescheduling happens only while under the limit, so the chain ends by itself
                    // after MAX_POLLS runs.
                    handler.postDelayed(pollRunnable, 2000);
                }
            }
        };
        polling = true;
        handler.postDelayed(pollRunnable, 2000);
    }

    public void loadQrCode(String url) {
        // A new task is made for each call, since an AsyncTask instance can execute only once.
        new QrCodeTask(this).execute(url);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Pending polls are cancelled before the superclass handles dismissal, so no further
        // status request is scheduled.
        cancelPendingPoll();
        super.onDismiss(dialogInterface);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            dismiss();
        }

        // A non-zero theme builds a BottomSheetDialog with that theme. Otherwise the superclass
        // creates its default sheet.
        if (getTheme() != 0) {
            dialog = new BottomSheetDialog(getActivity(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        configureBottomSheet(dialog);
        Properties properties = new Properties();

        // Records the presentation with the analytics manager, using empty properties.
        AnalyticsManager.getInstance().identify(getString(R.string.seg_event_qr_payment_presented), properties);

        contentView = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.layout_checkout_qr, null);

        // The keyboard is kept hidden while the sheet is up.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The title feature must be requested before setContentView adds content to the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

        // Called last, after contentView is attached, because populateViews looks its views up
        // there.
        onQrUrlAvailable();

        return dialog;
    }

}
