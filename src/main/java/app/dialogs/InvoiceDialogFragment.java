/*
 * Builds a custom alert dialog summarising a paid bill from the fragment's arguments. It shows the
 * tab number, bill, optional tax and tip, total paid and optional customer, with amounts formatted
 * using the configured currency symbol. A close button dismisses it. A refund button appears only
 * when the arguments carry a payment request identifier and the injected refundPolicy allows
 * refunds. Pressing it packs the arguments into a RefundRequest, dismisses the dialog and asks a
 * hosting BillActivity to show its refund dialog. Arguments must be set before the dialog is
 * shown, as they are read without a null check.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.core.AppConfig;
import app.policy.RefundPolicy;
import app.refund.RefundRequest;
import au.com.selrenor.android.merchant.R;
import au.com.selrenor.android.merchant.activity.BillActivity;

public class InvoiceDialogFragment extends InjectableInvoiceDialogFragment {

    /**
     * Assigned by InvoiceDialogFragmentInjector. It is only dereferenced when
     * paymentRequestIdentifier is non-empty, because the || in the refund check short-circuits.
     */
    RefundPolicy refundPolicy;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Inflated with no parent, since the AlertDialog receives it through setView.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_invoice, null);

        String currency = AppConfig.getInstance().getCurrencySymbol();

        TextView ticketNumber = customView.findViewById(R.id.invoice_tab);
        ticketNumber.setText(args.getString("tabNumber", ""));

        TextView billAmountView = customView.findViewById(R.id.invoice_bill);
        // Missing amounts default to 0.0. For example, no billAmount argument shows the currency
        // symbol with a zero amount.
        billAmountView.setText(getString(R.string.invoice_bill_amount_,
                currency,
                args.getDouble("billAmount", 0.0D)));

        // The tax row is shown only for a US configuration with a positive taxAmount. With
        // taxAmount 0.0 or a non-US config, tax_receipt_panel keeps its layout-defined visibility.
        if (AppConfig.getInstance().isUs() && (args.getDouble("taxAmount", 0.0D) > 0.0D)) {
            TextView taxAmountView = customView.findViewById(R.id.invoice_tax);
            taxAmountView.setText(getString(R.string.invoice_tax_amount_,
                    currency,
                    args.getDouble("taxAmount", 0.0D)));
            customView.findViewById(R.id.tax_receipt_panel).setVisibility(View.VISIBLE);
        }

        // The tip row depends only on a positive tipAmount, regardless of region.
        if (args.getDouble("tipAmount", 0.0D) > 0.0D) {
            TextView tipAmountView = customView.findViewById(R.id.invoice_tip);
            tipAmountView.setText(getString(R.string.invoice_tip_amount_,
                    currency,
                    args.getDouble("tipAmount", 0.0D)));
            customView.findViewById(R.id.tip_receipt_panel).setVisibility(View.VISIBLE);
        }

        TextView totalPaidView = customView.findViewById(R.id.invoice_total_paid);
        totalPaidView.setText(getString(R.string.invoice_total_paid_,
                currency,
                args.getDouble("totalPaid", 0.0D)));

        // Unlike the tax and tip panels, the customer panel is set both ways: visible for a
        // non-empty name, gone for an empty or missing one.
        if (args.getString("customer", "").length() > 0) {
            TextView customerName = customView.findViewById(R.id.invoice_customer);
            customerName.setText(args.getString("customer", ""));
            customView.findViewById(R.id.invoice_customer_panel).setVisibility(View.VISIBLE);
        } else {
            customView.findViewById(R.id.invoice_customer_panel).setVisibility(View.GONE);
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setView(customView);

        androidx.appcompat.app.AlertDialog dialog = builder.create();

        customView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the dialog built above, the same instance returned from onCreateDialog.
                dialog.dismiss();
            }
        });

        // refundHidden is true when there is no payment request id or the policy refuses. In that
        // case the refund button is hidden and refund_info is shown.
        boolean refundHidden = args.getString("paymentRequestIdentifier", "").isEmpty() || !refundPolicy.allowsRefund();

        if (refundHidden) {
            customView.findViewById(R.id.button_refund).setVisibility(View.GONE);
            customView.findViewById(R.id.refund_info).setVisibility(View.VISIBLE);
        } else {
            customView.findViewById(R.id.button_refund).setVisibility(View.VISIBLE);
            customView.findViewById(R.id.refund_info).setVisibility(View.GONE);
            customView.findViewById(R.id.button_refund).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Arguments are re-read when clicked. maxRefundAmount falls back to 0.0 and
                    // the strings to empty when absent.
                    Bundle args = getArguments();
                    String paymentRequest = args.getString("paymentRequestIdentifier", "");
                    String tabNumber = args.getString("tabNumber", "");
                    String customer = args.getString("customer", "");
                    double maxRefundAmount = args.getDouble("maxRefundAmount", 0.0D);

                    RefundRequest refundRequest = new RefundRequest(tabNumber, maxRefundAmount,
                            customer, paymentRequest);
                    // The invoice is dismissed before the refund flow is requested.
                    dialog.dismiss();
                    requestRefund(refundRequest);

                }
            });
        }

        // Called before the dialog is shown, so the window has no title bar above the custom view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public void requestRefund(RefundRequest refundRequest) {
        // Only a BillActivity host can show the refund dialog; with any other host, or none, the
        // request is dropped.
        if ((getActivity() instanceof BillActivity)) {
            ((BillActivity)getActivity()).showRefundDialog(refundRequest);
        }
    }
}
