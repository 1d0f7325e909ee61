package adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;
import app.dialogs.InvoiceDialogFragment;
import au.com.selrenor.android.merchant.R;

/**
 * Paid bills. Tapping a row opens its receipt (InvoiceDialogFragment).
 */
public class InvoicesAdapter extends RecordAdapter {

    public interface OnItemCountChangedListener {
        void onItemCountChanged(int count);
    }

    private OnItemCountChangedListener onItemCountChangedListener;

    /**
     * The listener is told the current count at once, then after every change of the items.
     */
    public void setOnItemCountChangedListener(OnItemCountChangedListener listener) {
        onItemCountChangedListener = listener;
        listener.onItemCountChanged(getItemCount());
    }

    @Override
    public void setItems(JSONArray items) {
        super.setItems(items);
        if (onItemCountChangedListener != null) {
            onItemCountChangedListener.onItemCountChanged(getItemCount());
        }
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_invoice, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        final JSONObject invoice = items.optJSONObject(position);
        View v = holder.itemView;
        ((TextView) v.findViewById(R.id.record_tab)).setText(
                v.getContext().getString(R.string.record_tab, invoice.optString("tabNumber", "")));
        ((TextView) v.findViewById(R.id.record_customer)).setText(invoice.optString("customer", ""));
        ((TextView) v.findViewById(R.id.record_amount)).setText(
                v.getContext().getString(R.string.record_amount,
                        AppConfig.getInstance().getCurrencySymbol(), invoice.optDouble("totalPaid", 0.0D)));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receipt reads every value from these arguments.
                Bundle args = new Bundle();
                args.putString("tabNumber", invoice.optString("tabNumber", ""));
                args.putDouble("billAmount", invoice.optDouble("billAmount", 0.0D));
                args.putDouble("taxAmount", invoice.optDouble("taxAmount", 0.0D));
                args.putDouble("tipAmount", invoice.optDouble("tipAmount", 0.0D));
                args.putDouble("totalPaid", invoice.optDouble("totalPaid", 0.0D));
                args.putString("customer", invoice.optString("customer", ""));
                args.putString("paymentRequestIdentifier", invoice.optString("paymentRequestIdentifier", ""));
                args.putDouble("maxRefundAmount", invoice.optDouble("maxRefundAmount", 0.0D));
                InvoiceDialogFragment dialog = new InvoiceDialogFragment();
                dialog.setArguments(args);
                // Shown by the manager of the list's fragment, i.e. the bill screen's.
                dialog.show(FragmentManager.findFragment(view).getParentFragmentManager(), "Invoice");
            }
        });
    }
}
