/*
 * Shows document folders in a RecyclerView as either list rows or grid cells, picking the layout
 * from the grid's current span count, and lets the caller narrow the rows by name through its
 * Filter. Every row reflects two flags on its FolderItem: whether the checkbox icon shows and
 * whether it is drawn checked. showCheckBoxes, hideCheckBoxes and selectAll change those flags on
 * the currently shown list and then redraw. Row taps are only forwarded to the listener with the
 * position and checkbox view, so the caller decides what a tap does.
 */
package com.torvoria.fastscanner;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DocsAdapter extends RecyclerView.Adapter<DocsAdapter.ItemViewHolder> implements Filterable {

    private static final int VIEW_TYPE_SMALL = 1;
    private static final int VIEW_TYPE_BIG = 2;
    public static final int SPAN_COUNT_ONE = 1;
    public static final int SPAN_COUNT_THREE = 3;
    /**
     * mItems is the list currently shown and may be a filtered subset; mItemsFull is the list the
     * filter searches.
     */
    private List<FolderItem> mItems,mItemsFull;
    private Context context;
    private GridLayoutManager mLayoutManager;
    private OnContextItemListener onContextItemListener;


    public DocsAdapter(Context context, List<FolderItem> items, GridLayoutManager layoutManager, OnContextItemListener onContextItemListener) {
        this.context = context;
        mItems = items;
        mLayoutManager = layoutManager;
        // Both fields start as the same list object, so until a filter runs the shown list is the
        // caller's own list.
        mItemsFull = items;
        this.onContextItemListener = onContextItemListener;

    }

    @Override
    public int getItemViewType(int position) {

        //Returns a Integer to differentiate between the two possible views.
        if (mLayoutManager.getSpanCount() == SPAN_COUNT_ONE) {

            // A span count of 1 yields the list layout; any other count, such as 3, yields the
            // grid layout. The type is checked on every bind, so after a span change and a notify
            // the rows are created with the other layout.
            return VIEW_TYPE_BIG;
        }
        return VIEW_TYPE_SMALL;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        //Returns the view according to the viewType.
        if (viewType == VIEW_TYPE_BIG) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.docs_list_view, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.docs_grid_view, parent, false);
        }
        return new ItemViewHolder(view, viewType,onContextItemListener);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        Log.d("DocsAdapter", "onBindViewHolder: ");
        FolderItem item = mItems.get(position);
        holder.title.setText(item.getFolder_name());
        // String.valueOf shows the Date's default toString text, or the word null when the item
        // has no date.
        holder.date.setText(String.valueOf(item.getFolder_date()));
        holder.docs_icon.setImageBitmap(item.getBitmap());

        // Visibility and checked state are set on every bind, in both branches, because a recycled
        // holder keeps whatever the previous item left.
        if(item.isVisible()){
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        else{
            holder.checkBox.setVisibility(View.GONE);
        }

        if(item.isSelected()){
            holder.checkBox.setImageResource(R.drawable.ic_check_box_full_24dp);
        }
        else{
            holder.checkBox.setImageResource(R.drawable.ic_check_box_empty_24dp);
        }

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title,date;
        ImageView docs_icon,checkBox;
        OnContextItemListener onContextItemListener;

        ItemViewHolder(View itemView, int ViewType, OnContextItemListener onContextItemListener) {
            super(itemView);

            //Finds the views according to the ViewType.
            if (ViewType == VIEW_TYPE_BIG) {
                title = itemView.findViewById(R.id.docs_name);
                date = itemView.findViewById(R.id.docs_date);
                docs_icon = itemView.findViewById(R.id.docs_icon);
                checkBox = itemView.findViewById(R.id.docCheckBox);
                this.onContextItemListener = onContextItemListener;

            } else {
                title = itemView.findViewById(R.id.docs_name);
                date = itemView.findViewById(R.id.docs_date);
                docs_icon = itemView.findViewById(R.id.docs_icon);
                checkBox = itemView.findViewById(R.id.docCheckBox);
                this.onContextItemListener = onContextItemListener;
            }
            // The whole row is clickable, not just the checkbox icon; getAdapterPosition is read
            // at click time so it matches the row's current place.
            itemView.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View view) {
            onContextItemListener.onCheckBoxChangeListener(getAdapterPosition(), checkBox);
        }
    }

    public void showCheckBoxes(){
        // Only items in the current, possibly filtered, list are changed.
        for(FolderItem folderItem : mItems){
            folderItem.setVisible(true);
        }
        notifyDataSetChanged();
    }

    public void hideCheckBoxes(){
        for(FolderItem folderItem : mItems){
            // Hiding also clears selection, so selection mode starts again with nothing checked.
            folderItem.setVisible(false);
            folderItem.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll(boolean isSelected){
        for(FolderItem folderItem : mItems){
            folderItem.setSelected(isSelected);
        }
        notifyDataSetChanged();
    }

    /**
     * The item at a position of the current list, which the filter may have narrowed.
     */
    public FolderItem getItem(int position){
        return mItems.get(position);
    }

    public interface OnContextItemListener{
        void onCheckBoxChangeListener(int position, ImageView imageView);
    }

    @Override
    public Filter getFilter() {
        return exampleFilter;
    }

    /**
     * Returned by getFilter; its results replace mItems in publishResults, which Android's Filter
     * calls on the main thread.
     */
    private Filter exampleFilter = new Filter(){

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // An empty query restores the full list. Otherwise an item matches when its name
            // contains the query, ignoring case; for example "rec" matches "Receipt_01". This runs
            // on a worker thread, so mItems changes only in publishResults.
            List<FolderItem> results;
            if (charSequence.toString().isEmpty()) {
                results = mItemsFull;
            } else {
                List<FolderItem> filteredList = new ArrayList<>();

                for (FolderItem folderitem : mItemsFull) {
                    if (folderitem.getFolder_name().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        filteredList.add(folderitem);
                    }
                }
                results = filteredList;
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = results;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // For an empty query this reassigns the full list, undoing any earlier narrowing.
            mItems = (ArrayList<FolderItem>) filterResults.values;
            Log.d("publishResults", "Results : " + filterResults.count);
            notifyDataSetChanged();
        }
    };

}
