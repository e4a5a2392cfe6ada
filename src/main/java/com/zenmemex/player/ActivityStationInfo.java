/*
 * Shows a station's information screen from values passed in the launching intent's extras:
 * slogan, info text, e-mail, phone, website, social-media URLs and logo URL. onCreate reads these,
 * fills the layout and custom action bar, loads a blurred copy of the player's current cover as
 * background, and loads the logo through a Picasso instance owned by this screen. The
 * social-media, website, e-mail and call views share one click listener, which checks the matching
 * value and then opens the in-app social-media screen or an external view, mail or call app, or
 * shows an alert. The logo target scales the loaded bitmap to a fixed share of the screen width.
 * The close icon returns RESULT_OK with the starting intent, and onDestroy shuts the Picasso
 * instance down.
 */
package com.zenmemex.player;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ActivityStationInfo extends Activity {
    
	/**
	 * Built in onCreate and shut down in onDestroy, so it must not be used once the screen is
	 * destroyed.
	 */
	private Picasso mPicasso;
	
	/**
	 * The intent that started this screen, handed back unchanged as the result when the close icon
	 * is tapped.
	 */
	private Intent returnIntent;
	
	private ImageView stationLogo;
	/**
	 * The website, e-mail and call entries are text views that act as buttons through the shared
	 * click listener.
	 */
	private TextView stationSlogan, stationInfo, btnWebsite, btnEmail, btnCall;
	private ImageButton btnFacebook, btnTwitter, btnYoutube;
	
	/**
	 * Each config_ field is filled in onCreate from the intent extra of the same name and stays
	 * null when that extra is absent.
	 */
	private String config_stationSlogan, config_stationInfo; 
	private String config_facebookUrl, config_twitterUrl, config_youtubeUrl, config_stationUrl; 
	private String config_stationPhone, config_stationEmail;
	private String config_logoUrl;
	
	/**
	 * Request code used when the in-app social-media screen is started for a result.
	 */
	private static final int REQUEST_CODE_SHOW_SOCIAL_MEDIA = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);
		
		mPicasso = new Picasso.Builder(this).build();
		
		config_stationSlogan = getIntent().getStringExtra("config_stationSlogan");
		config_stationInfo = getIntent().getStringExtra("config_stationInfo"); 
		config_stationEmail = getIntent().getStringExtra("config_stationEmail");
		config_stationPhone = getIntent().getStringExtra("config_stationPhone");
		config_facebookUrl = getIntent().getStringExtra("config_facebookUrl");
		config_twitterUrl = getIntent().getStringExtra("config_twitterUrl");
		config_youtubeUrl = getIntent().getStringExtra("config_youtubeUrl");
		config_stationUrl = getIntent().getStringExtra("config_stationUrl");
		config_logoUrl = getIntent().getStringExtra("config_logoUrl");
		
		// The orientation lock is requested before the layout is inflated, and only when the
		// portrait_only resource is true.
		if(getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_info);
		
        ImageView theBlurredBackground = (ImageView)findViewById(R.id.blurred_background);
		
        // The blurred background is only loaded when the player has a cover that ends in ".jpg" or
        // ".png"; for any other cover blurryCover stays empty and nothing is loaded.
        if(ActivityPlayer.songCover != null && !ActivityPlayer.songCover.equals("")) {
        	String blurryCover = "";
        	
        	if(ActivityPlayer.songCover.endsWith(".jpg")) {
        		// For example, a cover ending "cover.jpg" becomes "cover_B.jpg"; String.replace
        		// swaps every ".jpg" in the string, not only the ending.
        		blurryCover = ActivityPlayer.songCover.replace(".jpg", "_B.jpg");
        	} else if(ActivityPlayer.songCover.endsWith(".png")) {
        		blurryCover = ActivityPlayer.songCover.replace(".png", "_B.png");
        	}
        	
            Log.d("Acme Media Player", "blurryCover = " + blurryCover);
        	
        	if(!blurryCover.equals("")) {
        		mPicasso.load(blurryCover).into(theBlurredBackground);
        	}
        }
		
		this.returnIntent = getIntent();
		
		try {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar);
			// The base color resource is prefixed with "#" for Color.parseColor, so it is expected
			// to hold only the hex digits, such as "RRGGBB". The catch covers getActionBar()
			// returning null when the screen has no action bar.
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		ImageView iconStationInfo = (ImageView)findViewById(R.id.icon_info);
		// The close and menu icons belong to the custom action-bar view; when that view was not
		// set, findViewById returns null and these steps are skipped.
		if(iconStationInfo != null) {
			iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_close));
			iconStationInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			});
		}
		ImageView iconMenu = (ImageView)findViewById(R.id.icon_menu);
		if(iconMenu != null) {
			iconMenu.setVisibility(View.GONE);
		}
		
		stationLogo = (ImageView)findViewById(R.id.image_stationLogo);
		stationSlogan = (TextView)findViewById(R.id.text_stationSlogan);
		stationInfo = (TextView)findViewById(R.id.text_stationInfo);
		btnFacebook = (ImageButton)findViewById(R.id.image_facebook);
		// All six views share one listener, which picks the action from the clicked view's id.
		btnFacebook.setOnClickListener(socialMediaOnClickListener);
		btnTwitter = (ImageButton)findViewById(R.id.image_twitter);
		btnTwitter.setOnClickListener(socialMediaOnClickListener);
		btnYoutube = (ImageButton)findViewById(R.id.image_youtube);
		btnYoutube.setOnClickListener(socialMediaOnClickListener);
		btnWebsite = (TextView)findViewById(R.id.station_website);
		btnWebsite.setOnClickListener(socialMediaOnClickListener);
		btnEmail = (TextView)findViewById(R.id.station_email);
		btnEmail.setOnClickListener(socialMediaOnClickListener);
		btnCall = (TextView)findViewById(R.id.station_call);
		btnCall.setOnClickListener(socialMediaOnClickListener);
		
        // The target is kept in a field so it stays reachable while loading, because Picasso holds
        // targets only weakly.
        mPicasso.load(config_logoUrl).into(logoResize);
		
        // A missing slogan or info extra is shown as empty text.
        stationSlogan.setText((config_stationSlogan != null ? config_stationSlogan : ""));
        stationInfo.setText((config_stationInfo != null ? config_stationInfo : ""));
        
        if(config_stationSlogan != null) {
        	TextView abStationSlogan = (TextView)findViewById(R.id.actionbar_text_station_slogan);
	        // The action-bar copy is cut to length_slogan characters: with a limit of 20, a
	        // 25-character slogan shows only its first 20.
	        if(config_stationSlogan.length() > getResources().getInteger(R.integer.length_slogan)) {
	        	abStationSlogan.setText(config_stationSlogan.substring(0, getResources().getInteger(R.integer.length_slogan)));
	        } else {
	        	abStationSlogan.setText(config_stationSlogan);
	        }
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The screen's image loader ends with it
		mPicasso.shutdown();
	}
	
	private final View.OnClickListener socialMediaOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int buttonViewId= v.getId();
			
			switch(buttonViewId) {
			
			case R.id.image_facebook:
				// Facebook and Twitter open inside the app: ActivitySocialMedia gets the slogan, a
				// type string and the URL. An empty URL shows the not-available alert instead.
				if(config_facebookUrl.length() > 0) {
					Intent showSocialMediaIntent = new Intent(ActivityStationInfo.this, ActivitySocialMedia.class);
					showSocialMediaIntent.putExtra("config_stationSlogan", config_stationSlogan);
					showSocialMediaIntent.putExtra("socialMediaType", "facebook");
					showSocialMediaIntent.putExtra("socialMediaUrl", config_facebookUrl);
					try {
						startActivityForResult(showSocialMediaIntent, REQUEST_CODE_SHOW_SOCIAL_MEDIA);
					} catch (ActivityNotFoundException e) {
						Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_activity_not_found), false);
					}
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.image_twitter:
				if(config_twitterUrl.length() > 0) {
					Intent showSocialMediaIntent = new Intent(ActivityStationInfo.this, ActivitySocialMedia.class);
					showSocialMediaIntent.putExtra("config_stationSlogan", config_stationSlogan);
					showSocialMediaIntent.putExtra("socialMediaType", "twitter");
					showSocialMediaIntent.putExtra("socialMediaUrl", config_twitterUrl);
					try {
						startActivityForResult(showSocialMediaIntent, REQUEST_CODE_SHOW_SOCIAL_MEDIA);
					} catch (ActivityNotFoundException e) {
						Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_activity_not_found), false);
					}
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.image_youtube:
				if(config_youtubeUrl.length() > 0) {
					// YouTube opens with ACTION_VIEW in whatever app handles the URL; if none
					// does, ActivityNotFoundException leads to the not-found alert.
					Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
					openBrowserIntent.setData(Uri.parse(config_youtubeUrl));
					try {
						startActivity(openBrowserIntent);
					} catch (ActivityNotFoundException e) {
						Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_activity_not_found), false);
					}
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.station_website:
				if(config_stationUrl.length() > 0) {
					if(!config_stationUrl.startsWith("http://") && !config_stationUrl.startsWith("https://")) {
						config_stationUrl = "http://" + config_stationUrl;
					}
					Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
					openBrowserIntent.setData(Uri.parse(config_stationUrl));
					try {
						startActivity(openBrowserIntent);
					} catch (ActivityNotFoundException e) {
						Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_activity_not_found), false);
					}
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.station_email:
				if(config_stationEmail.length() > 0) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// The intent does not have a URI, so declare the e-mail MIME type
					emailIntent.setType("message/rfc822");
					// EXTRA_EMAIL takes an array of recipients; here it holds the single station
					// address.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[] {config_stationEmail});
					// The subject is the subject text, the app name and the word "App", separated
					// by spaces.
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.text_email_subject) + " " + getResources().getString(R.string.app_name) + " " + "App");
					try {
						startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.label_email_chooser)));
					} catch (ActivityNotFoundException e) {
						Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_activity_not_found), false);
					}
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.station_call:
				if(config_stationPhone.length() > 0) {
					// ACTION_CALL places the call at once instead of opening the dialer and needs
					// the CALL_PHONE permission.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + config_stationPhone));
					try {
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_activity_not_found), false);
					}
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			default:
				// Any other view id that reaches this listener shows the not-available alert.
				Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				break;
			}
		}
	};
	
	/**
	 * Receives the loaded logo bitmap and scales it before showing it; the prepare and failure
	 * callbacks do nothing, so on failure the view keeps what the layout gave it.
	 */
	private final Target logoResize = new Target() {
		
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			
		}
		
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			
			// resize bitmap
			DisplayMetrics display = getResources().getDisplayMetrics();
			int displayWidth = display.widthPixels;
			
			float originalWidth = bitmap.getWidth();
			float originalHeight = bitmap.getHeight();
			
			// The logo takes 0.73125 of the screen width and keeps its aspect ratio: on a
			// 1080-pixel screen a 400 by 200 bitmap becomes 789.75 by 394.875.
			double newWidth =  displayWidth*0.73125;
			double newHeight = (originalHeight / originalWidth) * newWidth;
			
			// The view size is rounded (790 by 395 in that example), while the bitmap below is
			// truncated (789 by 394), so the two can differ by one pixel.
			stationLogo.getLayoutParams().width = (int)Math.round(newWidth);
			stationLogo.getLayoutParams().height = (int)Math.round(newHeight);
			
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, true);
			
			stationLogo.setImageBitmap(resizedBitmap);
		}
		
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			
		}
	};
}
