/*
 * Binds a document's pages to grid cells and reports a tapped cell's adapter position to the
 * listener. Each cell's check box is shown or hidden by the item's visible flag, and drawn full
 * only when the item is selected and counter is above 0. showCheckBoxes and hideCheckBoxes rewrite
 * those flags on every item of the shared list and rebind all cells.
 */
package com.torvoria.fastscanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter for the pages of one document. Each cell shows the page's bitmap and a check box that
 * follows the item's visible and selected flags.
 */
public class MainDocAdapter extends RecyclerView.Adapter<MainDocAdapter.ItemViewHolder> {

    /**
     * Held by reference, so the caller's list and this adapter see the same items and flag
     * changes.
     */
    private List<FolderItem> mItems;
    private Context context;
    private OnPhotoClickListener onPhotoClickListener;
    /**
     * 0 until a page is toggled after the check boxes are shown; until then every box binds
     * empty.
     */
    private int counter = 0;

    public MainDocAdapter(Context context, List<FolderItem> items, OnPhotoClickListener onPhotoClickListener) {
        this.context = context;
        mItems = items;
        this.onPhotoClickListener = onPhotoClickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_doc_view, parent, false);
        return new ItemViewHolder(view, onPhotoClickListener);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        FolderItem item = mItems.get(position);
        holder.page.setImageBitmap(item.getBitmap());

        if (item.isVisible()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // A selected item binds with an empty box while counter is 0, and with a full one once
        // setCounter(1) has run.
        if (counter > 0 && item.isSelected()) {
            holder.checkBox.setImageResource(R.drawable.ic_check_box_full_24dp);
        } else {
            holder.checkBox.setImageResource(R.drawable.ic_check_box_empty_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView page, checkBox;
        OnPhotoClickListener onPhotoClickListener;

        ItemViewHolder(View itemView, OnPhotoClickListener onPhotoClickListener) {
            super(itemView);
            page = itemView.findViewById(R.id.doc_page);
            checkBox = itemView.findViewById(R.id.docCheckBox);
            this.onPhotoClickListener = onPhotoClickListener;
            itemView.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION, -1, while the holder is being
            // removed, and that value reaches the listener as it is.
            onPhotoClickListener.onPhotoClicked(getAdapterPosition());
        }
    }

    /**
     * Any value above 0 lets selected items bind with a full box.
     */
    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void showCheckBoxes() {
        // Resetting counter makes every box bind empty again, even for items still selected.
        counter = 0;
        for (FolderItem folderItem : mItems) {
            folderItem.setVisible(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Hiding also clears selection, so showing the boxes again starts with nothing checked.
     */
    public void hideCheckBoxes() {
        for (FolderItem folderItem : mItems) {
            folderItem.setVisible(false);
            folderItem.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public interface OnPhotoClickListener {
        void onPhotoClicked(int position);
    }
}
