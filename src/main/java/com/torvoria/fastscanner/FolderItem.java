/*
 * Holds one folder or image entry: its name, path, date and an optional thumbnail bitmap, plus two
 * UI flags that the adapters read, one for checkbox visibility and one for selection.
 */
package com.torvoria.fastscanner;

import android.graphics.Bitmap;

import java.util.Date;

public class FolderItem {
    private String folder_name;
    private String folder_path;
    private Date folder_date;
    private Bitmap bitmap;
    /**
     * The adapters and the activity change these flags in place, and a change shows only after the
     * owning adapter is notified.
     */
    private boolean isVisible, isSelected;

    public FolderItem(String folder_name, String folder_path, Date folder_date, Bitmap bitmap){
        this.folder_name = folder_name;
        this.folder_path = folder_path;
        this.folder_date = folder_date;
        this.bitmap=bitmap;
        // The other two constructors leave both flags at Java's default of false and the bitmap
        // null.
        isVisible = false;
        isSelected = false;
    }
    public FolderItem(String folder_name, String folder_path, Date folder_date){
        this.folder_name = folder_name;
        this.folder_path = folder_path;
        this.folder_date = folder_date;
    }

    public FolderItem(String folder_name, String folder_path) {
        this.folder_name = folder_name;
        this.folder_path = folder_path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getFolder_name() {
        return folder_name;
    }

    public String getFolder_path() {
        return folder_path;
    }

    public Date getFolder_date() {
        return folder_date;
    }

    public void setFolder_name(String folder_name) {
        this.folder_name = folder_name;
    }


    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
