/*
 * Runs the main player screen for one station: it plays a live stream or a list of on-demand files
 * through PlayerService, and shows song details, cover art, banners, a slide menu and lock-screen
 * controls. Settings are copied from the "stationConfig" preferences into the config_ fields by
 * doGetPrefs, which has to run before any method that reads them. thisStreamType ("live" or
 * "ondemand") picks the path taken by streamPlay, streamStop, showUi and the media-button
 * handlers. Four broadcast receivers take results from the player, blackout, banner and
 * media-button components. Background tasks poll song status, count playback seconds, send votes,
 * load the playlist and fetch ad-replacement audio, and they all write shared fields such as
 * songTitle, songPos, isPlayingAra and intentionalStop.
 */
package com.zenmemex.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Slide-menu taps arrive in onSlideMenuItemClick because this class is registered as the menu's
 * listener in onCreate.
 */
public class ActivityPlayer extends Activity implements
		SlideMenuInterface.OnSlideMenuItemClickListener {
	public final static String TAG = "Radiocast Player G6";
	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on the sleep-timer code
	 * and the file-selection code; the station-info and alarm-clock results are ignored.
	 */
	private static final int REQUEST_CODE_SHOW_STATION_INFO = 1;
	private static final int REQUEST_CODE_SHOW_SLEEP_TIMER = 2;
	private static final int REQUEST_CODE_SHOW_ALARM_CLOCK = 3;
	private static final int REQUEST_CODE_SELECT_ONDEMAND_FILE = 4;
	/**
	 * "p" or "l", set from the layout chosen in onCreate and sent as deviceOrientation in both ad
	 * request URLs.
	 */
	public static String config_deviceOrientation = "p";
	/**
	 * True after the user, a media button or a fatal player error stopped playback. The blackout
	 * receiver, UpdateSongInfoTask and its onPostExecute check it and do not restart the stream on
	 * their own while it is set.
	 */
	public static boolean intentionalStop = false;
	/**
	 * Each entry is "^"-separated: field 0 is the call sign, field 1 the auth token and field 2
	 * the slogan shown in the station list. The field stays null when the preference holds no set.
	 */
	private ArrayList<String> config_arrayCallSigns;
	private String config_blackoutCheckUrl;
	private String config_stationPhone;
	private String config_twitterUrl;
	private Intent blackoutCheckIntent;
	private String blackoutResumeTime = "";
	/**
	 * blackoutActive holds the latest answer from BlackoutCheckService. blackedOut records that
	 * this activity stopped a live stream because of a blackout, so that an expired blackout
	 * restarts only a stream it stopped itself.
	 */
	private boolean blackoutActive = false;
	private boolean blackedOut = false;
	
	/**
	 * Receives periodic results from BlackoutCheckService, which onCreate starts with the check
	 * URL.
	 */
	private final BroadcastReceiver blackoutCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			blackoutActive = intent.getBooleanExtra("BLACKOUTCHECK_RESULT", false);
			blackoutResumeTime = intent.getStringExtra("BLACKOUTCHECK_RETURN_TIME");			
			if (blackoutActive) {
				// A blackout stops only a live stream that is playing; on-demand playback and a
				// stopped player are left alone.
				if (PlayerService.isPlaying && thisStreamType.equals("live")) {
					blackedOut = true;
					Log.w(TAG, "Blackout active. Stopping Stream.");
					streamStop();
					if (!isFinishing()) {
						Utils.showAlert(context, getResources().getString(R.string.text_blackout_mode) + " " + Utils.changeDateFormat(blackoutResumeTime), false);
					}
				}
			} else {
				// Restarts only when all of these hold: the stream was stopped by a blackout, the
				// user did not stop it, and no ad-replacement audio is playing.
				if (!blackoutActive && !PlayerService.isPlaying && !intentionalStop && !isPlayingAra && blackedOut) {
					Log.w(TAG, "Blackout expired. Starting Stream.");
					streamPlay();
				}
			}
		}
	};
	/**
	 * Receives each result from BannerService. It either falls back to the AdView banner or shows
	 * the station's own banner as an image or as HTML code.
	 */
	private final BroadcastReceiver bannerReceiver = new BroadcastReceiver() {
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public void onReceive(Context context, Intent intent) {
			seqResetToAdn = intent.getBooleanExtra("seqResetToAdn", false);
			if (seqResetToAdn) {
				Log.e(TAG, "Going to show AdNet banner");		
				seqResetToAdn = true;
				// With seqResetToAdn true, initializeBanners takes its AdView branch and clears
				// the flag again.
				initializeBanners();
			} else {
				Log.e(TAG, "Going to show STN banner");

				// The views are looked up again here because a rotation may have replaced the
				// layout through setContentView.
				customBanner = (ImageView) findViewById(R.id.custom_banner);
				customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);
				mAdView = (AdView) findViewById(R.id.adView);
				mAdView.setVisibility(View.GONE);
				bnrImageUrl = intent.getStringExtra("bnrImageUrl");
				bnrLinkUrl = intent.getStringExtra("bnrLinkUrl");
				bnrCodeHtml = intent.getStringExtra("bnrCodeHtml");
				// HTML code is used only when no image URL came with it, so an image wins when
				// both are present. Both extras are dereferenced, so the service is expected to
				// send empty strings rather than leave them out.
				if (bnrCodeHtml.length() > 0 && bnrImageUrl.length() == 0) {
					bnrCodeHtml = bnrCodeHtml.replace("<iframe src=\"", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body leftmargin=\"0\" topmargin=\"0\" marginheight=\"0\" marginwidth=\"0\" style=\"background-color:transparent;\"><iframe src=\"http://" + config_adCampaignGetUrl.split("/")[2]);
					bnrCodeHtml = bnrCodeHtml.replace("</iframe>", "</iframe></body></html>");
					customBanner.setVisibility(View.GONE);
					customScriptBanner.setVisibility(View.VISIBLE);
					// Link taps inside the web banner go to an outside viewer through ACTION_VIEW.
					// Returning true keeps the WebView from loading the page itself.
					customScriptBanner.setWebViewClient(new WebViewClient() {
				        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				            startActivity(i);
				            return true;				        	
				        }
					});						
					customScriptBanner.getSettings().setJavaScriptEnabled(true);
					customScriptBanner.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					customScriptBanner.getSettings().setLoadWithOverviewMode(true);
					// Initial scale 1 together with overview mode and a wide viewport makes the
					// page zoom out until the whole banner fits the view's width.
					customScriptBanner.setInitialScale(1);
					customScriptBanner.getSettings().setUseWideViewPort(true);
					customScriptBanner.setBackgroundColor(Color.TRANSPARENT);
					customScriptBanner.loadData(bnrCodeHtml, "text/html", "utf-8");
				} else if (bnrImageUrl.length() > 0) {
					customBanner.setVisibility(View.VISIBLE);
					customScriptBanner.setVisibility(View.GONE);
					// An empty link makes the banner inert. A link that no app can open raises
					// ActivityNotFoundException, which is shown as an alert naming the bad URL.
					customBanner.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (bnrLinkUrl.length() > 0) {
								try {
									Intent bnrLinkIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(bnrLinkUrl));
									startActivity(bnrLinkIntent);
								} catch (ActivityNotFoundException e) {
									Utils.showAlert(ActivityPlayer.this, getResources().getString(R.string.text_banner_bad_url) + ": " + bnrLinkUrl, false);
								}
							}
						}
					});
					// Scales the banner image to a fixed height of 150 px and keeps its aspect
					// ratio. For a 728x90 source the ratio is 8.0889, so the width becomes
					// (int)(150*8.0889) = 1213. skipMemoryCache makes every rotation download the
					// image again.
					mPicasso.load(bnrImageUrl).skipMemoryCache()
							.transform(new Transformation() {
								@Override
								public Bitmap transform(Bitmap source) {
									int targetHeight = 150;
									double aspectRatio = (double) source
											.getWidth()
											/ (double) source.getHeight();
									int targetWidth = (int) (targetHeight * aspectRatio);
									Bitmap result = Bitmap.createScaledBitmap(
											source, targetWidth, targetHeight,
											false);
									// createScaledBitmap returns the same object when no resizing
									// is needed, so the source may only be recycled when a new
									// bitmap came back.
									if (result != source) {
										// Same bitmap is returned if
										// sizing
										// was not
										// needed
										source.recycle();
									}
									return result;
								}

								@Override
								public String key() {
									// Picasso uses this key to tell transformations apart in its
									// cache. Appending displayWidth makes the key differ between
									// screen widths.
									return "cropPosterTransformation"
											+ displayWidth;
								}
							}).into(customBanner);
				}
			}
			}
	};	
	/**
	 * Handles status messages from PlayerService. "needs_restart" simply replays. Any other
	 * message counts as a failure: with on-demand fill turned on and files listed, playback
	 * switches to the first file; otherwise the message is shown and the stop is marked
	 * intentional, so no receiver or task restarts the stream.
	 */
	private final BroadcastReceiver playerserviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "playerserviceReceiver message = "
					+ intent.getStringExtra("PLAYERSERVICE_MESSAGE"));
			if (intent.getStringExtra("PLAYERSERVICE_MESSAGE").equals("needs_restart")) {
					Log.d(TAG, "restarting");
					streamPlay();
			} else {
				if (config_ondemandFill && config_odFileList != null) {
					if (config_odFileList.length() > 0) {
						Log.d(TAG, "Live stream error... Playing ondemand file.");
						thisStreamType = "ondemand";
						// playThisFile(0) starts the first on-demand file, and showUi then
						// switches the screen to the on-demand controls.
						playThisFile(0);
						showUi(thisStreamType);		
					} else {
						// isFinishing is checked so no alert is opened on an activity that is
						// closing.
						if (!isFinishing()) {
							String messageToDisplay = intent.getStringExtra("PLAYERSERVICE_MESSAGE");
							Utils.showAlert(ActivityPlayer.this, messageToDisplay, false);
						}							
						intentionalStop = true;
						streamStop();					
					}
				} else {
						if (!isFinishing()) {
							String messageToDisplay = intent.getStringExtra("PLAYERSERVICE_MESSAGE");
							Utils.showAlert(ActivityPlayer.this, messageToDisplay, false);
						}							
						intentionalStop = true;
						streamStop();					
				}							
			}


		}
	};	
	/**
	 * Turns media-button broadcasts from MusicIntentReceiver into player actions. "pause" and
	 * "stop" both fully stop the stream, because the player has no paused state.
	 */
	private final BroadcastReceiver mediabuttonReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String myAction = intent.getStringExtra("action");
	    	if (myAction != null) {
		    	if (myAction.equals("togglePlayPause")) {
		    		if (!PlayerService.isPlaying) {
		    			intentionalStop = false;
			    		streamPlay();
		    		} else {
		    			intentionalStop = true;
		    			streamStop();
		    		}
		    	} else if (myAction.equals("play")) {
		    		intentionalStop = false;
		    		streamPlay();		    		
		    	} else if (myAction.equals("pause")) {
		    		intentionalStop = true;
		    		streamStop();
		    	} else if (myAction.equals("stop")) {
		    		intentionalStop = true;
		    		streamStop();
		    	} else if (myAction.equals("next")) {
		    		// Next and previous work only in on-demand mode. They use the neighbour
		    		// indexes that playThisFile computed for the file now playing.
		    		if (thisStreamType.equals("ondemand")) {
		    			intentionalStop = false;
		    			playThisFile(odFileNext);
		    		}
		    	} else if (myAction.equals("prev")) {
		    		if (thisStreamType.equals("ondemand")) {
		    			intentionalStop = false;
		    			playThisFile(odFilePrev);
		    		}
		    	} 
	    	}
	    }
	};	
	private String config_dspMediaRate;
	private String config_showSongInfo;
	private String config_showAlbumArt;
	private String config_streamUrl;
	/**
	 * Song details shared between the tasks and the UI: UpdateSongInfoTask and playThisFile write
	 * them, and the vote URLs, the share text and updateAllMeta read them. songArtist stays null
	 * until the first update.
	 */
	public static String songTitle = "";
	public static boolean voteWasCast;
	public static String songArtist;
	private static String songAlbum;
	public static String songCover;
	private String config_defaultAlbumArt;
	private String config_playSessionId;
	/**
	 * Raw programStartTS text from the status feed, passed back unchanged as mediaRateStartTS when
	 * voting.
	 */
	private static String songProgramStartTs;
	private String config_playlistUrl;
	/**
	 * Milliseconds taken off the device clock before the song position is computed, to line the
	 * device up with the server's timestamps.
	 */
	private long config_timeOffset;
	private String config_streamStartMode;
	public static boolean config_showAds;
	/**
	 * Seconds between banner rotations, passed to BannerService; defaults to 30. A value of 0 also
	 * makes every new song reload the banners.
	 */
	public static int config_bannerRotationFqcy;
	public static String config_playerAdvertisingMode = "";
	public static int config_geoDmaCode;
	public static String config_geoCtCode;
	public static String config_sGenre;
	public static String deviceType;
	public static String config_adCampaignGetUrl;
	/**
	 * The short side of the screen in pixels: the width in portrait and the height in landscape.
	 * coverSize is derived from it.
	 */
	private static int displayWidth;
	/**
	 * Index of the on-demand file now playing, or -1 while the live screen is shown. HAdapter
	 * compares it to mark the playing cover.
	 */
	public static int odFilePlaying = -1;
	private SharedPreferences sharedPrefs;
	/**
	 * Set by the prev/next buttons and cover taps. HAdapter scrolls to the playing cover once and
	 * clears it, and showUi skips auto-starting file 0 while it is set.
	 */
	private boolean somethingClicked = false;
	private float density;
	private DisplayMetrics display;
	private AdView mAdView;
	private ImageView customBanner;
	private WebView customScriptBanner;
    private String cType;
    private String requestUrl;
    private Intent bannerRequestIntent;
	private boolean config_enableStream;
	public static boolean currentRemoteBroadcastStatus = false;
	public static boolean newRemoteBroadcastStatus = false;
	public static String config_myCallSign;
	private String config_customMenuItems;
	private String config_stationSlogan;
	private AudioManager audioManager;
	private ComponentName mMediaButtonReceiverComponent;
	private RemoteControlClientCompat mRemoteControlClientCompat = null;
	private Configuration theConfig;
	/**
	 * Side length in pixels of the square cover art, used for every cover resize and for the
	 * on-demand item size.
	 */
	private double coverSize;
	private HorizontalListView ondemandCover;
	private String config_menuItems;
	private String curTitle = "";
	/**
	 * songPos and songDuration are whole seconds kept as strings, because they travel through task
	 * parameters and URL parameters as text.
	 */
	private String songPos = "0";
	private String songDuration = "0";
	private TextView theTitle;
	private TextView theArtist;
	private TextView streamType;
	private ImageButton btnSongAction;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView btnTransport;
	private ImageButton playlistDisplay;
	private ImageButton btnVoteUp;
	private ImageButton btnVoteDown;
	private ImageButton btnRepeat;
	private ImageButton btnShuffle;
	private ImageView theCover;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private Intent audioIntent;
	private Picasso mPicasso;
	private String thisStreamUrl;
	private String thisStreamType;
	private String bnrImageUrl = "";
	private String bnrLinkUrl = "";
	private String bnrCodeHtml = "";
	/**
	 * Player for ad-replacement audio (ARA). It is created by GetAdReplacementTask and runs
	 * instead of the live stream while isPlayingAra is true.
	 */
	private MediaPlayer araMediaPlayer;
	private boolean isPlayingAra = false;
	private String araAudioUrl;
	private UpdateSongInfoTask updateSongInfo;
	private String config_statusUrl;
	/**
	 * Seconds to sleep between status polls (default 2), and how many seconds before a song's end
	 * the timer starts asking for new song info (default 10).
	 */
	private int config_songChange_hf_check;
	private int config_songChange_hf_padding;
	private SongTimerTask songTimer;
	private String config_stationUrl;
	private String config_facebookUrl;
	private SongRateTask songRate;
	private GetPlaylistTask getPlaylist;
	private String config_mediaRateUrl;
	private String config_youtubeUrl;
	private GetAdReplacementTask getAdReplacement;
	private boolean seqResetToAdn = false;
	private boolean adReplacementStatus = false;
	private String config_logoUrl;
	private String config_rejoinPriority;
	private String config_stationEmail;
	private String config_stationInfo;
	/**
	 * When true, a live-stream failure falls back to on-demand file 0 instead of stopping.
	 */
	private boolean config_ondemandFill;
	private boolean config_odAutoStart = true;
	private String config_odStreamRoot;
	private String config_odPath;
	private String config_odCover;
	private String config_odFileList;
	/**
	 * repeatMode cycles "off", "one", "all"; shuffleMode is "off" or "on". When a file ends,
	 * SongTimerTask.onPostExecute checks shuffle first, so shuffle on overrides any repeat mode.
	 */
	private String repeatMode = "off";
	private String shuffleMode = "off";
	/**
	 * A saved on-demand entry. When it is not empty, onCreate starts playback at the index held in
	 * its "^" field 6.
	 */
	private String selectedOdFile = "";
	/**
	 * Neighbour indexes that wrap around the file list, recomputed on every playThisFile call.
	 */
	private int odFilePrev = 0;
	private int odFileNext = 0;
	private int currentOdFile;
    /**
     * Playback position in milliseconds, sent to PlayerService as streamPos. streamStop saves it
     * and playThisFile resets it.
     */
    private int thisSongPos = 0;
    private boolean config_buySong;
	private SlideMenu menu;
	private String[] menuTokens;
	/**
	 * The on-demand entries split out of config_odFileList, which HAdapter reads by position.
	 */
	private String [] dataObjects;
	private HAdapter odListViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash reporting is started before any other setup, so failures later in onCreate are
		// reported too.
		Crashlytics.start(this);
		theConfig = getResources().getConfiguration();
		// Must come first, because everything below reads the config_ fields it fills.
		doGetPrefs();
		audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		mPicasso = new Picasso.Builder(this).build();

		// exitApp ends with System.exit, so nothing after it in onCreate runs when forceExit is
		// set.
		if (getIntent().getBooleanExtra("forceExit", false)) {
			exitApp();
		}

		// The portrait_only resource locks tablets or phones to the portrait layout. Otherwise the
		// current orientation picks the layout and the "p"/"l" code used in ad requests.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.activity_player);
			config_deviceOrientation = "p";
		} else {
			if (theConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {		
				setContentView(R.layout.activity_player);
				config_deviceOrientation = "p";
			} else if (theConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {		
				setContentView(R.layout.activity_player_land);
				config_deviceOrientation = "l";
			} 
		}
		

		// A NullPointerException here means the window has no action bar; it is logged and the
		// screen goes on without the custom bar.
		try {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar);
			// The app_base_color resource holds the hex digits without a leading "#", so one is
			// added before parsing.
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#"
							+ getResources().getString(
									R.string.app_base_color))));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// This first registration lets later calls go through registerOnce, which unregisters it
		// before registering again.
		registerReceiver(playerserviceReceiver, new IntentFilter(
				PlayerService.PLAYERSERVICE_RESULT));
		
	    // "t" for screens classed large or bigger, "p" otherwise. The value is sent as deviceType
	    // in ad requests and passed to the playlist screen.
	    deviceType = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "t" : "p";
	    
	    display = getResources().getDisplayMetrics();
		density  = display.density;
		
	    if (config_deviceOrientation.equals("p")) {
	    	displayWidth = display.widthPixels;
	    } else if (config_deviceOrientation.equals("l")) {
	    	displayWidth = display.heightPixels;
	    }
	    // Dense screens get a bigger share of the width. For example, a 1080 px wide portrait
	    // screen at density 3 gets 1080*0.73125 = 789.75 px, and a 480 px screen at density 1.5
	    // gets 480*0.60 = 288 px.
	    if (density >= 2.0f) {
			coverSize = displayWidth * 0.73125;
		} else {
			coverSize = displayWidth * 0.60;
		}
		
		// Enable media button input
		mMediaButtonReceiverComponent = new ComponentName(this,
				MusicIntentReceiver.class);
		// Routes hardware media buttons to MusicIntentReceiver, which rebroadcasts them as
		// RECEIVER_ACTION for mediabuttonReceiver.
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager,
			    mMediaButtonReceiverComponent);
		

		// Create and register the remote control client
		if (mRemoteControlClientCompat == null) {
			// The lock-screen control sends its button presses as an ACTION_MEDIA_BUTTON broadcast
			// to the same receiver component. It starts with empty metadata so nothing stale is
			// shown before the first song.
			Intent remoteControlClientIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			remoteControlClientIntent.setComponent(mMediaButtonReceiverComponent);
			mRemoteControlClientCompat = new RemoteControlClientCompat(
					PendingIntent.getBroadcast(this, 
						0,
						remoteControlClientIntent, 
						0 /* flags */));
			RemoteControlHelper.registerRemoteControlClient(audioManager,
			    mRemoteControlClientCompat);
			mRemoteControlClientCompat.editMetadata(true)
				.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "")
				.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
		        .apply();
		}		
		registerReceiver(mediabuttonReceiver, new IntentFilter(MusicIntentReceiver.RECEIVER_ACTION));
		
		// The notification is built once here. onPause posts it with id 0, and onResume and
		// exitApp cancel that id. Tapping it reopens this activity.
		Intent notificationIntent = new Intent(this, ActivityPlayer.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder
			.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker(getString(getApplicationInfo().labelRes))
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(getString(getApplicationInfo().labelRes));	
		
		// The blackout service gets the check URL as an extra and reports back through
		// BLACKOUTCHECK_RESULT broadcasts to blackoutCheckReceiver.
		blackoutCheckIntent = new Intent(this, BlackoutCheckService.class);
		blackoutCheckIntent.putExtra("config_blackoutCheckUrl", config_blackoutCheckUrl);
		startService(blackoutCheckIntent);
		registerReceiver(blackoutCheckReceiver, new IntentFilter(BlackoutCheckService.BLACKOUTCHECK_RESULT));		
		
		// The start source is chosen in a fixed order: a saved on-demand selection wins over the
		// station's start mode. For a live start, doSongInfoUpdate either polls the status feed
		// first or plays at once when there is no song info.
		if (!selectedOdFile.equals("")) {
			thisStreamType = "ondemand";
			playThisFile(Integer.valueOf(selectedOdFile.split("\\^")[6]));
		} else if (config_streamStartMode.equals("ondemand")) {
			thisStreamType = "ondemand";
				// With auto-start turned off, the on-demand screen is shown but nothing plays
				// until a file is chosen.
				if (config_odAutoStart) {
					playThisFile(0);					
				} 
		} else if (config_streamStartMode.equals("live")) {
			thisStreamType = "live";
			thisStreamUrl = config_streamUrl;
			doSongInfoUpdate();
		}
		showUi(thisStreamType);
		
		menu = new SlideMenu(this, R.menu.slide, this, 200);
		menu.setFont(Typeface.SANS_SERIF);
		// config_menuItems is a comma-separated list of "name|id" entries. For "Sleep Timer|3" the
		// icon resource is icon_sleep_timer, the label is "SLEEP TIMER" and the id is 3. A name of
		// the form "custom^Label" uses icon_custom and shows the part after "^".
		Scanner scnr = new Scanner(config_menuItems);
		scnr.useDelimiter(",");
		while (scnr.hasNext()) {
			SlideMenu.SlideMenuItem item = new SlideMenu.SlideMenuItem();
			menuTokens = scnr.next().split("\\|");
		    item.id = Integer.valueOf(menuTokens[1]);
		    String iconName;
		    if (menuTokens[0].split("\\^")[0].equals("custom")) {
		    	iconName = "custom";
		    } else {
		    	iconName = menuTokens[0].toLowerCase(Locale.US).replace(" ", "_");
		    }
		    // The icon is looked up by name at run time, so every menu name needs a drawable
		    // called "icon_" plus the converted name.
		    int resourceId = getResources().getIdentifier("icon_" + iconName, "drawable", getPackageName());
		    item.icon = getResources().getDrawable(resourceId);
		    if (menuTokens[0].split("\\^")[0].equals("custom")) {
		    	item.label = menuTokens[0].split("\\^")[1].toUpperCase(Locale.US);
		    } else {
		    	item.label = menuTokens[0].toUpperCase(Locale.US);
		    }
			menu.addMenuItem(item);
		}	
		scnr.close();
		    
		ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
		iconMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				menu.show();
			}
		});
		ImageView iconInfo = (ImageView) findViewById(R.id.icon_info);
		// The info screen is given every station detail as extras instead of reading the
		// preferences itself.
		iconInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent showStationInfoIntent = new Intent(ActivityPlayer.this, ActivityStationInfo.class);
				showStationInfoIntent.putExtra("config_logoUrl", config_logoUrl);
				showStationInfoIntent.putExtra("config_stationSlogan", config_stationSlogan);
				showStationInfoIntent.putExtra("config_stationInfo", config_stationInfo);
				showStationInfoIntent.putExtra("config_stationEmail", config_stationEmail);
				showStationInfoIntent.putExtra("config_stationPhone", config_stationPhone);
				showStationInfoIntent.putExtra("config_facebookUrl", config_facebookUrl);
				showStationInfoIntent.putExtra("config_twitterUrl", config_twitterUrl);
				showStationInfoIntent.putExtra("config_youtubeUrl", config_youtubeUrl);
				showStationInfoIntent.putExtra("config_stationUrl", config_stationUrl);
				startActivityForResult(showStationInfoIntent, REQUEST_CODE_SHOW_STATION_INFO);
			}
		});
		
		TextView stationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
		
		// A slogan longer than the length_slogan integer resource is cut to that many characters.
		if (config_stationSlogan.length() > getResources().getInteger(R.integer.length_slogan)) {
			stationSlogan.setText(config_stationSlogan.substring(0, getResources().getInteger(R.integer.length_slogan)));		
		} else {
			stationSlogan.setText(config_stationSlogan);
		}

		initializeBanners();
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// The layout is inflated again for the orientation. The views it replaces must then be
		// bound again, which is why showUi and initializeBanners run afterwards.
		if (theConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {		
			if (!getResources().getBoolean(R.bool.portrait_only)) {
				setContentView(R.layout.activity_player);
		    }
		} else if (theConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {		
			if (!getResources().getBoolean(R.bool.portrait_only)) {
				setContentView(R.layout.activity_player_land);
			}
		}
		showUi(thisStreamType);
		initializeBanners();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Chooses which of the three banner views to show. With ads off all are hidden. "ADN" mode, or
	 * a reset requested by BannerService, shows the AdView. "STN" and "SEQ" hide all three and ask
	 * BannerService, whose answer arrives in bannerReceiver. Any other mode hides all three.
	 */
	private void initializeBanners() {
		mAdView = (AdView) findViewById(R.id.adView);
		customBanner = (ImageView) findViewById(R.id.custom_banner);
		customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);		
		
		if (!config_showAds) {
			mAdView.setVisibility(View.GONE);
			customBanner.setVisibility(View.GONE);
			customScriptBanner.setVisibility(View.GONE);						
		} else {
			if (config_playerAdvertisingMode.equals("ADN") || seqResetToAdn) {
			seqResetToAdn = false;
			mAdView.setVisibility(View.VISIBLE);
			customBanner.setVisibility(View.GONE);
			customScriptBanner.setVisibility(View.GONE);						
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(
					AdRequest.DEVICE_ID_EMULATOR).build();
			mAdView.loadAd(adRequest);				
			} else {
				if (config_playerAdvertisingMode.equals("STN") || config_playerAdvertisingMode.equals("SEQ")) {
					mAdView.setVisibility(View.GONE);
					customBanner.setVisibility(View.GONE);
					customScriptBanner.setVisibility(View.GONE);						
					cType = "BNR";
					// The query string is built by plain concatenation of the config values, for
					// example "?stationCallSign=X&ctype=BNR&externalProvider=&geoCTCode=...", and
					// the app version is appended after it.
					requestUrl = config_adCampaignGetUrl + "?stationCallSign="
							+ config_myCallSign + "&ctype=" + cType + "&externalProvider="
							+ "&geoCTCode=" + config_geoCtCode + "&geoDMACode="
							+ config_geoDmaCode + "&sGenre=" + config_sGenre + "&deviceType="
							+ deviceType + "&deviceOrientation=" + config_deviceOrientation;
					// A missing package entry falls back to "0.0", so the appVer parameter is
					// always present.
					try {
						requestUrl = requestUrl + "&appVer="
								+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (NameNotFoundException e1) {
						e1.printStackTrace();
						requestUrl = requestUrl + "&appVer=" + "0.0";
					}
					// Stops the earlier BannerService, so only the newest request URL keeps
					// rotating. On the first call the intent is still null, and whatever that
					// throws is caught and logged.
					try {
						stopService(bannerRequestIntent);
					} catch (Exception e) {
						Log.e(TAG, "Error stopping BannerService. No worries.");
					}
					bannerRequestIntent = new Intent(this, BannerService.class);
					bannerRequestIntent.putExtra("requestUrl", requestUrl);
					bannerRequestIntent.putExtra("playerAdvertisingMode", config_playerAdvertisingMode);
					bannerRequestIntent.putExtra("config_bannerRotationFqcy", config_bannerRotationFqcy);
					startService(bannerRequestIntent);
					registerOnce(bannerReceiver,
							new IntentFilter(
									BannerService.BANNER_REQUEST_RESULT));
				} else {
					mAdView.setVisibility(View.GONE);
					customBanner.setVisibility(View.GONE);
					customScriptBanner.setVisibility(View.GONE);
				}
			}
		}
	}
	
    /**
     * Menu ids map to actions: 1 live stream, 2 on-demand screen, 3 sleep timer, 4 alarm clock, 5
     * station list, 6 to 105 custom pages, 106 exit. Ids with no case do nothing.
     */
    @Override
    public void onSlideMenuItemClick(int itemId) {
    	int switchId = itemId;
    	// Ids 6 to 105 are custom menu pages
    	if (itemId >= 6 && itemId < 106) {
			// All custom pages share one case. The real id is kept in itemId so the page index can
			// be worked out there.
			switchId = 105;
    	}
        switch (switchId) {
        case 1:
		if (thisStreamType.equals("live")) {
			if (!PlayerService.isPlaying) {
				// When the live stream is already selected, it is restarted only if it is stopped
				// and its URL changed; otherwise only the live screen is shown.
				if (!thisStreamUrl.equals(config_streamUrl)) {
					thisStreamUrl = config_streamUrl;	
					songPos = "0";
					songDuration = "0";					
					streamPlay();
				}				
			}
		} else if (thisStreamType.equals("ondemand")) {
			// Going from on-demand to live resets the position and duration, so the song timer
			// does not carry the file's values over.
			if (PlayerService.isPlaying) {
				streamStop();
			}
			songPos = "0";
			songDuration = "0";				
			thisStreamUrl = config_streamUrl;
			thisStreamType = "live";
			streamPlay();
		}
		showUi("live");
        break;	
        case 2:
		// Only the on-demand controls are shown. showUi itself may start file 0 when the start
		// mode is "ondemand" and nothing was clicked yet.
		showUi("ondemand");
        break;
        case 3:
			Intent showSleepTimerIntent = new Intent(ActivityPlayer.this, ActivitySleepTimer.class);
			showSleepTimerIntent.putExtra("config_odFileList", config_odFileList);
			showSleepTimerIntent.putExtra("config_odCover", config_odCover);
			showSleepTimerIntent.putExtra("config_odStreamRoot", config_odStreamRoot);
			showSleepTimerIntent.putExtra("config_odPath", config_odPath);
			startActivityForResult(showSleepTimerIntent, REQUEST_CODE_SHOW_SLEEP_TIMER);
        break;
        case 4:
			Intent showAlarmClockIntent = new Intent(ActivityPlayer.this, ActivityAlarmClock.class);
			showAlarmClockIntent.putExtra("config_odFileList", config_odFileList);
			showAlarmClockIntent.putExtra("config_odCover", config_odCover);
			showAlarmClockIntent.putExtra("config_odStreamRoot", config_odStreamRoot);
			showAlarmClockIntent.putExtra("config_odPath", config_odPath);
			startActivityForResult(showAlarmClockIntent, REQUEST_CODE_SHOW_ALARM_CLOCK);
        break;
        case 5:
				// An empty station list opens no dialog.
				if (config_arrayCallSigns.size() > 0) {
					LayoutInflater factory = getLayoutInflater();
					final View dialogLayout = factory.inflate(
							R.layout.dialog_station_list, null);

					ListView lv = (ListView) dialogLayout.findViewById(R.id.listview_stations);

					ArrayList<String> config_arrayStationSlogans	= new ArrayList<String>();
					for (int i = 0; i < config_arrayCallSigns.size(); i++) {
						// The -1 limit keeps trailing empty fields, so "A^B^" splits into
						// ["A","B",""] and index 2 exists even when the slogan is empty.
						config_arrayStationSlogans.add(config_arrayCallSigns.get(i).split("\\^", -1)[2]);
					}
					TextAdapterStationList adapter = new TextAdapterStationList(this, config_arrayStationSlogans);
					lv.setAdapter(adapter);
					
					lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Switching stations tears down this player: the stream, banner
							// service and receivers are stopped, the splash screen is opened with
							// the chosen call sign and token, and this activity finishes.
							streamStop();								
							try {
								stopService(bannerRequestIntent);
								unregisterReceiver(bannerReceiver);
								unregisterReceiver(mediabuttonReceiver);
							} catch (Exception e) {
								Log.e(TAG, "Error stopping BannerService or unregistering receiver.  No worries.");;
							}					
					    	String myCallSign = config_arrayCallSigns.get(position).split("\\^")[0];
					    	String myAuthToken = config_arrayCallSigns.get(position).split("\\^")[1];
					    	Intent newStationIntent = new Intent(ActivityPlayer.this, ActivitySplashScreen.class);
					    	newStationIntent.putExtra("this_callsign",myCallSign);
					    	newStationIntent.putExtra("this_authtoken",myAuthToken);
					    	notificationManager.cancel(0);
					    	startActivity(newStationIntent);
							finish();							
						}
					});	

					final Dialog dialog = new Dialog(this,
							android.R.style.Theme_Translucent_NoTitleBar);
					dialog.setContentView(dialogLayout);
					dialog.show();

					// The dialog sits at the bottom at full width and does not dim the screen
					// behind it.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					Window window = dialog.getWindow();
					lp.gravity = Gravity.BOTTOM;
					lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
					lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					window.setAttributes(lp);
					
					Button btnSelectStation = (Button) dialogLayout.findViewById(R.id.button_select_station);
					btnSelectStation.setVisibility(View.GONE);

					Button btnCancel = (Button) dialogLayout
							.findViewById(R.id.button_cancel);
					btnCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
        break;
		case 105:
			Intent showCustomPageIntent = new Intent(ActivityPlayer.this, ActivityCustomPage.class);
			// Custom pages are counted down from 105: itemId 105 reads entry 0 of the
			// "|"-separated list and 104 reads entry 1. In each "^"-separated entry, field 1 is
			// the page title and field 2 the URL.
			showCustomPageIntent.putExtra("destination_url", config_customMenuItems.split("\\|")[105 - itemId].split("\\^")[2]);
			showCustomPageIntent.putExtra("page_title", config_customMenuItems.split("\\|")[105 - itemId].split("\\^")[1]);
			startActivity(showCustomPageIntent);
		break;
		case 106:
			exitApp();
		break;			
	 } 
        
    }	
	
	/**
	 * Starts playback of thisStreamUrl. Nothing is started while ad-replacement audio plays, and a
	 * live stream is refused during a blackout. In every case the transport button at the end is
	 * set to its pause image.
	 */
	private void streamPlay() {
		if (!isPlayingAra) {
			if (blackoutActive && thisStreamType.equals("live")) {
				blackedOut = true;
				streamStop();		
				// blackoutActive is checked again because streamStop runs in between; the alert is
				// skipped on a closing activity.
				if (blackoutActive && !isFinishing()) {
					Utils.showAlert(this, getResources().getString(R.string.text_blackout_mode) + " " + Utils.changeDateFormat(blackoutResumeTime), false);
				}
			} else {
				audioIntent = new Intent(ActivityPlayer.this, PlayerService.class);
				audioIntent.putExtra("streamSrc", thisStreamUrl);
				audioIntent.putExtra("streamType", thisStreamType);
				// streamPos is the saved position in milliseconds; after playThisFile it is 0, so
				// the file plays from its start.
				audioIntent.putExtra("streamPos", thisSongPos);
				Log.w(TAG, "streamPlay: streamSrc=" + thisStreamUrl);
				Log.w(TAG, "streamPlay: streamType=" + thisStreamType);
				Log.w(TAG, "streamPlay: streamPos=" + thisSongPos);				
				// Any running PlayerService is stopped before it is started again with the new
				// extras.
				stopService(audioIntent);
				// Reads as (status URL set and song info on) or on-demand. On-demand always drives
				// the timer, with the millisecond position turned into seconds: 90000 becomes
				// "90".
				if (config_statusUrl.length() > 0 && config_showSongInfo.equals("true") || thisStreamType.equals("ondemand")) {
					if (thisStreamType.equals("ondemand")) {
						songTimerController("start", String.valueOf(thisSongPos/1000), songDuration);
					} else if (thisStreamType.equals("live")) {
						songTimerController("start", songPos, songDuration);
					}
				}
				// With streaming turned off, the timer and lock-screen state still update but no
				// audio service starts.
				if (config_enableStream) {
					registerOnce(playerserviceReceiver, new IntentFilter(PlayerService.PLAYERSERVICE_RESULT));
					startService(audioIntent);
				}					
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
	            mRemoteControlClientCompat.setTransportControlFlags(
	                      RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
	                      RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
	                      RemoteControlClient.FLAG_KEY_MEDIA_STOP |
	                      RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
	                      RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);					
			}
		}	
		ImageButton btnTransport = (ImageButton) findViewById(R.id.button_transport);
		btnTransport.setImageResource(R.drawable.button_pause);
		btnTransport.setEnabled(true);
	}
	
	/**
	 * Stops both audio sources and keeps the position for a later streamPlay. For on-demand the
	 * seek bar's seconds become milliseconds, so progress 90 is saved as 90000; for live the last
	 * songPos string is parsed. Stopping the song timer also prevents its end-of-track handling.
	 */
	private void streamStop() {
		ImageButton btnTransport = (ImageButton) findViewById(R.id.button_transport);
		btnTransport.setImageResource(R.drawable.button_play);
		Log.w(TAG, "Stopping stream");
		Intent theIntent = new Intent(ActivityPlayer.this, PlayerService.class);
		if (PlayerService.isPlaying) {
			try {
				stopService(theIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isPlayingAra && araMediaPlayer != null && araMediaPlayer.isPlaying()) {
			araMediaPlayer.stop();			
		}
		SeekBar songProgress = (SeekBar) findViewById(R.id.song_progress);
		if (thisStreamType.equals("ondemand")) {
			thisSongPos = (songProgress.getProgress()) * 1000;
		} else {
			thisSongPos = Integer.valueOf(songPos);
		}		
		songTimerController("stop", "0", "0");
		mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
	}
	
	// A receiver that is registered again would get each broadcast once more
	private void registerOnce(BroadcastReceiver receiver, IntentFilter filter) {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that is the normal case on first use and is only logged.
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver was not registered yet.");
		}
		registerReceiver(receiver, filter);
	}

	/**
	 * Keeps at most one SongTimerTask counting. An AsyncTask can run only once, so "start" cancels
	 * a running one and always makes a new one, which is still PENDING when the status check runs.
	 * The thread-pool executor lets it run beside the song-info poll, which loops for a long time.
	 * "stop" cancels only a running task.
	 */
	private void songTimerController(String action, String startPos, String endPos) {
		if (action.equals("start")) {
			Log.d(TAG, "Starting song timer with: " + startPos + "," + endPos);
			if (songTimer != null) {
				if (songTimer.getStatus() == Status.RUNNING) {
					// cancel(true) interrupts the task's sleep, and a cancelled task gets
					// onCancelled instead of onPostExecute, so no repeat or shuffle step follows.
					songTimer.cancel(true);
					songTimer = null;
				}					
			}
			songTimer = new SongTimerTask();
			if (songTimer.getStatus() == Status.PENDING || songTimer.getStatus() == Status.FINISHED) {
				songTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { startPos, endPos });
			}
		} else if (action.equals("stop")) {
			Log.d(TAG, "Stopping song timer.");
			if (songTimer != null) {
				if (songTimer.getStatus() == Status.RUNNING) {
					songTimer.cancel(true);
					songTimer = null;
				}					
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful sleep-timer screen closes the whole app.
		if (requestCode == REQUEST_CODE_SHOW_SLEEP_TIMER) {
			if (resultCode == RESULT_OK) {
				exitApp();
			}
		} else if (requestCode == REQUEST_CODE_SELECT_ONDEMAND_FILE) {
			if (resultCode == RESULT_OK) {
				// Only entries with more than six "^" fields carry a file index. Live playlist
				// entries from GetPlaylistTask have four fields (title, artist, cover, timestamp),
				// so choosing one does nothing.
				if (data.getStringExtra("selectedOdFile").split("\\^").length > 6) {
					playThisFile(Integer.valueOf(data.getStringExtra("selectedOdFile").split("\\^")[6]));
				}
			}
		}
	}
	
	/**
	 * Binds all player views by id on each call, because the layout may have been inflated again,
	 * and then sets up either the live or the on-demand controls. The transport button toggles
	 * between streamPlay and streamStop; stopping during ad-replacement audio also clears
	 * isPlayingAra.
	 */
	private void showUi(String uiToShow) {			
		streamType = (TextView) findViewById(R.id.stream_type);
		theTitle = (TextView) findViewById(R.id.song_title);
		theArtist = (TextView) findViewById(R.id.song_artist);
		btnSongAction = (ImageButton) findViewById(R.id.button_song_action);
		btnSongAction.setOnClickListener(clickListenerSongAction);
		playlistDisplay = (ImageButton) findViewById(R.id.playlist_display);
		theCover = (ImageView) findViewById(R.id.song_cover);
		ondemandCover = (HorizontalListView) findViewById(R.id.od_song_cover);
		btnRepeat = (ImageButton) findViewById(R.id.button_repeat);
		btnShuffle = (ImageButton) findViewById(R.id.button_shuffle);
		btnPrev = (ImageButton) findViewById(R.id.button_prev);
		btnNext = (ImageButton) findViewById(R.id.button_next);
		btnVoteUp = (ImageButton) findViewById(R.id.button_voteup);
		btnVoteDown = (ImageButton) findViewById(R.id.button_votedown);
		btnTransport = (ImageView) findViewById(R.id.button_transport);
		btnTransport.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!PlayerService.isPlaying && !isPlayingAra) {
					intentionalStop = false;
					streamPlay();	
					btnTransport.setImageDrawable(getResources().getDrawable(R.drawable.button_pause));
				} else {
					intentionalStop = true;
					if (isPlayingAra) {
						isPlayingAra = false;
					}
					streamStop();
					btnTransport.setImageDrawable(getResources().getDrawable(R.drawable.button_play));
				}				
			}
		});
		if (uiToShow.equals("live")) {			
			streamType.setText(getResources().getString(R.string.label_live_stream).toUpperCase(Locale.US));
			theCover.setVisibility(View.VISIBLE);
			ondemandCover.setVisibility(View.GONE);
			odFilePlaying = -1;
			theTitle.setVisibility(View.VISIBLE);
			theArtist.setVisibility(View.VISIBLE);
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			btnRepeat.setVisibility(View.GONE);
			btnShuffle.setVisibility(View.GONE);			
			btnSongAction.setVisibility(View.VISIBLE);			
			// Votes, the playlist button and the fetched cover need a status feed. Without one,
			// only the default album art is shown.
			if (config_statusUrl.length() > 0) {
				if (config_dspMediaRate.equals("1")) {
					btnVoteUp.setVisibility(View.VISIBLE);
					if (!voteWasCast) {
						btnVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.button_voteup));
						btnVoteUp.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// A vote URL repeats the current song's details and the play
								// session. A new SongRateTask starts only when none exists or the
								// last one finished; a tap while one is running sends nothing but
								// still lights the icon.
								if (!voteWasCast) {
									String voteUrl = config_mediaRateUrl + "&playSessionID="
											+ config_playSessionId + "&stationCallSign="
											+ config_myCallSign + "&mediaRateVote=" + "up" + "&mediaRateTitle="
											+ Uri.encode(songTitle) + "&mediaRateArtist=" + Uri.encode(songArtist) + "&mediaRateAlbum="
											+ Uri.encode(songAlbum) + "&mediaRateDuration=" + songDuration + "&mediaRateStartTS="
											+ songProgramStartTs;
									if (songRate == null) {
										songRate = new SongRateTask();
										songRate.execute(new String[] { voteUrl });
									} else if (songRate.getStatus() == Status.FINISHED) {
										songRate = null;
										songRate = new SongRateTask();
										songRate.execute(new String[] { voteUrl });
									}
									btnVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.button_voteup_on));
								} else {
									Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						// This toast appears during showUi itself, so every redraw of the live
						// screen while voteWasCast is set shows it again.
						Toast.makeText(this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
					}
					btnVoteDown.setVisibility(View.VISIBLE);
					if (!voteWasCast) {
						btnVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.button_votedown));
						btnVoteDown.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (!voteWasCast) {
									String voteUrl = config_mediaRateUrl + "&playSessionID="
											+ config_playSessionId + "&stationCallSign="
											+ config_myCallSign + "&mediaRateVote=" + "down" + "&mediaRateTitle="
											+ Uri.encode(songTitle) + "&mediaRateArtist=" + Uri.encode(songArtist) + "&mediaRateAlbum="
											+ Uri.encode(songAlbum) + "&mediaRateDuration=" + songDuration + "&mediaRateStartTS="
											+ songProgramStartTs;
									if (songRate == null) {
										songRate = new SongRateTask();
										songRate.execute(new String[] { voteUrl });
									} else if (songRate.getStatus() == Status.FINISHED) {
										songRate = null;
										songRate = new SongRateTask();
										songRate.execute(new String[] { voteUrl });
									}							
									btnVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.button_votedown_on));
								} else {
									Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						Toast.makeText(this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
					}
				} else {
					btnVoteUp.setVisibility(View.GONE);
					btnVoteDown.setVisibility(View.GONE);
				}
				// During ad-replacement audio the song action and playlist buttons are hidden,
				// because the shared song details are cleared then.
				if (!isPlayingAra) {
					btnSongAction.setVisibility(View.VISIBLE);					
					playlistDisplay.setImageResource(R.drawable.live_track_list);														
					playlistDisplay.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same restart pattern as the song timer: a running playlist fetch is
							// cancelled, and a new task is run on the thread pool.
							if (getPlaylist != null) {
								if (getPlaylist.getStatus() == Status.RUNNING) {
									getPlaylist.cancel(true);
									getPlaylist = null;
								}					
							}
							getPlaylist = new GetPlaylistTask();
							if (getPlaylist.getStatus() == Status.PENDING || 
									getPlaylist.getStatus() == Status.FINISHED) {
								getPlaylist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
									config_playlistUrl 
								});
							}				
						}
					});
				} else {
					btnSongAction.setVisibility(View.GONE);					
					playlistDisplay.setVisibility(View.GONE);
				}
				// Falls back to the station's default art when the feed gave no cover or album art
				// is turned off.
				if (songCover == null || songCover.equals("") || config_showAlbumArt.equals("false")) {
					songCover = config_defaultAlbumArt;
				} 
				// Loading into updateAllMeta rather than a view means the title, artist,
				// notification and lock-screen details are refreshed once the cover arrives.
				mPicasso.load(songCover).skipMemoryCache().resize((int) Math.round(coverSize), (int) Math.round(coverSize)).into(updateAllMeta);
			} else {
				btnVoteUp.setVisibility(View.GONE);
				btnVoteDown.setVisibility(View.GONE);
				songCover = config_defaultAlbumArt;
				mPicasso.load(songCover).skipMemoryCache().resize((int) Math.round(coverSize), (int) Math.round(coverSize)).into(updateAllMeta);
			}
			// update the background image
			ImageView theBackground = (ImageView) findViewById(R.id.image_background);
			// The background is a second image named after the cover with "_BG" before the
			// extension: "cover.jpg" becomes "cover_BG.jpg". Covers ending in anything other than
			// .jpg or .png get no background.
			if (!songCover.equals("")) {
				String blurryCover = "";
				if (songCover.endsWith(".jpg")) {
					blurryCover = songCover.replace(".jpg", "_BG.jpg");
				} else if (songCover.endsWith(".png")) {
					blurryCover = songCover.replace(".png", "_BG.png");
				}
				Log.d(TAG, "blurryCover = " + blurryCover);
				if (!blurryCover.equals("")) {
					mPicasso.load(blurryCover).into(theBackground);
				}
			}

		} else if (uiToShow.equals("ondemand")){
			streamType.setText(getResources().getString(R.string.label_on_demand_stream).toUpperCase(Locale.US));
			theCover.setVisibility(View.GONE);
			ondemandCover.setVisibility(View.VISIBLE);
			theTitle.setVisibility(View.GONE);
			theArtist.setVisibility(View.GONE);
			btnVoteUp.setVisibility(View.GONE);
			btnVoteDown.setVisibility(View.GONE);
			btnPrev.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			btnRepeat.setVisibility(View.VISIBLE);
			btnShuffle.setVisibility(View.VISIBLE);						
			playlistDisplay.setVisibility(View.VISIBLE);			
			playlistDisplay.setImageResource(R.drawable.od_track_list);
						
			// Each on-demand entry is "^"-separated: field 0 is the title, 2 the cover URL, 4 the
			// duration in seconds and 5 the file name under the stream root and path.
			String [] odFileTokens = config_odFileList.split("\\|");
            dataObjects=new String[odFileTokens.length];
            System.arraycopy(odFileTokens, 0, dataObjects, 0, odFileTokens.length);
            
            odListViewAdapter = new HAdapter();
            ondemandCover.setAdapter(odListViewAdapter); 
			
			playlistDisplay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent selectOndemandFileIntent = new Intent(ActivityPlayer.this, ActivitySelectFile.class);
					selectOndemandFileIntent.putExtra("fileList", config_odFileList);
					selectOndemandFileIntent.putExtra("list_type", R.string.text_ondemand_title);
					startActivityForResult(selectOndemandFileIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);					
				}
				
			});

			 
			// A repeat tap cycles off, one, all, off. Only the shuffle icon is set to off;
			// shuffleMode keeps its value.
			btnRepeat.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (repeatMode.equals("off")) {
						repeatMode = "one";
						btnRepeat.setImageResource(R.drawable.button_repeat_1_on);		
						btnShuffle.setImageResource(R.drawable.button_shuffle_off);		
					} else if (repeatMode.equals("one")) {
						repeatMode = "all";
						btnRepeat.setImageResource(R.drawable.button_repeat_all_on);								
						btnShuffle.setImageResource(R.drawable.button_shuffle_off);		
					} else if (repeatMode.equals("all")) {
						repeatMode = "off";
						btnRepeat.setImageResource(R.drawable.button_repeat_off);
					}
				}
				
			});

			// Turning shuffle on resets the repeat icon, but repeatMode keeps its value; shuffle
			// takes precedence anyway when a file ends.
			btnShuffle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (shuffleMode.equals("off")) {
						shuffleMode = "on";
						btnShuffle.setImageResource(R.drawable.button_shuffle_on);		
						btnRepeat.setImageResource(R.drawable.button_repeat_off);
					} else if (shuffleMode.equals("on")) {
						shuffleMode = "off";
						btnShuffle.setImageResource(R.drawable.button_shuffle_off);								
					}
				}
				
			});
			
			btnPrev.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Setting the flag first makes HAdapter scroll to the new file's cover when
					// playThisFile refreshes the list.
					somethingClicked = true;
					playThisFile(odFilePrev);
				}
				
			});
			
			btnNext.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					somethingClicked = true;
					playThisFile(odFileNext);
				}
				
			});
			
			ondemandCover.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					somethingClicked = true;
					currentOdFile = position;
					playThisFile(currentOdFile);
				}
			});            
			// Auto-starts file 0 on each on-demand redraw until the user has clicked something.
			if (config_streamStartMode.equals("ondemand")) {
				if (!somethingClicked) {
					playThisFile(0);
				}
			}
		}			
	}

	/**
	 * Feeds the horizontal on-demand cover list from dataObjects. A fresh item view is inflated on
	 * every call and no views are reused.
	 */
	private class HAdapter extends BaseAdapter {
		public HAdapter() {
		}

		public int getCount() {
			return dataObjects.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.ondemand_item, parent, false);
			TextView title = (TextView) retval.findViewById(R.id.od_title);
			ImageView odCover = (ImageView) retval.findViewById(R.id.od_cover);
			
			if (somethingClicked) {
				// Scrolls so the playing cover comes first: index 3 with 288 px covers scrolls to
				// 864 px. The flag is cleared so this happens only on the first item drawn after a
				// click.
				ondemandCover.scrollTo(odFilePlaying * (int) Math.round(coverSize));
				somethingClicked = false;
			}

			String [] thisFileToken = dataObjects[position].split("\\^");  
			
			// The playing file shows the on_air image instead of its own cover.
			if (odFilePlaying == position) {
				mPicasso.load(R.drawable.on_air).resize((int) Math.round(coverSize), (int) Math.round(coverSize)).into(odCover);				
			} else {
				mPicasso.load(thisFileToken[2]).resize((int) Math.round(coverSize), (int) Math.round(coverSize)).into(odCover);				
			}							

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							(int) Math.round(coverSize), (int) Math.round(coverSize));
			odCover.setLayoutParams(layoutParams); 			
			title.setText(thisFileToken[0]);
			
			// Hides the live title and artist of the main layout whenever an on-demand item is
			// drawn.
			TextView theTitle = (TextView) findViewById(R.id.song_title);
			TextView theArtist = (TextView) findViewById(R.id.song_artist);
			theTitle.setVisibility(View.GONE);
			theArtist.setVisibility(View.GONE);
			return retval;
		}
	}	
	
	/**
	 * Plays on-demand file fileIndex and wraps out-of-range indexes: -1 becomes the last file and
	 * one past the end becomes 0. With 5 files, index 0 gets prev 4 and next 1, and index 4 gets
	 * prev 3 and next 0. An empty file list only changes the label.
	 */
	private void playThisFile(int fileIndex) {				
		streamType = (TextView) findViewById(R.id.stream_type);
		streamType.setText(getResources().getString(R.string.label_on_demand_stream).toUpperCase(Locale.US));

		Log.d(TAG, "playThisFile(" + fileIndex + ")");
		if (config_odFileList.length() > 0) {
			String[] fileTokens = config_odFileList.split("\\|");
			if (fileIndex < 0) {
				fileIndex = fileTokens.length - 1;
			} else if (fileIndex > (fileTokens.length - 1)) {
				fileIndex = 0;
			}
			String[] thisToken = fileTokens[fileIndex].split("\\^");
			odFilePlaying = fileIndex;
			currentOdFile = fileIndex;
			odFilePrev = fileIndex == 0 ? fileTokens.length - 1 : fileIndex - 1;  
			odFileNext = fileIndex == fileTokens.length - 1 ? 0 : fileIndex + 1;
			// The current stream is stopped before the new URL is set; streamStop saves a
			// position, which is then reset to 0 below.
			streamStop();
			thisStreamType = "ondemand";
			// registerOnce keeps media buttons working after onPause removed the receiver, without
			// registering it twice.
			registerOnce(mediabuttonReceiver, new IntentFilter(MusicIntentReceiver.RECEIVER_ACTION));
			thisStreamUrl = config_odStreamRoot + "/" + config_odPath + "/" + thisToken[5];
			curTitle = thisToken[0];		
			songTitle = curTitle;
			songArtist = "";
			songCover = thisToken[2];										
			// The shared station cover, not the file's own cover, feeds the metadata refresh.
			mPicasso.load(config_odCover).into(updateAllMeta);												
			songPos = "0";
			thisSongPos = 0;
			// The duration may be fractional and is rounded to whole seconds: "183.6" becomes
			// "184".
			songDuration = String.valueOf(Math.round(Double.valueOf(thisToken[4])));
			streamPlay();
			// Redraws the cover list so the on_air mark moves to the new file.
			if (odListViewAdapter != null) {
				odListViewAdapter.notifyDataSetChanged();
			}
		}			
	}
	
	/**
	 * Starts a status poll only when none exists or the previous one finished, so timer ticks near
	 * a song's end do not stack polls. Without song info the live stream is simply played.
	 */
	private void doSongInfoUpdate() {
		if (config_statusUrl.length() > 0 && config_showSongInfo.equals("true")) {
			if (updateSongInfo == null) {
				updateSongInfo = new UpdateSongInfoTask();
				updateSongInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { config_statusUrl });
			} else if (updateSongInfo.getStatus() == Status.FINISHED) {
				updateSongInfo = null;
				updateSongInfo = new UpdateSongInfoTask();
				updateSongInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { config_statusUrl });
			}
		} else {
			streamPlay();
		}
	}	
	
	/**
	 * Clears the notification and lock-screen metadata, finishes, then ends the process with
	 * System.exit, so nothing after it runs.
	 */
	private void exitApp() {
		streamStop();
		notificationManager.cancel(0);
		mRemoteControlClientCompat.editMetadata(true)
			.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
			.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
			.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "")
			.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
	        .apply();
		finish();
		System.exit(0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// While paused, the notification shows the station and current song.
		notificationManager.notify(0, notificationBuilder.build());
		// The four calls share one try block, so when one receiver turns out not to be registered,
		// the ones after it stay registered; onResume re-registers all four through registerOnce.
		try {
			unregisterReceiver(playerserviceReceiver);
			unregisterReceiver(blackoutCheckReceiver);
			unregisterReceiver(mediabuttonReceiver);
			unregisterReceiver(bannerReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Error unregistering receiver... No worries.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Config is re-read on each resume, so values changed while paused take effect before the
		// receivers come back.
		doGetPrefs();
		try {
			registerOnce(mediabuttonReceiver, new IntentFilter(MusicIntentReceiver.RECEIVER_ACTION));
			// what onPause unregistered is registered again
			registerOnce(playerserviceReceiver, new IntentFilter(PlayerService.PLAYERSERVICE_RESULT));
			registerOnce(blackoutCheckReceiver, new IntentFilter(BlackoutCheckService.BLACKOUTCHECK_RESULT));
			registerOnce(bannerReceiver, new IntentFilter(BannerService.BANNER_REQUEST_RESULT));
			notificationManager.cancel(0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		exitApp();
	}	
	
	private void doGetPrefs() {
		Log.d(TAG, "doGetPrefs called");
		// Copies every station setting from the private "stationConfig" preferences into fields;
		// the second argument of each call is the default used when a key is missing.
		sharedPrefs = this.getSharedPreferences("stationConfig", MODE_PRIVATE);
		config_menuItems = sharedPrefs.getString("config_menuItems", "");
		config_customMenuItems = sharedPrefs.getString("config_customMenuItems", "");
		config_myCallSign = sharedPrefs.getString("config_myCallSign", "");
		Set<String> setCallSigns = sharedPrefs.getStringSet("config_arrayCallSigns",
				null);
		// The call-sign list is replaced only when the set exists, so a missing key keeps the
		// previous list or leaves it null. Its order follows the set's iteration order, which the
		// preferences API does not define.
		if (setCallSigns != null) {
			config_arrayCallSigns = new ArrayList<>(setCallSigns);
		}		
		config_enableStream = sharedPrefs.getBoolean("config_enableStream", true);
		config_stationSlogan = sharedPrefs.getString("config_stationSlogan", "");
		config_stationInfo = sharedPrefs.getString("config_stationInfo", "");
		config_stationEmail = sharedPrefs.getString("config_stationEmail", "");
		config_stationPhone = sharedPrefs.getString("config_stationPhone", "");		
		config_facebookUrl = sharedPrefs.getString("config_facebookUrl", "");
		config_twitterUrl = sharedPrefs.getString("config_twitterUrl", "");
		config_youtubeUrl = sharedPrefs.getString("config_youtubeUrl", "");
		config_stationUrl = sharedPrefs.getString("config_stationUrl", "");		
		config_logoUrl = sharedPrefs.getString("config_logoUrl", "");		
		config_streamUrl = sharedPrefs.getString("config_streamUrl", "");
		Log.d(TAG, "config_streamUrl = " + config_streamUrl);
		config_showAds = sharedPrefs.getBoolean("config_showAds", true);
		config_statusUrl = sharedPrefs.getString("config_statusUrl", "");
		config_songChange_hf_check = sharedPrefs.getInt("config_songChange_hf_check", 2);
		config_songChange_hf_padding = sharedPrefs.getInt("config_songChange_hf_padding", 10);		
		config_playlistUrl = sharedPrefs.getString(
				"config_playlistUrl", "");
		config_streamStartMode = sharedPrefs.getString("config_streamStartMode", "");
		config_defaultAlbumArt = sharedPrefs.getString("config_defaultAlbumArt", "");
		config_blackoutCheckUrl = sharedPrefs.getString("config_blackoutCheckUrl", "");
		config_dspMediaRate = sharedPrefs.getString("config_dspMediaRate", "");
		config_mediaRateUrl = sharedPrefs.getString("config_mediaRateUrl", "");
		config_showAlbumArt = sharedPrefs.getString("config_showAlbumArt", "");
		config_showSongInfo = sharedPrefs.getString("config_showSongInfo", "");
		config_playSessionId = sharedPrefs.getString("config_playSessionId", "");
		config_timeOffset = sharedPrefs.getLong("config_timeOffset", 0);
		config_buySong = sharedPrefs.getBoolean("config_buySong", true);
		config_bannerRotationFqcy = sharedPrefs.getInt("config_bannerRotationFqcy", 30);
		config_playerAdvertisingMode = sharedPrefs.getString("config_playerAdvertisingMode", "");
		config_adCampaignGetUrl = sharedPrefs.getString("config_adCampaignGetUrl", "");
		config_geoCtCode = sharedPrefs.getString("config_geoCtCode", "");
		config_geoDmaCode = sharedPrefs.getInt("config_geoDmaCode", 0);
		config_sGenre = sharedPrefs.getString("config_sGenre", "");
		config_rejoinPriority = sharedPrefs.getString("config_rejoinPriority", "");
		config_odAutoStart = sharedPrefs.getBoolean("config_odAutoStart", true);
		config_ondemandFill = sharedPrefs.getBoolean("config_ondemandFill", false);
		config_odStreamRoot = sharedPrefs.getString("config_odStreamRoot", "");
		config_odPath = sharedPrefs.getString("config_odPath", "");
		config_odCover = sharedPrefs.getString("config_odCover", "");
		config_odFileList = sharedPrefs.getString("config_odFileList", "");
		selectedOdFile = sharedPrefs.getString("selectedOdFile", "");
		adReplacementStatus = sharedPrefs.getBoolean("adReplacementStatus", false);
	}		
	
	/**
	 * Opens a bottom sheet dialog with buy, share and cancel actions for the current song.
	 */
	private final OnClickListener clickListenerSongAction = new OnClickListener() {				
		public void onClick(View v) {
	        LayoutInflater factory = getLayoutInflater();
	        final View dialogLayout = factory.inflate(
	            R.layout.dialog_song_action, null);

			final Dialog dialog = new Dialog(ActivityPlayer.this,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(dialogLayout);
			dialog.show();
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			Window window = dialog.getWindow();
			lp.gravity = Gravity.BOTTOM;
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(lp);

			Button btnCancel = (Button) dialogLayout.findViewById(R.id.button_cancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			Button btnBuy = (Button) dialogLayout.findViewById(R.id.button_buy_song);
			// The buy button searches the store for "artist+title" in the music category. When
			// buying is turned off, the button is hidden.
			if (config_buySong) {
				btnBuy.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent	buyIntent = new Intent(android.content.Intent.ACTION_VIEW);
						buyIntent.setData(Uri
						.parse("https://market.android.com/search?q=" 
										+ songArtist + "+" + songTitle + "&c=music"));
						startActivity(buyIntent);					
					}
				});	
			} else {
				btnBuy.setVisibility(View.GONE);
			}

			Button btnShare = (Button) dialogLayout.findViewById(R.id.button_share_song);
			// Without a status feed there is no song to name, so the button is labelled for
			// sharing the station.
			if (config_statusUrl.length() <= 0) {
				btnShare.setText(getResources().getString(R.string.text_share_station));
			}
			btnShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sharingIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					String shareSubjectString = getResources().getString(R.string.text_share) + " " + config_myCallSign;
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubjectString);
					String shareTextString = getResources().getString(R.string.text_share) + " " + config_myCallSign;
					// Builds "<share text> <call sign>: " then " artist", " - " and the title,
					// giving for example "Share WXYZ:  A - T" followed by a station share link. A
					// null songArtist throws at the first check, and the text then goes out
					// without song details.
					try {
						if (songArtist.length() > 0 || songTitle.length() > 0) {
							shareTextString += ": ";
						}					
						if (songArtist.length() > 0) {
							shareTextString += " " + songArtist;
						}
						if (songArtist.length() > 0 && songTitle.length() > 0) {
							shareTextString += " - ";
						}
						if (songTitle.length() > 0) {
							shareTextString += songTitle;
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					shareTextString += " http://share.example/" + config_myCallSign;
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextString);
					startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_share_select_app)));					
				}
			});
			
		}
	};
	
	/**
	 * Counts playback seconds once per second and drives the time labels and the seek bar. For
	 * on-demand it ends after passing the duration, and onPostExecute then applies repeat or
	 * shuffle. For live it only stops when cancelled.
	 */
	private class SongTimerTask extends AsyncTask<String, String, Integer> {
		SeekBar theSongProgress;
		int songTime;
		int songTot;
		TextView theSongTime;
		TextView theSongDuration;
		
		protected void onPreExecute() {
			songTime = 0;
			songTot = 0;
			theSongTime = (TextView) findViewById(R.id.text_songTime);
			theSongDuration = (TextView) findViewById(R.id.text_songDuration);
			theSongProgress = (SeekBar) findViewById(R.id.song_progress);
			// Only on-demand files can be seeked; for live the bar is disabled and reset.
			if (thisStreamType.equals("ondemand")) {
				theSongProgress.setEnabled(true);
			} else {
				theSongProgress.setEnabled(false);
				theSongProgress.setProgress(0);
			}
			theSongTime.setText("--:--");
			theSongDuration.setText("--:--");
		}

		@Override
		protected Integer doInBackground(String... params) {
			songTime = 0;
			songTot = 0;
			try {
				// A bad start position falls back to 0. A bad total is not caught and ends the
				// task with an exception.
				songTime = Integer.parseInt(params[0]);									
			} catch (NumberFormatException e) {
				e.printStackTrace();
				songTime = 0;
			}
			songTot = Integer.parseInt(params[1]);						

			boolean stopIt = false;
			while (!stopIt && !isCancelled()) {
				// Past the total, on-demand ends the task. With start 0 and total 3 it publishes
				// 0, 1, 2 and 3 and returns when the count reaches 4. Live keeps counting past the
				// feed's duration until the next song cancels it.
				if (songTime > songTot) {
					if (!thisStreamType.equals("ondemand")) {
						try {
							Thread.sleep(1000);
							publishProgress(new String[] { String.valueOf(songTime), String.valueOf(songTot) });							
							songTime += 1;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
					} else {
						return 1;
					}
				} else {
					if (isCancelled()) {
						break;
					}
					try {
						Thread.sleep(1000);
						publishProgress(new String[] { String.valueOf(songTime), String.valueOf(songTot) });							
						songTime += 1;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				}
			}
			return 1;
		}
		
		protected void onProgressUpdate(String... values) {
			// Seconds are formatted as minutes and seconds from the epoch, so the minutes wrap
			// every hour: 3725 s shows as "02:05". Negative positions show as zero.
			SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
			String curTime;
			if (Integer.valueOf(values[0]) < 0) {
				curTime = formatter.format(new Date(0));
			} else {
				curTime = formatter.format(new Date(Integer.valueOf(values[0]) * 1000L));
			}
			String totTime = formatter.format(new Date(Integer.valueOf(values[1]) * 1000L));
			theSongProgress.setMax(Integer.valueOf(values[1]));
			theSongProgress.setProgress(Integer.valueOf(values[0]));
			// The listener is set again on every tick. Dragging stops the stream and saves the
			// dragged position in milliseconds; lifting the finger plays from there. Live ignores
			// both.
			theSongProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onStopTrackingTouch(SeekBar seekBar) {
							if (thisStreamType.equals("ondemand")) {
								streamPlay();
							}
						}
						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							if (thisStreamType.equals("ondemand")) {
								if (fromUser) {
									streamStop();
									thisSongPos = progress * 1000;
								}
							}
						}
			});
			
			theSongTime.setText(curTime);
			theSongDuration.setText(totTime);
			// For live, each tick within the padding of the end asks for new song info: with
			// duration 200 and padding 10, every tick from second 190 on does, and so does any
			// tick at or below 0.
			if ((Integer.valueOf(values[0]) >= (Integer
					.valueOf(values[1]) - config_songChange_hf_padding)
					|| Integer.valueOf(values[0]) <= 0)
					&& !thisStreamType.equals("ondemand")) {
				doSongInfoUpdate();
			}
		}
		
		protected void onPostExecute(Integer result) {
			// Runs when a file played to its end. Shuffle picks any index from 0 to n-1, which may
			// be the same file. Repeat one replays it, off stops, and all moves to the next file
			// and wraps to 0 after the last.
			if (shuffleMode.equals("off")) {
				if (repeatMode.equals("one")) {
					playThisFile(currentOdFile);
				} else if (repeatMode.equals("off")) {
					if (thisStreamType.equals("ondemand")) {
						streamStop();
					}
				} else if (repeatMode.equals("all")) {
					int odNumFiles = config_odFileList.split("\\|").length;
					if (currentOdFile + 1 < odNumFiles) {
						currentOdFile++;
					} else {
						currentOdFile = 0;
					}
					playThisFile(currentOdFile);
				}					
			} else if (shuffleMode.equals("on")) {
				int odNumFiles = config_odFileList.split("\\|").length;
				Random rand = new Random();
				currentOdFile = rand.nextInt(odNumFiles);
				playThisFile(currentOdFile);
			}
			theSongTime.setText("--:--");
			theSongDuration.setText("--:--");	
		}
		
		protected void onCancelled() {
			
		}
			
	}	
	
	/**
	 * Polls the status XML until it sees something other than an ad block. Each result is handed
	 * to the UI thread, which updates the song, starts the timer or switches to ad-replacement
	 * audio. When it ends, onPostExecute resumes the live stream.
	 */
	@SuppressLint("SimpleDateFormat")	
	private class UpdateSongInfoTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			boolean isNewSong = false;

			while (!isNewSong) {
				Log.d(TAG, "Checking for song info update.");
				Document myDoc;
				try {
					myDoc = Jsoup.connect(params[0]).get();
					if (myDoc != null) {
				        String thisContentMode = myDoc.getElementsByTag("programType").text();
				        String thisSongTitle = myDoc.getElementsByTag("title").text();
				        String thisSongArtist = myDoc.getElementsByTag("artist").text();
				        String thisSongAlbum = myDoc.getElementsByTag("album").text();
				        String thisProgramStartTs = myDoc.getElementsByTag("programStartTS").text();
				        String thisSongCover = myDoc.getElementsByTag("cover").text();
				        String thisSongDuration = myDoc.getElementsByTag("duration").text();
				        // Timestamps are parsed strictly as "dd MMM yyyy HH:mm:ss" in UTC. A parse
				        // failure lands in the catch below and ends the poll.
				        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
				        formatter.setLenient(false);
				        formatter.setTimeZone(TimeZone
								.getTimeZone("UTC"));
			            Date curDate = new Date();
						long curMillis = curDate.getTime();
						Date startDate = formatter.parse(myDoc.getElementsByTag("programStartTS").text());
						long startMillis = startDate.getTime();
						// Position in whole seconds: a start of 12:00:00 UTC read at 12:01:30 with
						// a zero offset gives 90.
						String thisSongPos = String.valueOf(((curMillis - config_timeOffset) - startMillis) / 1000L); 
						// "ADV" leaves isNewSong false, so the loop polls again after the sleep
						// and reports the ad block each time.
						if (thisContentMode.equals("ADV")) {
							publishProgress(new String[] { thisContentMode, "", "", "", "0", "0"  });		
						} else {
					       	if (thisContentMode.equals("PGM")) {
					       		// An unchanged title still ends the poll, but with an empty marker
					       		// that onProgressUpdate ignores.
					       		if (!thisSongTitle.equals(songTitle)) {					       			
									isNewSong = true;
									publishProgress(new String[] { thisContentMode, thisSongTitle, thisSongArtist, thisSongCover, thisSongDuration, thisSongPos, thisSongAlbum, thisProgramStartTs });				
					       		} else {
					       			isNewSong = true;
									publishProgress(new String[] { "", "", "", "", "0", "0"  });					       			
					       		}
							} else {
								isNewSong = true;
								publishProgress(new String[] { thisContentMode, "", "", "", "0", "0"  });					       								
							}				       	
						}
						// The sleep also runs after the last result, so onPostExecute comes
						// hf_check seconds later.
						Thread.sleep(config_songChange_hf_check * 1000);						
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any network or parse error ends the poll with an empty marker, which
					// onProgressUpdate ignores.
					isNewSong = true;
					publishProgress(new String[] { "", "", "", "", "0", "0" });
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (progress[0] != null) {
				if (progress[0].equals("ADV")) {
					// With ad replacement turned on, one GetAdReplacementTask is started per ad
					// block, because isPlayingAra stays true until the audio finishes or fails.
					// With it turned off, the live stream is resumed unless the user stopped it.
					if (adReplacementStatus) {
						Log.w(TAG, "Ad mode detected.");
						if (!isPlayingAra) {							
							isPlayingAra = true;
							cType = "ARA";
							requestUrl = config_adCampaignGetUrl + "?stationCallSign="
								+ config_myCallSign + "&playerAdvertisingMode=" + config_playerAdvertisingMode
								+ "&ctype=" + cType + "&adTypePos=1%7C1" + "&externalProvider="
								+ "&geoCTCode=" + config_geoCtCode + "&geoDMACode="
								+ config_geoDmaCode + "&sGenre=" + config_sGenre + "&deviceType="
								+ deviceType + "&deviceOrientation=" + config_deviceOrientation;
							try {
								requestUrl = requestUrl + "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
							} catch (NameNotFoundException e) {
								e.printStackTrace();
								requestUrl += "&appVer=0.0";
							}
							Log.d(TAG, "requestUrl = " + requestUrl);				
							getAdReplacement = new GetAdReplacementTask();
							if (getAdReplacement.getStatus() == Status.PENDING || 
									getAdReplacement.getStatus() == Status.FINISHED) {
								getAdReplacement.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
									requestUrl 
								});
							}	
						} else {
							Log.d(TAG, "Ad replacement audio already playing...will check again.");
						}
					} else {
						Log.d(TAG, "Ad replacement disabled... ignoring.");
						if (!PlayerService.isPlaying && !intentionalStop) {
							streamPlay();
						}
					}
				} else if (progress[0].equals("PGM")) {
					// Returns from the ad audio to the stream early only when the rejoin priority
					// is "PGM"; otherwise the ad plays to its end.
					if (isPlayingAra && config_rejoinPriority.equals("PGM")) {
						Log.w(TAG, "Returning to live stream.");
						if (araMediaPlayer != null) {
							try {
								araMediaPlayer.stop();
								araMediaPlayer.reset();
								isPlayingAra = false;
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
						streamPlay();
					}
					// A new song clears the vote flag, and in "STN" mode or with a rotation of 0
					// it also reloads the banners.
					voteWasCast = false;
					Log.w(TAG, "New song info found. [ " + progress[1] + " - " + progress[2] + " ]");
					if (config_playerAdvertisingMode.equals("STN")
							|| config_bannerRotationFqcy == 0) {
						initializeBanners();
					}
					// The eight fields keep the order used by doInBackground: mode, title, artist,
					// cover, duration, position, album, start timestamp.
					curTitle = progress[1];
					songTitle = progress[1];
					songArtist = progress[2];
					songCover = progress[3];
					songDuration = progress[4];
					songPos = progress[5];
					songAlbum = progress[6];
					songProgramStartTs = progress[7];
					songTimerController("start", songPos, songDuration);					
					showUi("live");
				}
			}
		}
		
		/**
		 * Points playback back at the live URL and starts it unless ad audio is playing, the user
		 * stopped it, or it is already playing.
		 */
		protected void onPostExecute (String result) {
			if (!isPlayingAra) {
				thisStreamUrl = config_streamUrl;
				if (!intentionalStop && !PlayerService.isPlaying) {
					streamPlay();
				}				
			}
		}
	}
	
	private class SongRateTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// The vote is sent off the UI thread, and the response text is shown as a toast
			// through onProgressUpdate.
			String voteResponse = Utils.castVote(ActivityPlayer.this, params[0]);
			publishProgress(new String[] { voteResponse });
			return voteResponse;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Toast.makeText(ActivityPlayer.this, progress[0],
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Picasso holds targets weakly, so this target is kept in a final field to stay alive until
	 * the load finishes. Every cover load that must refresh the song details goes through it.
	 */
	private final Target updateAllMeta = 
			new Target() {		 
			    @Override
			    public void onBitmapLoaded(Bitmap myBitmap, LoadedFrom from) {
			    	// During ad-replacement audio only the cover changes; texts, notification and
			    	// lock-screen details stay as they were.
			    	if (!myBitmap.isRecycled()) {
				    	theCover.setImageBitmap(myBitmap);
			    		if (!isPlayingAra) {
			    			Log.d(TAG, "Updating all metadata.");
			    			if (songTitle != null) {
				    			// Text longer than the length_title_artist resource scrolls as an
				    			// endless marquee (limit -1), which runs only while the view is
				    			// selected.
				    			if (songTitle.length() > getResources().getInteger(R.integer.length_title_artist)) {
				    				theTitle.setMarqueeRepeatLimit(-1);
				    				theTitle.setSelected(true);
				    				theTitle.setText(songTitle);
				    				theTitle.setWidth(theCover.getWidth());
				    			} else {
				    				theTitle.setText(songTitle);
				    			}
			    			}
			    			if (songArtist != null) {
				    			if (songArtist.length() > getResources().getInteger(R.integer.length_title_artist)) {
				    				theArtist.setMarqueeRepeatLimit(-1);					    			
				    				theArtist.setSelected(true);
				    				theArtist.setText(songArtist);
				    				theArtist.setWidth(theCover.getWidth());								    			
				    			} else {
				    				theArtist.setText(songArtist);
				    			}							    			
			    			}
			    			if (songTitle != null || songArtist != null) {
								notificationBuilder.setContentText(songTitle + " - " + songArtist);					    				
			    			}
							try {
								notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(myBitmap, 
										getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), 
										getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), 
										true));
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							try {
								// Long.valueOf throws on an empty or non-numeric duration; the
								// exception is caught, so a bad duration only skips the
								// lock-screen update.
								mRemoteControlClientCompat.editMetadata(true)
				                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, myBitmap)
				                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, songArtist)
				                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songTitle)
				                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, Long.valueOf(songDuration))
				                    .apply();
							} catch (Exception e) {
								e.printStackTrace();
							}
			    		}
			    	}
			    }
			 
			    @Override
			    public void onBitmapFailed(Drawable errorDrawable) {
			 
			    }
			 
			    @Override
			    public void onPrepareLoad(Drawable placeHolderDrawable) {
			 
			    }
			};
	
	/**
	 * Downloads the recent-songs XML and encodes it as "title^artist^cover^timestamp" entries
	 * joined by "|". A failure returns whatever was built so far, possibly empty. The list opens
	 * in the shared selection screen under the file-selection request code.
	 */
	private class GetPlaylistTask extends AsyncTask<String, String, String> {
		String outputString = "";
		@Override
		protected String doInBackground(String... params) {
			try {
				Document myDoc = Jsoup.connect(params[0]).get();
			        Elements playlistElements = myDoc.getElementsByTag("song");
			        for (int i = 0; i < playlistElements.size(); i++) {
			        	Element e = playlistElements.get(i);
			        	
			                String thisTitle = e.getElementsByTag("title").text();
			                
			                String thisArtist = e.getElementsByTag("artist").text();
			                
			                String thisCover = e.getElementsByTag("cover").text();
			                // Songs without a cover get the station's default art, so every entry
			                // has four fields.
			                if (thisCover == null || thisCover.equals("")) {
			                	thisCover = config_defaultAlbumArt;
			                }
			                String thisProgramStartTs = e.getElementsByTag("programStartTS").text();
			                outputString += thisTitle + "^" + thisArtist + "^" + thisCover + "^" + thisProgramStartTs;  
			                if (i < playlistElements.size() - 1) {
			                	outputString += "|";                	
			                }
			        }				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return outputString;
		}

		@Override
		protected void onPostExecute(String result) {
			Intent showPlaylistIntent = new Intent(ActivityPlayer.this, ActivitySelectFile.class);
			showPlaylistIntent.putExtra("fileList", result);
			showPlaylistIntent.putExtra("list_type", R.string.text_playlist_title);
			showPlaylistIntent.putExtra("config_adCampaignGetUrl", config_adCampaignGetUrl);
			showPlaylistIntent.putExtra("config_showAds", config_showAds);
			showPlaylistIntent.putExtra("config_playerAdvertisingMode", config_playerAdvertisingMode);
			showPlaylistIntent.putExtra("deviceType", deviceType);
			showPlaylistIntent.putExtra("config_bannerRotationFqcy", config_bannerRotationFqcy);
			showPlaylistIntent.putExtra("config_myCallSign", config_myCallSign);
			showPlaylistIntent.putExtra("config_geoCtCode", config_geoCtCode);
			showPlaylistIntent.putExtra("config_geoDmaCode", config_geoDmaCode);
			startActivityForResult(showPlaylistIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);			
		}
	}
	
	/**
	 * Fetches the ad campaign JSON for an ad block. For each filled asset of type "AUD" with a
	 * source URL, it prepares a MediaPlayer on the background thread. Any failure, or an empty
	 * campaign, clears isPlayingAra, so the next ad report can try again.
	 */
	private class GetAdReplacementTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				String jsonString = Utils.getJsonAsString(params[0]);
				JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonString).getJSONObject("adCampaignAssets");
				String filledAssetCount = AdController.getAdCampaignJson(jsonString).getString("filledAssetCount");

				if (Integer.valueOf(filledAssetCount) > 0) {
					String [] filledAssetTypesTokens = AdController.getAdCampaignJson(jsonString).getString("filledAssetTypes").split(",");
					if (filledAssetTypesTokens.length > 0) {
						for (int i = 0; i < filledAssetTypesTokens.length; i++) {
							JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);							
							if (thisFilledAsset.getString("mediaType").equals("AUD")) {
								araAudioUrl = thisFilledAsset.getString("mediaSRC");
								if (!araAudioUrl.equals("")) {
									Log.d(TAG, "Playing ad replacement audio.");
									araMediaPlayer = new MediaPlayer();
									try {									        
										araMediaPlayer.setDataSource(araAudioUrl);
										araMediaPlayer.prepare();
										// the live stream stops and the ad starts on the UI thread
										publishProgress(new String[] { });
										araMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
												// When the ad audio ends, polling resumes, and the
												// next non-ad result restarts the live stream.
												isPlayingAra = false;
												Log.d(TAG, "Ad replacement audio completed, return to checking...");
												doSongInfoUpdate();
											}									
										});
						            } catch (Exception e) {
										e.printStackTrace();
										isPlayingAra = false;
						            }
								}
							}
						}
					} 
				} else {
					Log.d(TAG, "No ad replacement audio.");
					araAudioUrl = "";
					isPlayingAra = false;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error getting ARA.");
				araAudioUrl = "";
				isPlayingAra = false;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... result) {
			// The live stream is stopped before the prepared ad audio starts, so the two never
			// play together. The song details are cleared, and the default art is loaded through
			// updateAllMeta, which only swaps the cover while isPlayingAra is set.
			streamStop();
			araMediaPlayer.start();
			songTitle = "";
			songArtist = "";
			mPicasso.load(config_defaultAlbumArt).skipMemoryCache().into(updateAllMeta);							
		}
	}
}
