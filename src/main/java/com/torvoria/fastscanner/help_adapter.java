/*
 * Serves the three help drawables as pager pages, creating each ImageView when the pager asks for
 * its position and removing it on destroy.
 */
package com.torvoria.fastscanner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter for the help screen, one full-page image per help page.
 */
public class help_adapter extends PagerAdapter {

    private Context context;
    /**
     * Array order is page order, and getCount follows its length.
     */
    private int[] helpImages = {R.drawable.help_1, R.drawable.help_2, R.drawable.help_3};

    public help_adapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return helpImages.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // FIT_XY stretches each image to the page on both axes, without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // position stays within the array because the pager asks only for positions below
        // getCount.
        imageView.setImageResource(helpImages[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
