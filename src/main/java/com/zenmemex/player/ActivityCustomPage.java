/*
 * Shows a web page in a WebView, loading the URL from the destination_url extra and showing an
 * upper-case title from page_title in the custom action bar; the info icon, turned into a close
 * icon, finishes the activity.
 */
package com.zenmemex.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

public class ActivityCustomPage extends Activity {
    
    private WebView webView;
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Crashlytics.start(this);
        
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.activity_custom_page);
        
        try {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.action_bar);
            getActionBar().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor("#"
                            + getResources().getString(
                                    R.string.app_base_color))));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
        ImageView iconStationInfo = (ImageView)findViewById(R.id.icon_info);
        if (iconStationInfo != null) {
            iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_close));
            iconStationInfo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        
        ImageView iconMenu = (ImageView)findViewById(R.id.icon_menu);
        if (iconMenu != null) {
            iconMenu.setVisibility(View.GONE);
        }
        
        TextView abStationSlogan = (TextView)findViewById(R.id.actionbar_text_station_slogan);
        // Titles are cut to 35 characters: a 50-character title shows its first 35, and a
        // 12-character one shows whole.
        int sloganLength = 35;
        if (getIntent().getStringExtra("page_title") != null) {
            if (getIntent().getStringExtra("page_title").length() < 35) {
                sloganLength = getIntent().getStringExtra("page_title").length();
            } 
            abStationSlogan.setText(getIntent().getStringExtra("page_title").substring(0, sloganLength).toUpperCase(Locale.ENGLISH));
        }
        
        webView = (WebView) findViewById(R.id.custom_page_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with the scale of 1, the wide viewport and overview mode, these settings open
        // the page zoomed out to its full width.
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR );
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setInitialScale(1);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
         }
        });
        // Lets the layout behind show through wherever the page draws no background.
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        // The page comes only from the destination_url extra of the starting intent.
        webView.loadUrl(getIntent().getStringExtra("destination_url"));
        
    }
}
