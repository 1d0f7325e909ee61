package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import app.core.AppConfig;
import au.com.selrenor.android.merchant.R;

/**
 * Open bills: tab number, customer and bill amount of each.
 */
public class BillsAdapter extends RecordAdapter {

    public void addBill(JSONObject bill) {
        items.put(bill);
        notifyItemInserted(items.length() - 1);
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bill, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        JSONObject bill = items.optJSONObject(position);
        View v = holder.itemView;
        ((TextView) v.findViewById(R.id.record_tab)).setText(
                v.getContext().getString(R.string.record_tab, bill.optString("tabNumber", "")));
        ((TextView) v.findViewById(R.id.record_customer)).setText(bill.optString("customer", ""));
        ((TextView) v.findViewById(R.id.record_amount)).setText(
                v.getContext().getString(R.string.record_amount,
                        AppConfig.getInstance().getCurrencySymbol(), bill.optDouble("billAmount", 0.0D)));
    }
}
