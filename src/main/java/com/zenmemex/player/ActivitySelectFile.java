/*
 * Shows a list of file names that the caller passes as one pipe-separated string, and returns the
 * tapped name as the "selectedOdFile" extra with RESULT_OK, or RESULT_CANCELED when the info icon
 * is tapped. onCreate builds the action bar and the list, then calls initializeBanners, which
 * picks an advertising mode from ActivityPlayer's static config. Mode "ADN" loads a Google AdView;
 * "STN" or "SEQ" starts BannerService with a request URL and registers bannerReceiver, which shows
 * either HTML in a WebView or an image loaded through mPicasso. The receiver is unregistered
 * before each finish and again in onDestroy, with the exception swallowed when it was never
 * registered or is already gone.
 */
package com.zenmemex.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;

/*
TABLE OF CONTENTS

onCreate = Main activity entry method.
initializeBanners = Banner advertising.
bannerReceiver = Broadcast receiver bannerReceiver

*/

public class ActivitySelectFile extends Activity {
	
	/**
	 * Built per activity in onCreate, used by bannerReceiver for image banners, and shut down in
	 * onDestroy.
	 */
	private Picasso mPicasso;
	private DisplayMetrics display;
	private int displayWidth;
	private AdView mAdView;
	private ImageView customBanner;
	private WebView customScriptBanner;
	
	// local variables
	private Intent returnIntent;
	private String fileList;
	/**
	 * Static, so it is shared by every instance of this activity; onCreate clears it before
	 * refilling, so entries from an earlier launch never pile up.
	 */
	private static final ArrayList<String> theFileList = new ArrayList<String>();
	private ListView displayList;
	
