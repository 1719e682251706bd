/*
 * Lists folders in a RecyclerView as rows or grid cells, depending on the grid's span count, and
 * binds only each folder's name. Taps on a cell's options icon, not on the whole cell, go to the
 * listener with the tapped view and the adapter position, and the caller decides what happens
 * next.
 */
package com.torvoria.fastscanner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ItemViewHolder> {

    private static final int VIEW_TYPE_SMALL = 1;
    private static final int VIEW_TYPE_BIG = 2;
    public static final int SPAN_COUNT_ONE = 1;
    public static final int SPAN_COUNT_THREE = 3;
    private List<FolderItem> mItems;
    private GridLayoutManager mLayoutManager;
    private OnMenuNoteListener onMenuNoteListener;

    public FolderAdapter(List<FolderItem> items, GridLayoutManager layoutManager, OnMenuNoteListener onMenuNoteListener) {

        mItems = items;
        mLayoutManager = layoutManager;
        this.onMenuNoteListener = onMenuNoteListener;
    }

    @Override
    public int getItemViewType(int position) {

        //Returns a Integer to differentiate between the two possible views.
        if (mLayoutManager.getSpanCount() == SPAN_COUNT_ONE) {

            // A span count of 1 picks folder_list_view and any other count picks folder_grid_view.
            // The type is checked again on every bind.
            return VIEW_TYPE_BIG;
        }
        return VIEW_TYPE_SMALL;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        //Returns the view according to the viewType.
        if (viewType == VIEW_TYPE_BIG) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_view, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_grid_view, parent, false);
        }

        // The listener is handed to each holder, which keeps its own reference for clicks.
        return new ItemViewHolder(view, viewType, onMenuNoteListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

        // Only the title is set. The caller's list is used directly, so the caller's changes
        // appear after a notify.
        FolderItem item = mItems.get(position);
        holder.title.setText(item.getFolder_name());

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        ImageView folder_options;
        OnMenuNoteListener onMenuNoteListener;

        ItemViewHolder(View itemView, int ViewType, OnMenuNoteListener onMenuNoteListener) {
            super(itemView);

            //Finds the views according to the ViewType.
            if (ViewType == VIEW_TYPE_BIG) {
                title = itemView.findViewById(R.id.folder_name);
                folder_options = itemView.findViewById(R.id.folder_options);
                this.onMenuNoteListener = onMenuNoteListener;

            } else {
                title = itemView.findViewById(R.id.folder_name);
                folder_options = itemView.findViewById(R.id.folder_options);
                this.onMenuNoteListener = onMenuNoteListener;
            }
            // Only the options icon gets a click handler, so both layouts must contain the
            // folder_name and folder_options ids.
            folder_options.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View view) {
            // The icon view is passed so the caller knows which icon was tapped, and the position
            // is read at click time so it matches the current row.
            onMenuNoteListener.onMenuNoteClick(view, getAdapterPosition());
        }
    }

    public interface OnMenuNoteListener{
        void onMenuNoteClick(View view, int position);
    }
}
