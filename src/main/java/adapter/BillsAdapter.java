package adapter;

import org.json.JSONObject;

/**
 * Open bills: tab number, customer and bill amount of each.
 */
public class BillsAdapter extends RecordAdapter {

    public BillsAdapter() {
        super("billAmount");
    }

    public void addBill(JSONObject bill) {
        items.put(bill);
        notifyItemInserted(items.length() - 1);
    }
}