	// Banner advertising
	private String cType;
	private String requestUrl;
	private Intent bannerRequestIntent;
	private String bnrImageUrl;
	private String bnrLinkUrl;
	private String bnrCodeHtml;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		
		mPicasso = new Picasso.Builder(this).build();
		
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.activity_select_ondemand_file);
		
		// init the return intent
		returnIntent = getIntent();
		
		display = getResources().getDisplayMetrics();
		displayWidth = display.widthPixels;
		
		// blank out the default title bar, and insert the custom one.
		// call is inside a try/catch in case there is no action bar.
		try { 
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
			getActionBar().setCustomView(R.layout.action_bar);
			// The colour resource must hold hex digits without the leading '#', because '#' is
			// prepended here; only the NullPointerException from a missing action bar is caught.
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));
       	} catch(NullPointerException e) { e.printStackTrace(); }
		
		ImageView iconStationInfo = (ImageView) findViewById(R.id.icon_info);
		if (iconStationInfo != null) {
			iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_close));
			iconStationInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In modes other than STN and SEQ the receiver was never registered, so
					// unregisterReceiver throws and the exception is only printed.
					try { unregisterReceiver(bannerReceiver); }
					catch (Exception e) { e.printStackTrace(); }
					
					setResult(Activity.RESULT_CANCELED, returnIntent);
		    		finish();
				}
			});
		}
		
		ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
		if (iconMenu != null) { iconMenu.setVisibility(View.GONE); }
		
		// get the file listing, as a string, from the calling activity; make an array, add items to it
		fileList = getIntent().getStringExtra("fileList");
		
		// Set the actionbar_text_station_slogan to the string resource passed in as "list_type".
		TextView abStationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
		// The "list_type" extra must be a string resource id, since it is passed straight to
		// getString.
		String myString = getResources().getString(getIntent().getIntExtra("list_type", 0));
		if (myString != null && abStationSlogan != null) { abStationSlogan.setText(myString); }
		
		theFileList.clear();
		// The pipe is escaped because split takes a regex. For example, "a.mp3|b.mp3" gives two
		// rows, "a||b" gives an empty middle row, and trailing empty tokens are dropped.
		String[] fileTokens = fileList.split("\\|");
		Collections.addAll(theFileList, fileTokens);
		
		// display the list
		displayList = (ListView) findViewById(R.id.listview);
		displayList.setAdapter(new ImageAdapterFile(this, theFileList));
		
		displayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try { unregisterReceiver(bannerReceiver); }
				catch (Exception e) { e.printStackTrace(); }
					
				// The returned value is the raw token from fileList, unchanged.
				String selectedItem = (String) displayList.getItemAtPosition(position);
				returnIntent.putExtra("selectedOdFile", selectedItem);
				setResult(Activity.RESULT_OK, returnIntent);
	    		finish();
			}
		});
		
		initializeBanners();
	}
	
	private void initializeBanners() {
		// This method sets initial visibilities and sends requests for any advertising banners we'll be displaying.
		mAdView = (AdView) findViewById(R.id.adView);
		customBanner = (ImageView) findViewById(R.id.custom_banner);
		customScriptBanner = (WebView)findViewById(R.id.custom_script_banner);
		
    	if (ActivityPlayer.config_showAds) {
    		if (ActivityPlayer.config_playerAdvertisingMode.equals("ADN")) {
    			mAdView.setVisibility(View.VISIBLE);
        		customBanner.setVisibility(View.GONE);
        		customScriptBanner.setVisibility(View.GONE);
        		
        		// request an advertisement
        		AdRequest adRequest = new AdRequest.Builder()
    								.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    								.build();
    			// The emulator is registered as a test device, so ads requested from it are test
    			// ads.
    			mAdView.loadAd(adRequest);
    		}
    		else if (ActivityPlayer.config_playerAdvertisingMode.equals("STN") || ActivityPlayer.config_playerAdvertisingMode.equals("SEQ")) { 
    			mAdView.setVisibility(View.GONE);
        		customBanner.setVisibility(View.GONE);
        		customScriptBanner.setVisibility(View.GONE);
        		// set "cType"; banner requests are always sent as cType = BNR.
        		cType = "BNR";
        		
        		// build request URL string, and then send it.
        		requestUrl = ActivityPlayer.config_adCampaignGetUrl + "?stationCallSign=" + ActivityPlayer.config_myCallSign;
    			requestUrl += "&playerAdvertisingMode=" + ActivityPlayer.config_playerAdvertisingMode;
    			requestUrl += "&ctype=" + cType;
    			requestUrl += "&adTypePos=1%7C1";
    			requestUrl += "&externalProvider=&geoCTCode=" + ActivityPlayer.config_geoCtCode + "&geoDMACode=" + ActivityPlayer.config_geoDmaCode;
    			requestUrl += "&sGenre=" + ActivityPlayer.config_sGenre;
    			
    			requestUrl += "&deviceType=" + ActivityPlayer.deviceType + "&deviceOrientation=" + ActivityPlayer.config_deviceOrientation;
    			// get the app version and add it to the string as appVer var.
    			try {
    				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    				requestUrl += "&appVer=" + pInfo.versionName;
    			} catch (PackageManager.NameNotFoundException e) {
    				e.printStackTrace();
    				// When the package lookup fails, appVer is still sent, as 0.0.
    				requestUrl += "&appVer=0.0";
    			}
    			
    			// This stops a service started by an earlier call. On the first call
    			// bannerRequestIntent is null, so stopService throws and the error is only logged.
    			try { stopService(bannerRequestIntent); } catch (Exception e) { Log.e("Stream Player G6", "Eror stopping BannerService. No worries."); }
    			bannerRequestIntent = new Intent(ActivitySelectFile.this, BannerService.class);
				bannerRequestIntent.putExtra("requestUrl", requestUrl);
				bannerRequestIntent.putExtra("playerAdvertisingMode", ActivityPlayer.config_playerAdvertisingMode);
				bannerRequestIntent.putExtra("config_bannerRotationFqcy", ActivityPlayer.config_bannerRotationFqcy);
    			
				startService(bannerRequestIntent);
    			// Results come back as broadcasts with BannerService.BANNER_REQUEST_RESULT, which
    			// bannerReceiver turns into a visible banner.
    			registerReceiver(bannerReceiver, new IntentFilter(BannerService.BANNER_REQUEST_RESULT));
    		}
    		else {
    			// For an unknown mode, all three banner views stay hidden and nothing is
    			// requested.
    			mAdView.setVisibility(View.GONE);
        		customBanner.setVisibility(View.GONE);
        		customScriptBanner.setVisibility(View.GONE);
    		}
    	}
    	else {
    		mAdView.setVisibility(View.GONE);
    		customBanner.setVisibility(View.GONE);
    		customScriptBanner.setVisibility(View.GONE);
    	}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the list by back or a rotation ends its banners and its image loader
		try { unregisterReceiver(bannerReceiver); }
		catch (Exception e) { e.printStackTrace(); }
		// This stops the loader's threads. Any image load still running for customBanner will not
		// complete after this.
		mPicasso.shutdown();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private final BroadcastReceiver bannerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Stream Player G6", "bannerReceiver displaying banner");
			
			// The views are looked up again on each broadcast, so the receiver does not depend on
			// initializeBanners having set the fields.
			customBanner = (ImageView) findViewById(R.id.custom_banner);
			customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);
			
			bnrImageUrl = intent.getStringExtra("bnrImageUrl");
			bnrLinkUrl = intent.getStringExtra("bnrLinkUrl");
			bnrCodeHtml = intent.getStringExtra("bnrCodeHtml");
			
        	// HTML is used only when there is no image URL; an image URL wins otherwise. When both
        	// are empty, the banner views keep their current state. All three extras must be
        	// present, since length() is called on them.
        	if (bnrCodeHtml.length() > 0 && bnrImageUrl.length() == 0) {
        		bnrCodeHtml = bnrCodeHtml.replace("<iframe src=\"", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body leftmargin=\"0\" topmargin=\"0\" marginheight=\"0\" marginwidth=\"0\" style=\"background-color:transparent;\"><iframe src=\"http://" + ActivityPlayer.config_adCampaignGetUrl.split("/")[2]);
        		bnrCodeHtml = bnrCodeHtml.replace("</iframe>", "</iframe></body></html>");
        		
    			customBanner.setVisibility(View.GONE);
    			customScriptBanner.setVisibility(View.VISIBLE);
    			
    			// Each link the banner navigates to is handed to an ACTION_VIEW intent, and
    			// returning true keeps the WebView from loading it.
    			customScriptBanner.setWebViewClient(new WebViewClient() {
    				// Open clicked links in an external viewer instead of inside the WebView
	 				@Override
	 				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	 					Log.d("Stream Player G6", "url to load = " + url);
	 					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	 					startActivity(i);
	 					return true;
 				}});
    			
    			customScriptBanner.getSettings().setJavaScriptEnabled(true);
    			customScriptBanner.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    			customScriptBanner.getSettings().setLoadWithOverviewMode(true);
    			customScriptBanner.getSettings().setUseWideViewPort(true);
    			// Together with overview mode and the wide viewport, scale 1 zooms the banner page
    			// out to fit the view's width.
    			customScriptBanner.setInitialScale(1);
    			customScriptBanner.setBackgroundColor(Color.TRANSPARENT);
    			
    			// The wrapped HTML replaces whatever page the WebView showed before.
    			customScriptBanner.loadData(bnrCodeHtml, "text/html", "utf-8");
    			
        	} else if (bnrImageUrl.length() > 0) {
    			customBanner.setVisibility(View.VISIBLE);
    			customScriptBanner.setVisibility(View.GONE);
    			// bnrLinkUrl is a field read at click time, so a later broadcast also changes
    			// where an earlier banner's click leads.
    			customBanner.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					Intent bnrLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bnrLinkUrl));
    					startActivity(bnrLinkIntent);
                    }
    			});
    			
    			// skipMemoryCache makes each rotated banner fetch its image again rather than
    			// reuse a cached bitmap.
    			mPicasso.load(bnrImageUrl)
    			.skipMemoryCache()
    			.transform(new Transformation() {
	    			@Override
	    		    public Bitmap transform(Bitmap source) {
	    				// The height is fixed at 150 px and the width keeps the aspect ratio. For
	    				// example, a 600x100 source gives a ratio of 6.0 and a 900x150 result.
	    				int targetHeight = 150; 
	    				double aspectRatio = (double) source.getWidth() / (double) source.getHeight();
	    				int targetWidth =  (int) (targetHeight * aspectRatio);
	    				Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
	    				// The source is recycled only when a new bitmap was made; recycling the
	    				// returned bitmap would break the image view.
	    				if (result != source) {
	    		            // Same bitmap is returned if sizes are the same
	    		            source.recycle();
	    		        }
	    		        return result;
	    		    }
	
	    		    @Override
	    		    public String key() {
	    		        // Picasso uses this key to tell transformed results apart. It combines a
	    		        // fixed prefix with the display width.
	    		        return "cropPosterTransformation" + displayWidth;
	    		    }
	    		 })
    			.into(customBanner);
        	}
    	}
	};
}
