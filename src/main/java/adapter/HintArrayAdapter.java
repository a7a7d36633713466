/*
 * Offers string items to a list or spinner while keeping the last added item out of the visible
 * count, and shows that item only as hint text. The hint appears in the row whose position equals
 * the reduced count.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HintArrayAdapter extends ArrayAdapter<String> {

    private final String TAG = HintArrayAdapter.class.getSimpleName();

    public HintArrayAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        // Hides the final item from the count, so positions 0 to size-2 are regular items; with
        // four items only three are counted, and with no items this returns -1.
        return super.getCount() - 1;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only the row one past the counted range gets here, for example position 3 when four
        // items exist. Its text is cleared and the hidden item becomes the grey hint instead.
        if(position == getCount()) {
            ((TextView)view.findViewById(android.R.id.text1)).setText("");
            ((TextView)view.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
        }
        return  view;
    }
}
