/*
 * Shared base for store list adapters, holding the store list and the owning activity. It offers a
 * page append and a full list replacement, each sending RecyclerView the matching change notice,
 * and leaves row creation and binding to subclasses.
 */
package adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.data.Store;

import java.util.ArrayList;

public abstract class BaseStoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<Store> stores = new ArrayList<>();
    BaseActivity activity;

    BaseStoreAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    public void addStores(ArrayList<Store> stores) {
        // Both positions are taken before addAll. Adding 10 stores to 20 already held notifies an
        // insert of 10 rows starting at position 20.
        int startPosition = this.stores.size();
        int endPosition = this.stores.size() + stores.size();

        this.stores.addAll(stores);
        this.notifyItemRangeInserted(startPosition, endPosition - startPosition);
    }

    /** The stores held, without any footer row: the next page starts after them. */
    public int getStoreCount() {
        return stores.size();
    }

    public void setStores(ArrayList<Store> stores) {
        this.stores = stores;
        this.notifyDataSetChanged();
    }
}
