/*
 * Shows help pages in a ViewPager, with a bottom banner ad and an interstitial ad. The
 * interstitial is requested at start and again each time one is closed. Any scroll of the pager
 * shows it once it has finished loading.
 */
package com.torvoria.fastscanner;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class Help extends AppCompatActivity {
    ViewPager viewPager;
    private AdView bottom_banner;
    AdRequest adRequest;
    private InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.multiImageViewHelp);
        help_adapter help_adapter = new help_adapter(this);
        viewPager.setAdapter(help_adapter);
        // The SDK is initialized before the ads below are requested; the completion callback does
        // nothing.
        MobileAds.initialize(this, initializationStatus -> {
        });
        bottom_banner = findViewById(R.id.bottom_banner_help);
        loadAd();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadIntAd();

        // Reloading on close keeps an interstitial on its way for the next swipe.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadIntAd();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll callback of a swipe, and the ad is shown only if one is
                // loaded at that moment.
                displayInterstitial();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void loadAd() {
        adRequest = new AdRequest.Builder().build();
        bottom_banner.loadAd(adRequest);
    }

    private void loadIntAd() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up just closes the screen.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
