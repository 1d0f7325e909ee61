/*
 * Shows a JSON array of records in a RecyclerView, one item_record row per element. Subclasses
 * choose which numeric field the amount column shows by passing its key to the constructor.
 * setItems swaps in a whole new array and redraws every row, while BillsAdapter appends to items
 * and reports the single insertion itself.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;
import au.com.selrenor.android.merchant.R;

/**
 * Rows backed by the JSON objects of one array: tab number, customer and one amount of each.
 */
public abstract class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    /**
     * Never null, because it starts empty and setItems turns null into an empty array, so counting
     * and binding need no null check.
     */
    protected JSONArray items = new JSONArray();

    private final String amountKey;

    /**
     * @param amountKey the record's amount that its row shows, e.g. "billAmount"
     */
    protected RecordAdapter(String amountKey) {
        this.amountKey = amountKey;
    }

    /**
     * Replaces the rows; null (the loader's data released) empties the list.
     */
    public void setItems(JSONArray items) {
        this.items = items == null ? new JSONArray() : items;
        // The whole array may differ, so every row is redrawn rather than diffed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        // Each element is expected to be a JSON object; a missing tab number or customer shows as
        // empty text, and a missing amount as 0.
        JSONObject record = items.optJSONObject(position);
        View v = holder.itemView;
        ((TextView) v.findViewById(R.id.record_tab)).setText(
                v.getContext().getString(R.string.record_tab, record.optString("tabNumber", "")));
        ((TextView) v.findViewById(R.id.record_customer)).setText(record.optString("customer", ""));
        ((TextView) v.findViewById(R.id.record_amount)).setText(
                v.getContext().getString(R.string.record_amount,
                        AppConfig.getInstance().getCurrencySymbol(), record.optDouble(amountKey, 0.0D)));
    }

    public static class RecordViewHolder extends RecyclerView.ViewHolder {

        public RecordViewHolder(View itemView) {
            super(itemView);
        }
    }
}
