/*
 * Builds the store's service icons from two parallel string arrays of keys and labels. Through
 * reflection it keeps only the keys whose matching getter on the Service object returns a
 * non-empty string. Binding looks up a drawable named after each key and sizes each cell so up to
 * five fill the screen width. With more than five, cells get narrower so part of the next one
 * shows.
 */
package adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Service;

import java.lang.reflect.Method;
import java.util.ArrayList;

import util.AppUtils;

public class StoreServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filled once in the constructor from loadServices, and never changed after that.
     */
    private ArrayList<ServiceItem> items;
    private BaseActivity activity;
    private Service service;


    public StoreServiceAdapter(BaseActivity activity, Service service) {
        items = new ArrayList<>();
        this.activity = activity;
        this.service = service;
        loadServices();
    }

    /**
     * Key i and label i must line up, because the label is read from the second array at the same
     * index.
     */
    private void loadServices() {

        String key[] = activity.getResources().getStringArray(R.array.store_service_list);
        String name[] = activity.getResources().getStringArray(R.array.store_service_name_list);
        try {
            Class<?> cls = Class.forName("com.teltatro.alley.data.Service");
            for (int i = 0; i < key.length; i++) {
                String method = key[i];
                // Upper-cases the first letter of each key to form a getter name; for example, the
                // key "parking" becomes "getParking".
                String function = String.format("get%s", method.substring(0, 1).toUpperCase() + method.substring(1));
                // getDeclaredMethod throws when no such getter exists. The catch then stops the
                // loop, and only the items added so far are kept.
                Method getMethod = cls.getDeclaredMethod(function);
                // The getter's return value is cast to String, so a getter with any other return
                // type ends the loop in the catch.
                String object = (String) getMethod.invoke(service);
                if(object != null && !TextUtils.isEmpty(object)){
                    items.add(new ServiceItem(key[i], name[i]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceViewHolder) {
            ServiceViewHolder viewHolder = (ServiceViewHolder)holder;
            ServiceItem item = items.get(position);

            // getIdentifier returns 0 when no drawable named "ic_store_" plus the key exists. In
            // that case the image keeps whatever it showed before, which matters for recycled
            // holders.
            int drawableId = activity.getResources().getIdentifier("ic_store_" + item.key, "drawable", activity.getPackageName());
            if(drawableId != 0) {
                viewHolder.image.setImageResource(drawableId);
            }
            viewHolder.title.setText(item.label);

            // Cell width example on a 1080-pixel screen: 3 items give 1080/3 = 360 px each, while
            // 7 items give 1080/5.4 = 200 px each.
            double size = activity.getResources().getDisplayMetrics().widthPixels;
            if(items.size() < 5) {
                size /= items.size();
            }else{
                size /= 5.4;
            }
            // The width is truncated to whole pixels, and the height is fixed at 80 dp converted
            // to pixels.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)size, AppUtils.dpToPx(80, activity));
            viewHolder.cell.setLayoutParams(params);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_detail_service_item, viewGroup, false);

        return new ServiceViewHolder(view);
    }


    private class ServiceViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        View cell;

        ServiceViewHolder(@NonNull View itemView) {
            super(itemView);
            cell = itemView.findViewById(R.id.cell);
            image = itemView.findViewById(R.id.service_image);
            title = itemView.findViewById(R.id.service_title);
        }
    }

    private class ServiceItem {

        String key;
        String label;

        ServiceItem(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

}
