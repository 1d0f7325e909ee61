package adapter;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialogs.InvoiceDialogFragment;

/**
 * Paid bills: tab number, customer and total paid of each. Tapping a row opens its receipt
 * (InvoiceDialogFragment).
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

    public InvoicesAdapter() {
        super("totalPaid");
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final JSONObject invoice = items.optJSONObject(position);
        View v = holder.itemView;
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
