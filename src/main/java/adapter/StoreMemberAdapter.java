/*
 * Lists stores with their member gift and a join button, using the stores list and the activity
 * inherited from BaseStoreAdapter. onBindViewHolder hands each row to its holder's bindStore.
 * bindStore reads the store at the holder's current position, fills the image, name, gift and
 * tags, and styles the button by membership. It also sets a row click that acts only for
 * non-members. Joining opens UrlActivity on the store's join page with request code 28, so the
 * result comes back to the activity.
 */
package adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.UrlActivity;
import com.teltatro.alley.data.Store;
import com.teltatro.alley.data.StoreMemberGift;

public class StoreMemberAdapter extends BaseStoreAdapter {

    public StoreMemberAdapter(BaseActivity activity) {
        super(activity);
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StoreMemberViewHolder) {
            StoreMemberViewHolder viewHolder = (StoreMemberViewHolder)holder;
            viewHolder.bindStore();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the inherited activity rather than the parent's context.
        View view = LayoutInflater.from(activity).inflate(R.layout.store_member_list_item, parent, false);
        return new StoreMemberViewHolder(view);
    }

    private class StoreMemberViewHolder extends RecyclerView.ViewHolder {
        /**
         * The whole row, which receives the click; the add-member button has no listener of its
         * own.
         */
        View rootView;
        ImageView storeImage;
        TextView storeName;
        TextView productName;
        TextView featureTag;
        TextView adLabel;
        TextView addMemberButton;
        StoreMemberViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            storeImage = itemView.findViewById(R.id.store_image);
            storeName = itemView.findViewById(R.id.store_name);
            productName = itemView.findViewById(R.id.product_name);
            featureTag = itemView.findViewById(R.id.feature_tag);
            adLabel = itemView.findViewById(R.id.ad_label);
            addMemberButton = itemView.findViewById(R.id.add_member_button);
        }

        /**
         * Without a member gift, or without its tags, productName and featureTag are cleared, so a
         * recycled row shows nothing from its previous store.
         */
        private void bindStore() {
            // Uses the current adapter position, not the position passed to onBindViewHolder.
            final Store store = stores.get(getAdapterPosition());
            com.bumptech.glide.Glide.with(activity)
                    .load(store.getImage())
                    .placeholder(R.drawable.img_lcard_default)
                    .error(R.drawable.img_lcard_default)
                    .into(storeImage);
            storeName.setText(store.getStoreName());
            if(store.getStoreMemberGift() != null && !store.getStoreMemberGift().isEmpty()) {
                // Only the first gift is shown.
                StoreMemberGift storeMemberGift = store.getStoreMemberGift().get(0);
                productName.setText(storeMemberGift.getName());
                if(storeMemberGift.getFeatureTag() != null) {
                    StringBuilder sb = new StringBuilder();
                    // Each tag becomes its own line starting with "・", so tags "A" and "B" give
                    // "・A", a newline, then "・B".
                    for (String member : storeMemberGift.getFeatureTag()) {
                        if (sb.length() != 0) {
                            sb.append("\n");
                        }
                        sb.append("・");
                        sb.append(member);
                    }
                    featureTag.setText(sb);
                } else {
                    featureTag.setText("");
                }
            } else {
                productName.setText("");
                featureTag.setText("");
            }
            // Only stores with member info get button styling and a click listener here.
            if (store.getStoreMember() != null) {
                final boolean isMember = store.getStoreMember().isMember();
                TextView textView;
                // Members see a grey "get" button and no ad label; non-members see the ad label
                // and a coloured "add" button with white text.
                if(isMember) {
                    adLabel.setVisibility(View.GONE);
                    addMemberButton.setBackgroundResource(R.drawable.bg_gray234_radius_5);
                    addMemberButton.setText(activity.getString(R.string.btn_store_member_get));
                    textView = addMemberButton;
                    textView.setTextColor(Color.parseColor("#B0B0B0"));
                }
                else {
                    adLabel.setVisibility(View.VISIBLE);
                    addMemberButton.setBackgroundResource(R.drawable.bg_cr01_radius_5);
                    addMemberButton.setText(activity.getString(R.string.btn_store_member_add));
                    textView = addMemberButton;
                    textView.setTextColor(Color.WHITE);
                }
                // isMember and store are captured when the row is bound, so a click acts on the
                // membership state from the last bind.
                rootView.setOnClickListener((v)-> {
                    openJoinPage(isMember, store, v);
                });
            }
        }

        private void openJoinPage(boolean isMember, Store store, View view) {
            // A member is already joined, so the click does nothing.
            if(isMember) {
                return;
            }
            Intent intent = new Intent(activity, UrlActivity.class);
            intent.putExtra("title", activity.getString(R.string.title_add_store_member));
            // The join page address ends with the store id.
            intent.putExtra("url", "https://www.store.example/storemember/join/" + store.getStoreId());
            // Request code 28 identifies this result when it returns to the activity's
            // onActivityResult.
            activity.startActivityForResult(intent, 28);
        }
    }
}
