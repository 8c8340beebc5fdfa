/*
 * Renders store items as rows with an image and a description, and forwards taps to a listener. A
 * tap anywhere on the row reports onStoreItemClicked. A separate details button reports
 * onStoreItemDetailsClicked and is shown only for StoreItemCard items. The items list is passed in
 * once and held by reference.
 */
package app.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.StoreItem;
import ru.bravevan.preference.model.StoreItemCard;

public class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<StoreItem> items;
    public OnStoreItemClickListener listener;

    public StoreAdapter(List<StoreItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store, parent, false);
            return new StoreItemViewHolder(view);
        }
        Log.e("StoreAdapter", "unexpected view type");
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == 0) {
            final StoreItem item = this.items.get(position);
            final StoreItemViewHolder itemHolder = (StoreItemViewHolder) holder;

            itemHolder.bind(item);
            // Both listeners are replaced on each bind, so a recycled row reports the item at its
            // current position, not the one it showed before.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onStoreItemClicked(StoreAdapter.this, item);
                    }
                }
            });
            // The details button is found on each bind instead of being cached in the holder.
            ImageButton detailsBtn = itemHolder.itemView.findViewById(R.id.store_item_btnDetails);
            detailsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onStoreItemDetailsClicked(StoreAdapter.this, item);
                    }
                }
            });
            // GONE rather than INVISIBLE, so rows for other items do not reserve space for the
            // button.
            detailsBtn.setVisibility(item instanceof StoreItemCard ? View.VISIBLE : View.GONE);
        } else {
            Log.e("StoreAdapter", "unexpected view type");
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Both callbacks receive the adapter and the tapped item; while listener is null, taps are
     * dropped.
     */
    public interface OnStoreItemClickListener {
        void onStoreItemClicked(StoreAdapter adapter, StoreItem item);
        void onStoreItemDetailsClicked(StoreAdapter adapter, StoreItem item);
    }

    private class StoreItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView description;

        StoreItem item;

        StoreItemViewHolder(View itemView) {
            super(itemView);
            image = (ImageView)itemView.findViewById(R.id.store_item_fore);
            description = (TextView)itemView.findViewById(R.id.store_item_description);
        }

        public void bind(StoreItem item) {
            this.item = item;
            this.description.setText(this.item.description);
            // imageId is used as a drawable resource id.
            this.image.setImageResource(this.item.imageId);
        }
    }
}
