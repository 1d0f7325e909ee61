package adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

/**
 * Rows backed by the JSON objects of one array.
 */
public abstract class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    protected JSONArray items = new JSONArray();

    /**
     * Replaces the rows; null (the loader's data released) empties the list.
     */
    public void setItems(JSONArray items) {
        this.items = items == null ? new JSONArray() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public static class RecordViewHolder extends RecyclerView.ViewHolder {

        public RecordViewHolder(View itemView) {
            super(itemView);
        }
    }
}
