/*
 * Shows a list of Item objects as RecyclerView rows and asks for more rows when the user scrolls
 * to the end. The constructor adds a scroll listener to the given RecyclerView. On a downward
 * scroll that reaches the last row, the listener calls OnLoadMoreListener once and sets isLoading.
 * No further call happens until the caller runs setLoaded. The adapter keeps the caller's list
 * itself, not a copy, so the caller's own changes and clear() act on the same list. Row clicks go
 * from MyViewHolder to ItemClickListener along with the row's adapter position.
 */
package com.dalmetro.boxstormmobile.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalmetro.boxstormmobile.R;
import com.dalmetro.boxstormmobile.dalmetro_objects.Item;
import com.dalmetro.boxstormmobile.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.MyViewHolder> {
    private List<Item> originalData;
    private ItemClickListener listener;
    private boolean isLoading = false;
    private int totalItemCount;
    private OnLoadMoreListener onLoadMoreListener;
    private int visibleItemCount;
    private int pastVisibleItems;


    public ItemAdapter(ArrayList<Item> inputList, final ItemClickListener listener, RecyclerView recyclerView) {
        originalData = inputList;
        this.listener = listener;

        // The RecyclerView must already have a LinearLayoutManager set before this constructor
        // runs, because the cast happens once here and the scroll listener keeps using this
        // reference.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward or sideways scrolls (dy <= 0) never start a load.
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // Example: 10 rows visible, first visible at position 40, 50 items in total:
                    // 10 + 40 >= 50, so a load starts. isLoading is set even when no listener is
                    // registered, which blocks later triggers until setLoaded.
                    if (!isLoading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new MyViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Rows beyond the list's current size are left unbound.
        if (position < originalData.size()) {
            Item item = originalData.get(position);

            holder.itemName.setText(item.getName());
            holder.itemQuantity.setText(item.getTotalQty().toString());
            holder.itemDescription.setText(item.getDescription());
            holder.itemUOM.setText(item.getDefaultUom().getAbbreviation());
            Util.INSTANCE.setItemImage(holder.imageView, item.getImageLinkList());
        }
    }

    @Override
    public int getItemCount() {
        return originalData.size();
    }

    public Item getItem(int position) {
        return originalData.get(position);
    }

    /**
     * The listener may be set after construction, because the scroll listener reads this field
     * each time it runs.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    public boolean isLoading() {
        return this.isLoading;
    }

    public void setLoaded() {
        this.isLoading = false;
    }

    /**
     * Holds the item count read at the last downward scroll, not the live size, and is 0 until
     * such a scroll happens.
     */
    public int getTotalItemCount() {
        return this.totalItemCount;
    }

    /**
     * This empties the list the caller passed in, then redraws every row.
     */
    public void clear() {
        originalData.clear();
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView itemName;
        public TextView itemQuantity;
        public TextView itemDescription;
        public TextView itemUOM;
        public ImageView imageView;

        private ItemClickListener listener;

        public MyViewHolder(View view, ItemClickListener listener) {
            super(view);
            this.listener = listener;
            view.setOnClickListener(this);
            itemName = view.findViewById(R.id.list_item_name);
            itemQuantity = view.findViewById(R.id.list_item_quantity);
            itemUOM = view.findViewById(R.id.list_item_uom);
            itemDescription = view.findViewById(R.id.list_item_description);
            imageView = view.findViewById(R.id.list_item_image);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION while an adapter update is pending.
            listener.recyclerViewListClicked(view, this.getAdapterPosition());
        }
    }
}
