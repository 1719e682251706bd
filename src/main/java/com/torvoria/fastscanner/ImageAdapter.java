package com.torvoria.fastscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter for the pages of a batch, one image path per page. A tap on a page reports its
 * position, so the page can be opened for editing.
 */
public class ImageAdapter extends PagerAdapter {

    // Pages are decoded at most this many pixels tall.
    private static final int MAX_PAGE_HEIGHT = 1000;
    private Context context;
    private ArrayList<String> imgPaths;
    private OnImageClickListener onImageClickListener;

    public ImageAdapter(Context context, ArrayList<String> imgPaths, OnImageClickListener onImageClickListener) {
        this.context = context;
        this.imgPaths = imgPaths;
        this.onImageClickListener = onImageClickListener;
    }

    @Override
    public int getCount() {
        return imgPaths.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(decodeScaledDown(imgPaths.get(position), MAX_PAGE_HEIGHT));

        imageView.setOnClickListener(v -> onImageClickListener.onImageClick(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so a replaced path shows its new image.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    /**
     * Decodes the image at path, halved as often as needed to be at most maxHeight pixels tall. The
     * bounds are read first, so the full-size image is never decoded.
     */
    static Bitmap decodeScaledDown(String path, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }
}
