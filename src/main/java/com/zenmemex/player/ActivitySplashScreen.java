/*
 * Shows the splash screen, then fetches the station's configuration in the background and plays
 * any pre-roll ads before it opens the main player. onCreate reads the screen size and
 * orientation, stops PlayerService and starts PrefetchData. That task downloads the control
 * document, parses it into the config fields, builds the menu string and asks the ad server for a
 * banner, a video and an audio pre-roll. onPostExecute saves everything to the "stationConfig"
 * preferences and waits SPLASH_TIME_OUT. It then shows either the station picker, which relaunches
 * this activity for the chosen station, or a chain of banner, video and audio steps. Each step
 * starts the next one or starts playerIntent and finishes; the preroll URL fields and the playing
 * flags decide which step comes next.
 */
package com.zenmemex.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity is its own prepared, buffering, error and completion listener for the pre-roll
 * audio MediaPlayer that playPrerollAudio creates.
 */
public class ActivitySplashScreen extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * Delay in milliseconds between saving the config and showing the station picker or the first
	 * pre-roll.
	 */
	private static final int SPLASH_TIME_OUT = 4000;
	/**
	 * Set to true only after the whole control document is parsed and the ad requests return
	 * without an exception; onPostExecute uses it to choose between going on and showing the
	 * can't-connect alert.
	 */
	private boolean didRetrieveConfig;
	/**
	 * Sent to the ad server as "p" or "l". The field is static, so an orientation that is neither
	 * portrait nor landscape keeps whatever value was stored last.
	 */
	private static String config_deviceOrientation = "p";
	private static String config_myAuthToken;
	/**
	 * Filled in doInBackground, either from the intent extras or from the call_sign resource.
	 */
	public static String config_myCallSign;
	/**
	 * Comma-separated "label|id" entries built in doInBackground; the list always ends with
	 * "exit|106".
	 */
	private String menuItems = "";
	private boolean config_enableStream;
	private String config_playSessionId;
	private String config_stationSlogan;
	private String config_stationInfo;
	private String config_stationEmail;
	private String config_stationPhone;
	private String config_facebookUrl;
	private String config_twitterUrl;
	private String config_youtubeUrl;
	private String config_stationUrl;
	private String config_logoUrl;
	private String config_iconUrl;
	private String config_streamUrl;
	private boolean config_showAds;
	private String config_playerAdvertisingMode;
	private String config_geoCtCode;
	private int config_geoDmaCode;
	private String config_sGenre;
	private String config_statusUrl;
	private int config_songChange_hf_check;
	private int config_songChange_hf_padding;
	private String config_blackoutCheckUrl;
	private String config_dspMediaRate;
	private String config_mediaRateUrl;
	private String config_showAlbumArt;
	private String config_showSongInfo;
	private String config_playlistUrl;
	private String config_streamStartMode;
	private String config_defaultAlbumArt;
	private int config_dcsTriggerDelay;
	private boolean config_buySong;
	private boolean config_sleepTimer;
	private String config_localServerTsUtc;
	private long config_timeOffset;
	private boolean config_alarmClock;
	private int config_bannerRotationFqcy;
	private int config_prerollBannerDuration;
	private String config_adCampaignGetUrl;
	private Boolean config_showMultiStationMenu;
	private boolean config_sLocaFillOnAdnFail;
	private boolean config_sTerrFillOnLocalFail;
	private boolean config_sBedFillOnAllFail;
	private String config_sBedFillFileName;
	private String config_rejoinPriority;
	private String config_prvPortNumber;
	/**
	 * Records joined by '|', with fields joined by '^'. It must start empty because doInBackground
	 * appends to it.
	 */
	private String config_odFileList = "";
	private boolean config_odAutoStart;
	private boolean config_ondemandFill;
	private String config_odPath;
	private String config_odCover;
	private String config_odStreamRoot;
	/**
	 * Each entry is "callSign^authToken^slogan"; showMultiStationMenu splits the entries back into
	 * these three fields.
	 */
	private final ArrayList<String> config_arrayCallSigns = new ArrayList<>();
	private String config_customMenuItems;
	/**
	 * True when this instance was started from the station picker with a chosen call sign and
	 * token, so the picker is not shown again.
	 */
	private Boolean config_showMultiStationMenuIgnore = false;
	/**
	 * The preroll URLs stay empty when no asset of that kind was returned, and every later check
	 * tests their length.
	 */
	private String prbImageUrl = "";
	private String prbLinkUrl = "";
	private String prvVideoUrl = "";
	private String praImageUrl = "";
	private String praLinkUrl = "";
	private String praAudioUrl = "";
	/**
	 * Playing flags that stop a step already in progress from being started a second time when the
	 * banner closes or the video ends.
	 */
	private boolean prvVideoPlaying = false;
	private boolean praAudioPlaying = false;
	/**
	 * Set when getPrerollAudio takes the first BNR asset, so a later banner asset in the same
	 * response does not replace it.
	 */
	private boolean prbFilled = false;
	private boolean adReplacementStatus;
	private String selectedOdFile = "";
	private DisplayMetrics display;
	private int displayWidth;
	/**
	 * Pre-roll images are 73.125% of the screen width. On a 1080 px screen that is 789.75, so they
	 * load at 790 by 658 pixels (newSize * .8333).
	 */
	private double newSize;
	private MediaPlayer prvMediaPlayer;
	private MediaPlayer praMediaPlayer;
	private SurfaceHolder prvSurfaceHolder;
	private SurfaceView prvSurfaceView;
	/**
	 * Static result of the audio focus request; onPrepared checks it before it starts playback.
	 */
	private static int audioFocusRequest;
	private ImageView ivPrbImage;
	private TextView theRemainingTime;
	private static AudioManager audioManager;
	private Intent playerIntent;
	/**
	 * Background task that loads the configuration. The click and completion handlers cancel it if
	 * it is still running before they leave.
	 */
	private PrefetchData prefetchData;
	private Handler handlerPrerollBanner;
	private Runnable runnablePrerollBanner;
	private Handler handlerPrerollVideo;
	private Runnable runnablePrerollVideo;
	private Handler handlerPrerollAudio;
	private Runnable runnablePrerollAudio;
	private SharedPreferences sharedPrefs;
	private static String deviceType;

	/**
	 * Runs on the UI thread. It prepares the display values that the ad requests and the image
	 * sizing need, then hands all network work to PrefetchData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        Crashlytics.start(this);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// "t" when the screen size class is large or bigger, otherwise "p"; the value is sent to
		// the ad server as deviceType.
		deviceType = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "t" : "p";

		Configuration theConfig = getResources().getConfiguration();
		// The portrait_only resource locks the screen to portrait. Otherwise the orientation
		// reported now is used.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			config_deviceOrientation = "p";
		} else {
			if (theConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
				config_deviceOrientation = "p";
			} else if (theConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
				config_deviceOrientation = "l";
			}
		}

		// The splash layout must be set before findViewById can find appAboutLabel or imgLogo.
		setContentView(R.layout.activity_splash);

		display = getResources().getDisplayMetrics();
		displayWidth = display.widthPixels;
		newSize = (displayWidth * .73125);

		Intent audioIntent = new Intent(ActivitySplashScreen.this, PlayerService.class);
		// Stops PlayerService if it is running before the configuration is loaded again.
		stopService(audioIntent);

		TextView appAboutLabel = (TextView) findViewById(R.id.appAboutLabel);

		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		final String versionName = pInfo.versionName;
		final String versionCode = Integer.toString(pInfo.versionCode);
		appAboutLabel.setText("Cirrus\u00ae Mobile Player " + versionName + " / " + versionCode);

		// May be null when the extra is absent; onPostExecute stores "" in that case.
		selectedOdFile = getIntent().getStringExtra("selectedOdFile");

		// Pool for the single PrefetchData task. The core size is above zero, so the task gets its
		// own thread at once instead of waiting in the queue.
		int corePoolSize = 60;
		int maximumPoolSize = 80;
		int keepAliveTime = 10;
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maximumPoolSize);
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);

		// Cancels any task still held by the field before a new one is created.
		if (prefetchData != null) {
			prefetchData.cancel(true);
			prefetchData = null;
		}

		prefetchData = new PrefetchData();
		prefetchData.executeOnExecutor(threadPoolExecutor);
		// shutdown only refuses new work; the task already submitted runs to the end, and idle
		// threads exit afterwards.
		threadPoolExecutor.shutdown();

	}

	/**
	 * Runs on the PrefetchData thread. It asks the ad campaign URL for a PRB asset and, when
	 * filledAssetCount is above zero, reads the asset whose key equals the whole filledAssetTypes
	 * string. Its mediaSRC and link go into prbImageUrl and prbLinkUrl. Any failure is logged and
	 * leaves those fields as they were.
	 */
	private boolean getPrerollBanner() {
		boolean foundBanner = true;

		String requestUrl = config_adCampaignGetUrl;
		// The config values are appended without URL encoding, so they must already be safe to use
		// in a query string.
		requestUrl += "?stationCallSign=" + config_myCallSign;
		requestUrl += "&playerAdvertisingMode=" + config_playerAdvertisingMode;
		requestUrl += "&ctype=" + "PRB";
		// A value that is already percent-encoded and is appended exactly as written.
		requestUrl += "&adTypePos=" + "1%7C1";
		requestUrl += "&externalProvider=";
		requestUrl += "&geoCTCode=" + config_geoCtCode;
		requestUrl += "&geoDMACode=" + config_geoDmaCode;
		requestUrl += "&sGenre=" + config_sGenre;
		requestUrl += "&deviceType=" + deviceType;
		requestUrl += "&deviceOrientation=" + config_deviceOrientation;
		try {
			// If the package lookup fails, appVer falls back to "0.0" so the query keeps the same
			// set of parameters.
			requestUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
			requestUrl += "&appVer=" + "0.0";
		}

		try {
			String jsonString = Utils.getJsonAsString(requestUrl);
			JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonString).getJSONObject("adCampaignAssets");

			String filledAssetCount = AdController.getAdCampaignJson(jsonString).getString("filledAssetCount");

			// Integer.valueOf throws on a count that is not a number, and the catch below handles
			// it like a missing banner.
			if (Integer.valueOf(filledAssetCount) > 0) {
				String filledAssetTypesObjectName = AdController.getAdCampaignJson(jsonString).getString("filledAssetTypes");

				// In org.json, getJSONObject throws JSONException for a missing key, which also
				// ends in the catch below.
				JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesObjectName);

				if (thisFilledAsset != null) {
					Log.d("Northwind Radio G6", "Found a preroll banner.");

					prbImageUrl = thisFilledAsset.getString("mediaSRC");
					prbLinkUrl = thisFilledAsset.getString("link");
				} else {
					Log.d("Northwind Radio G6", "No preroll banner.");
				}

			} else {
				Log.d("Northwind Radio G6", "No preroll banner.");
			}

		} catch (Exception e) {
			Log.d("Northwind Radio G6", "Preroll banner error...");
			e.printStackTrace();
		}

		return foundBanner;
	}

	/**
	 * Asks for a PRV asset and scans the comma-separated filledAssetTypes for a "PRV" token whose
	 * asset has mediaType "VID". The loop stops at the first match, so the method returns true
	 * only when such an asset is found. For "PRB,PRV" the first token sets the result to false and
	 * the second sets it to true, then the loop breaks.
	 */
	private boolean getPrerollVideo() {
		boolean foundVideo = false;

		String requestUrl = config_adCampaignGetUrl;
		requestUrl += "?stationCallSign=" + config_myCallSign;
		requestUrl += "&playerAdvertisingMode=" + config_playerAdvertisingMode;
		requestUrl += "&ctype=" + "PRV";
		requestUrl += "&adTypePos=" + "1%7C1";
		requestUrl += "&externalProvider=";
		requestUrl += "&geoCTCode=" + config_geoCtCode;
		requestUrl += "&geoDMACode=" + config_geoDmaCode;
		requestUrl += "&sGenre=" + config_sGenre;
		requestUrl += "&deviceType=" + deviceType;
		requestUrl += "&deviceOrientation=" + config_deviceOrientation;
		try {
			requestUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
			requestUrl += "&appVer=" + "0.0";
		}

		try {
			String jsonString = Utils.getJsonAsString(requestUrl);
			JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonString).getJSONObject("adCampaignAssets");

			String filledAssetCount = AdController.getAdCampaignJson(jsonString).getString("filledAssetCount");

			if (Integer.valueOf(filledAssetCount) > 0) {
				String[] filledAssetTypesTokens = AdController.getAdCampaignJson(jsonString).getString("filledAssetTypes").split(",");

				if (filledAssetTypesTokens.length > 0) {
					for (int i = 0; i < filledAssetTypesTokens.length; i++) {
						if (filledAssetTypesTokens[i].equals("PRV")) {
							JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);
							if (thisFilledAsset.getString("mediaType").equals("VID")) {
								foundVideo = true;
								Log.d("Northwind Radio G6", "Found preroll video.");
								prvVideoUrl = thisFilledAsset.getString("mediaSRC");
								// An empty or "80" port keeps the URL unchanged. For port 8080, a
								// path like host/media/a.mp4 becomes host:8080/a.mp4.
								if (!config_prvPortNumber.equals("80") && !config_prvPortNumber.equals("")) {
									Log.d("Northwind Radio G6", "PRV using alternate port");
									prvVideoUrl = prvVideoUrl.replace("/media", ":" + config_prvPortNumber);
								}
								Log.d("Northwind Radio G6", "prvVideoUrl = " + prvVideoUrl);
								break;
							} else {
								foundVideo = false;
								Log.d("Northwind Radio G6", "No preroll video.");
							}
						} else {
							foundVideo = false;
							Log.d("Northwind Radio G6", "No preroll video.");
						}
					}
				}

			} else {
				foundVideo = false;
				Log.d("Northwind Radio G6", "No preroll video.");
			}

		} catch (Exception e) {
			foundVideo = false;
			Log.d("Northwind Radio G6", "Preroll video error...");
			e.printStackTrace();
		}

		return foundVideo;
	}

	/**
	 * Asks for a PRA asset and walks every token in filledAssetTypes. The first BNR asset supplies
	 * the companion image and link, and each AUD asset overwrites praAudioUrl, so the last one
	 * wins. Other media types are skipped, and a failure is logged with the fields left as they
	 * were.
	 */
	private void getPrerollAudio() {

		Log.d("Northwind Radio G6", "getPrerollAudio() called");

		String requestUrl = config_adCampaignGetUrl;
		requestUrl += "?stationCallSign=" + config_myCallSign;
		requestUrl += "&playerAdvertisingMode=" + config_playerAdvertisingMode;
		requestUrl += "&ctype=" + "PRA";
		requestUrl += "&adTypePos=" + "1%7C1";
		requestUrl += "&externalProvider=";
		requestUrl += "&geoCTCode=" + config_geoCtCode;
		requestUrl += "&geoDMACode=" + config_geoDmaCode;
		requestUrl += "&sGenre=" + config_sGenre;
		requestUrl += "&deviceType=" + deviceType;
		requestUrl += "&deviceOrientation=" + config_deviceOrientation;
		try {
			requestUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
			requestUrl += "&appVer=" + "0.0";
		}

		try {
			String jsonString = Utils.getJsonAsString(requestUrl);
			JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonString).getJSONObject("adCampaignAssets");

			String filledAssetCount = AdController.getAdCampaignJson(jsonString).getString("filledAssetCount");

			if (Integer.valueOf(filledAssetCount) > 0) {
				String[] filledAssetTypesTokens = AdController.getAdCampaignJson(jsonString).getString("filledAssetTypes").split(",");

				if (filledAssetTypesTokens.length > 0) {
					// Logged whenever at least one token exists, before the media types are
					// checked.
					Log.d("Northwind Radio G6", "Found preroll audio.");

					for (int i = 0; i < filledAssetTypesTokens.length; i++) {
						JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);

						if (thisFilledAsset.getString("mediaType").equals("BNR") && !prbFilled) {
							prbFilled = true;
							praImageUrl = thisFilledAsset.getString("mediaSRC");
							praLinkUrl = thisFilledAsset.getString("link");
						} else if (thisFilledAsset.getString("mediaType").equals("AUD")) {
							praAudioUrl = thisFilledAsset.getString("mediaSRC");
						}

					}
				}

			} else {
				Log.d("Northwind Radio G6", "No preroll audio.");
			}

		} catch (Exception e) {
			Log.d("Northwind Radio G6", "Preroll audio error...");
			e.printStackTrace();
		}
	}

	/**
	 * Hides the banner image and shows the video surface. The player is built only once the
	 * surface exists, because setDisplay needs a created surface. When playback ends or setup
	 * fails, the chain goes on to the audio pre-roll if one is pending; otherwise it starts
	 * playerIntent and finishes.
	 */
	private void playPrerollVideo(String url) {

		prvVideoPlaying = true;

		// Looked up again because the banner step may not have run and set this field.
		ivPrbImage = (ImageView) findViewById(R.id.prb_image);
		ivPrbImage.setVisibility(View.GONE);

		// The runnable below is called directly rather than posted, so it runs at once on the
		// calling UI thread.
		handlerPrerollVideo = new Handler();

		runnablePrerollVideo = new Runnable() {
			@Override
			public void run() {

				prvSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
				prvSurfaceView.setVisibility(View.VISIBLE);

				prvSurfaceHolder = prvSurfaceView.getHolder();

				prvSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
					public void surfaceCreated(SurfaceHolder holder) {
						try {
							prvMediaPlayer = new MediaPlayer();
							prvMediaPlayer.setDisplay(prvSurfaceHolder);
							prvMediaPlayer.setDataSource(prvVideoUrl);
							prvMediaPlayer.prepareAsync();

							prvMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									int videoWidth = prvMediaPlayer.getVideoWidth();
									int videoHeight = prvMediaPlayer.getVideoHeight();
									int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

									ViewGroup.LayoutParams lp = prvSurfaceView.getLayoutParams();
									lp.width = screenWidth;
									// Fills the screen width and keeps the video's aspect ratio. A
									// 640x360 video on a 1080 px screen gives 1080 x 607.5, which
									// the cast truncates to 607.
									lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);
									prvSurfaceView.setLayoutParams(lp);

									prvMediaPlayer.start();

									theRemainingTime = (TextView) findViewById(R.id.time_remain);
									theRemainingTime.setVisibility(View.VISIBLE);
									// Counts down the video's duration in milliseconds and updates
									// time_remain once a second.
									countdownTimer theTimer = new countdownTimer(prvMediaPlayer.getDuration(), 1000);
									theTimer.start();
								}
							});
							prvMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							prvMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(final MediaPlayer mp) {
										// The player is released before the next step, so it is
										// not used after this point.
										prvMediaPlayer.release();

										Log.d("Northwind Radio G6", "Preroll video completed.");

										handlerPrerollVideo.removeCallbacks(runnablePrerollVideo);

										// Clears prvVideoPlaying before handing over to the audio
										// step, which sets its own flag.
										if (praAudioUrl.length() > 0 && !praAudioPlaying) {
											prvVideoPlaying = false;
											playPrerollAudio(praAudioUrl);
										} else {
											// Cancels the background task if it is still running,
											// then leaves for the player.
											if (prefetchData != null && (prefetchData.getStatus() == Status.RUNNING)) {
												prefetchData.cancel(true);
												prefetchData = null;
											}

											startActivity(playerIntent);
											finish();
										}

									}
								});
						} catch (Exception e) {
							Log.d("Northwind Radio G6", "Preroll video playback error...");
							e.printStackTrace();

							handlerPrerollVideo.removeCallbacks(runnablePrerollVideo);

							if (praAudioUrl.length() > 0 && !praAudioPlaying) {
								prvVideoPlaying = false;
								playPrerollAudio(praAudioUrl);
							} else {
								if (prefetchData != null && (prefetchData.getStatus() == Status.RUNNING)) {
									prefetchData.cancel(true);
									prefetchData = null;
								}

								startActivity(playerIntent);
								finish();
							}
						}
					}

					public void surfaceDestroyed(SurfaceHolder holder) {

					}

					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

					}
				});

			}
		};

		runnablePrerollVideo.run();

	}

	/**
	 * Requests audio focus and shows either the companion banner or the station icon. It then
	 * builds a MediaPlayer that has this activity as its listeners and prepares it asynchronously;
	 * onPrepared starts it only if focus was granted. If focus is denied, the runnable starts
	 * playerIntent and finishes at once.
	 */
	private void playPrerollAudio(String url) {

		// The same afChangeListener instance must be passed to abandonAudioFocus later so that the
		// request can be matched.
		audioFocusRequest = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// Marks the audio as started so the banner handlers and the video completion handler do
		// not start it again.
		praAudioPlaying = true;

		ivPrbImage = (ImageView) findViewById(R.id.prb_image);

		prvSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
		// The video surface is hidden because the audio step may follow a video.
		prvSurfaceView.setVisibility(View.GONE);

		if (praImageUrl.length() > 0) {
			ivPrbImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (praLinkUrl.length() > 0) {
						try {
							// Opens the companion link in any app that handles ACTION_VIEW. If no
							// app does, ActivityNotFoundException shows a toast instead.
							Intent prbLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(praLinkUrl));
							startActivity(prbLinkIntent);
						} catch (android.content.ActivityNotFoundException anfe) {
							anfe.printStackTrace();
							Toast.makeText(ActivitySplashScreen.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
						}

					}
				}
			});

			// Same size as the main banner. skipMemoryCache makes Picasso skip its memory cache
			// for this load.
			Picasso.with(this)
					.load(praImageUrl)
					.resize((int) Math.round(newSize), (int) Math.round(newSize * .8333))
					.skipMemoryCache()
					.into(ivPrbImage);
		} else {
			// Without a companion image the station icon is shown through logoResize, which sizes
			// imgLogo or, in the preroll layout, prb_image.
			Picasso.with(this).load(config_iconUrl).skipMemoryCache().into(logoResize);
		}

		handlerPrerollAudio = new Handler();

		runnablePrerollAudio = new Runnable() {
			@Override
			public void run() {
				praMediaPlayer = new MediaPlayer();
				// The data source is set only when focus was granted, and prepareAsync then
				// reports to onPrepared, onError and onCompletion on this activity.
				if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					try {
						praMediaPlayer.setDataSource(url);
						praMediaPlayer.setOnPreparedListener(ActivitySplashScreen.this);
						praMediaPlayer.setOnBufferingUpdateListener(ActivitySplashScreen.this);
						praMediaPlayer.setOnErrorListener(ActivitySplashScreen.this);
						praMediaPlayer.setOnCompletionListener(ActivitySplashScreen.this);
						praMediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Focus was denied, so the audio ad is skipped and the player opens directly.
					startActivity(playerIntent);
					finish();
				}

				try {
					// Set here before onPrepared can run. The player reports on the main thread's
					// looper, which must first finish this call.
					theRemainingTime = (TextView) findViewById(R.id.time_remain);
					theRemainingTime.setVisibility(View.VISIBLE);

					// Replaces the activity's completion listener that was set above. From now on
					// the end of the audio releases the player, gives up focus and opens the main
					// player.
					praMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(final MediaPlayer mp) {
							praAudioPlaying = false;
							praMediaPlayer.release();
							// Focus is given up only after the player is released.
							audioManager.abandonAudioFocus(afChangeListener);

							Log.d("Northwind Radio G6", "Preroll audio completed.");

							handlerPrerollAudio.removeCallbacks(runnablePrerollAudio);

							if (prefetchData != null && (prefetchData.getStatus() == Status.RUNNING)) {
								prefetchData.cancel(true);
								prefetchData = null;
							}

							startActivity(playerIntent);
							finish();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		runnablePrerollAudio.run();
	}

	/**
	 * CountDownTimer that writes the remaining time as HH:MM:SS into theRemainingTime, which must
	 * be assigned before start is called. onFinish does nothing; the handlers that end each
	 * pre-roll do the moving on.
	 */
	public class countdownTimer extends CountDownTimer {

		public countdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onTick(long millisUntilFinished) {
			// For 95,500 ms remaining this gives sec 35, min 1 and hr 0, which is shown as
			// "00:01:35". Hours wrap at 24.
			int sec = (int) ((millisUntilFinished / 1000) % 60);
			int min = (int) ((millisUntilFinished / (1000 * 60)) % 60);
			int hr = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);

			String theSec = String.format("%02d", sec);
			String theMin = String.format("%02d", min);
			String theHr = String.format("%02d", hr);

			theRemainingTime.setText(getResources().getString(R.string.text_preroll_remaining_time) + " " + theHr + ":" + theMin + ":" + theSec);

		}
	}

	/**
	 * Ends the whole process rather than only this activity, so pending handlers, timers and
	 * pre-roll players stop with it.
	 */
	@Override
	public void onBackPressed() {
		System.exit(0);
	}

	/**
	 * doInBackground does all network and parsing work on the pool thread, and onPostExecute
	 * continues on the UI thread. If the task is cancelled, AsyncTask calls onCancelled, which
	 * does nothing, instead of onPostExecute.
	 */
	private class PrefetchData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Void doInBackground(Void... params) {

			Document docControl;

			// Both extras must be present. The station picker passes both when it relaunches this
			// activity.
			if ((getIntent().getStringExtra("this_callsign") != null) && (getIntent().getStringExtra("this_authtoken") != null)) {
				config_myCallSign = getIntent().getStringExtra("this_callsign");
				config_myAuthToken = getIntent().getStringExtra("this_authtoken");
				config_showMultiStationMenuIgnore = true;
			} else {
				config_myCallSign = getResources().getString(R.string.call_sign);
				config_myAuthToken = getResources().getString(R.string.auth_token);
				config_showMultiStationMenuIgnore = false;
			}

			// The call sign is appended directly to the control_url resource, followed by the
			// authToken and appVer parameters.
			String controlUrl = getResources().getString(R.string.control_url) + config_myCallSign + "&authToken=" + config_myAuthToken;
			try {
				controlUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
				controlUrl += "&appVer=" + "0.0";
			}

			try {
				Log.w("Northwind Radio G6", "controlUrl requested for " + config_myCallSign);
				// Fetches and parses the control document in one call; any network or parse error
				// jumps to the catch and marks the config as not retrieved.
				docControl = Jsoup.connect(controlUrl).get();

				// A flag is true only when the element text is exactly "true". A missing element
				// gives empty text and so false.
				config_enableStream = docControl.getElementsByTag("enableStream").text().equals("true");
				config_playSessionId = docControl.getElementsByTag("playSessionID").text();
				config_showMultiStationMenu = docControl.getElementsByTag("dspStationSelectMenu").text().equals("true");
				// getElementsByTag searches the whole document, and the station list entries carry
				// their own stationSlogan, so first() keeps only the station's own slogan. A
				// document without any stationSlogan makes first() return null, and the exception
				// fails the whole config.
				config_stationSlogan = docControl.getElementsByTag("stationSlogan").first().text();
				config_stationInfo = docControl.getElementsByTag("stationInfo").text();
				config_stationEmail = docControl.getElementsByTag("stationEmail").text();
				config_stationPhone = docControl.getElementsByTag("stationPhone").text();
				config_facebookUrl = docControl.getElementsByTag("socURLFacebook").text();
				config_twitterUrl = docControl.getElementsByTag("socURLTwitter").text();
				config_youtubeUrl = docControl.getElementsByTag("socURLYouTube").text();

				config_stationUrl = docControl.getElementsByTag("stationUrl").text();
				config_logoUrl = docControl.getElementsByTag("logoUrl").text();
				config_iconUrl = docControl.getElementsByTag("iconUrl").text();

				config_streamUrl = docControl.getElementsByTag("streamUrl").text();

				config_showAds = docControl.getElementsByTag("showAds").text().equals("true");
				config_statusUrl = docControl.getElementsByTag("statusUrl").text();

				// Integer.valueOf throws on empty or non-numeric text, so the numeric elements
				// must be present for the config to count as retrieved.
				config_songChange_hf_check = Integer.valueOf(docControl.getElementsByTag("songChangeHfCheck").text());
				config_songChange_hf_padding = Integer.valueOf(docControl.getElementsByTag("songChangeHfPadding").text());

				config_blackoutCheckUrl = "http://radio.northwindradio.example/dx/blackout_check.cfm?stationCallSign=" + config_myCallSign;

				config_dspMediaRate = docControl.getElementsByTag("dspMediaRate").text();
				config_mediaRateUrl = docControl.getElementsByTag("mediaRateURL").text();

				config_showAlbumArt = docControl.getElementsByTag("dspAlbumArt").text();
				config_showSongInfo = docControl.getElementsByTag("dspSongData").text();

				config_playlistUrl = "http://radio.northwindradio.example/dx/get_playlist_history.cfm?stationCallSign=" + config_myCallSign + "&authToken=" + config_myAuthToken;

				config_streamStartMode = docControl.getElementsByTag("streamStartMode").text();
				config_defaultAlbumArt = docControl.getElementsByTag("dftAlbumArt").text();

				config_dcsTriggerDelay = Integer.valueOf(docControl.getElementsByTag("dcsTriggerDelay").text());

				config_buySong = docControl.getElementsByTag("dspBuySong").text().equals("true");

				config_sleepTimer = docControl.getElementsByTag("dspSleepTimer").text().equals("true");

				config_localServerTsUtc = docControl.getElementsByTag("localServerTSUTC").text();

				config_alarmClock = docControl.getElementsByTag("dspAlarmClock").text().equals("true");

				config_bannerRotationFqcy = Integer.valueOf(docControl.getElementsByTag("bannerRotationFqcy").text());

				config_prerollBannerDuration = Integer.valueOf(docControl.getElementsByTag("prerollBannerDuration").text());

				config_playerAdvertisingMode = docControl.getElementsByTag("playerAdvertisingMode").text();

				config_adCampaignGetUrl = docControl.getElementsByTag("adCampaignGetUrl").text();

				config_geoCtCode = docControl.getElementsByTag("geoCtCode").text();
				config_geoDmaCode = Integer.valueOf(docControl.getElementsByTag("geoDMACode").text());

				config_sGenre = docControl.getElementsByTag("sGenre").text();

				config_sLocaFillOnAdnFail = docControl.getElementsByTag("sLocaFillOnAdnFail").text().equals("true");
				config_sTerrFillOnLocalFail = docControl.getElementsByTag("sTerrFillOnLocalFail").text().equals("true");
				config_sBedFillOnAllFail = docControl.getElementsByTag("sBedFillOnAllFail").text().equals("true");

				config_sBedFillFileName = docControl.getElementsByTag("sBedFillFileName").text();

				config_rejoinPriority = docControl.getElementsByTag("rejoinPriority").text();

				adReplacementStatus = docControl.getElementsByTag("adReplacementStatus").text().equals("true");

				config_prvPortNumber = docControl.getElementsByTag("prvPortNumber").text();

				// The first ondemand element supplies the autostart, path and cover attributes;
				// without one, get(0) throws and the config fails.
				Elements ondemandAttributes = docControl.getElementsByTag("ondemand");
				config_odAutoStart = ondemandAttributes.get(0).attr("autostart").equals("true");
				config_ondemandFill = docControl.getElementsByTag("onDemandFill").text().equals("true");
				config_odPath = ondemandAttributes.get(0).attr("path");
				config_odCover = ondemandAttributes.get(0).attr("cover");
				config_odStreamRoot = docControl.getElementsByTag("streamRoot").text();

				Elements filelistElements = docControl.getElementsByTag("file");
				for (int i = 0; i < filelistElements.size(); i++) {
					Element e = filelistElements.get(i);

					// URLEncoder turns spaces into '+', and these are rewritten as %20, so "My
					// Song.mp3" becomes "My%20Song.mp3".
					String thisFilename = URLEncoder.encode(e.getElementsByTag("fileName").text(), "utf-8").replaceAll("\\+", "%20");
					String thisFiledspname = e.getElementsByTag("fileDspName").text();
					String thisDuration = e.getElementsByTag("duration").text();

					// Display name "Intro", cover c, duration 3:10, file a.mp3 and index 0 give
					// "Intro^^c^^3:10^a.mp3^0". Records after the first are preceded by '|'.
					config_odFileList += thisFiledspname + "^" + "^" + config_odCover + "^" + "^" + thisDuration + "^" + thisFilename + "^" + i;

					if (i < (filelistElements.size() - 1)) {
						config_odFileList += "|";
					}
				}

				Elements stationlistElements = docControl.getElementsByTag("stGstation");
				for (int i = 0; i < stationlistElements.size(); i++) {
					Element e = stationlistElements.get(i);

					String thisCallsign = e.getElementsByTag("callSign").text();
					String thisAuthtoken = e.getElementsByTag("authToken").text();
					String thisSlogan = e.getElementsByTag("stationSlogan").text();

					// The list is a per-instance field that starts empty, so each launch gets a
					// fresh list of stations.
					config_arrayCallSigns.add(thisCallsign + "^" + thisAuthtoken + "^" + thisSlogan);
				}

				// Reset before appending. Two items give "custom^News^u1^0|custom^Map^u2^1".
				config_customMenuItems = "";
				Elements customMenuElements = docControl.getElementsByTag("menuItem");
				for (int i = 0; i < customMenuElements.size(); i++) {
					Element e = customMenuElements.get(i);

					String thisLabel = e.getElementsByTag("label").text();
					String thisUrl = e.getElementsByTag("url").text();

					config_customMenuItems += "custom^" + thisLabel + "^" + thisUrl + "^" + i;

					if (i < (customMenuElements.size() - 1)) {
						config_customMenuItems += "|";
					}
				}

				// Feature entries are added only when streaming is enabled; "exit|106" is always
				// the last entry.
				if (config_enableStream) {
					if ((config_streamUrl.length() > 0) && (config_streamStartMode.equals("live"))) {
						menuItems += "live stream|1" + ",";
					}
					if (config_odFileList.length() > 0) {
						menuItems += "on demand|2" + ",";
					}

					if (config_sleepTimer) {
						menuItems += "sleep timer|3" + ",";
					}

					if (config_alarmClock) {
						menuItems += "alarm clock|4" + ",";
					}

					// Swapping only makes sense with at least two stations listed.
					if (config_arrayCallSigns.size() > 1) {
						menuItems += "swap stations|5" + ",";
					}

					if (config_customMenuItems.length() > 0) {
						String[] customMenuTokens = config_customMenuItems.split("\\|");

						for (int i = 0; i < customMenuTokens.length; i++) {
							// Custom items get ids counting down from 105, so the first item is
							// "custom^News^u1^0|105" and the second ends in "|104".
							menuItems += customMenuTokens[i] + "|" + (105 - i) + ",";
						}
					}
				}
				menuItems += "exit|106";

				// The ad requests also run here because they need the network and must not block
				// the UI thread.
				boolean foundBanner = getPrerollBanner();
				// preroll audio is only requested when no preroll video was found
				if (foundBanner && !getPrerollVideo()) {
					getPrerollAudio();
				}

				// Set last, so an exception in any step above leaves it false.
				didRetrieveConfig = true;

			} catch (Exception e) {
				didRetrieveConfig = false;
				e.printStackTrace();

			}

			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground. It saves the config and schedules the picker
		 * or the first pre-roll, or shows an alert when loading failed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The station icon is loaded whether or not the config was retrieved.
			Picasso.with(ActivitySplashScreen.this).load(config_iconUrl).into(logoResize);

			if (didRetrieveConfig) {

				// Start ActivityPlayer
				playerIntent = new Intent(ActivitySplashScreen.this, ActivityPlayer.class);
				// Every exit path of the pre-roll chain starts this intent, so it must be built
				// before the delayed runnable runs.
				playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Each value is stored under the key written next to it in the private
				// "stationConfig" preferences.
				sharedPrefs = getSharedPreferences("stationConfig", Context.MODE_PRIVATE);
				Editor sharedPrefsEditor = sharedPrefs.edit();

				sharedPrefsEditor.putString("config_myCallSign", config_myCallSign);
				sharedPrefsEditor.putString("config_myAuthToken", config_myAuthToken);

				sharedPrefsEditor.putBoolean("config_enableStream", config_enableStream);
				sharedPrefsEditor.putString("config_playSessionId", config_playSessionId);
				sharedPrefsEditor.putString("config_stationSlogan", config_stationSlogan);
				sharedPrefsEditor.putString("config_stationInfo", config_stationInfo);
				sharedPrefsEditor.putString("config_stationEmail", config_stationEmail);
				sharedPrefsEditor.putString("config_stationPhone", config_stationPhone);
				sharedPrefsEditor.putString("config_facebookUrl", config_facebookUrl);
				sharedPrefsEditor.putString("config_twitterUrl", config_twitterUrl);
				sharedPrefsEditor.putString("config_youtubeUrl", config_youtubeUrl);
				sharedPrefsEditor.putString("config_stationUrl", config_stationUrl);
				sharedPrefsEditor.putString("config_logoUrl", config_logoUrl);
				sharedPrefsEditor.putString("config_iconUrl", config_iconUrl);
				sharedPrefsEditor.putString("config_streamUrl", config_streamUrl);

				sharedPrefsEditor.putString("config_streamStartMode", config_streamStartMode);
				sharedPrefsEditor.putString("config_defaultAlbumArt", config_defaultAlbumArt);

				sharedPrefsEditor.putInt("config_dcsTriggerDelay", config_dcsTriggerDelay);

				sharedPrefsEditor.putString("config_statusUrl", config_statusUrl);

				sharedPrefsEditor.putInt("config_songChange_hf_check", config_songChange_hf_check);
				sharedPrefsEditor.putInt("config_songChange_hf_padding", config_songChange_hf_padding);

				sharedPrefsEditor.putString("config_playlistUrl", config_playlistUrl);
				sharedPrefsEditor.putBoolean("config_buySong", config_buySong);

				sharedPrefsEditor.putString("config_blackoutCheckUrl", config_blackoutCheckUrl);

				sharedPrefsEditor.putString("config_dspMediaRate", config_dspMediaRate);
				sharedPrefsEditor.putString("config_mediaRateUrl", config_mediaRateUrl);

				sharedPrefsEditor.putString("config_showAlbumArt", config_showAlbumArt);
				sharedPrefsEditor.putString("config_showSongInfo", config_showSongInfo);

				try {
					// Strict parse of a day, an abbreviated English month, a year and 24-hour
					// time, read as UTC. The offset is the device clock minus the server clock; a
					// device running 5000 ms ahead gives 5000. A missing or malformed timestamp
					// gives 0.
					SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
					formatter.setLenient(false);
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date curDate = new Date();
					Date serverDate = formatter.parse(config_localServerTsUtc);
					long curMillis = curDate.getTime();
					long serverMillis = serverDate.getTime();
					config_timeOffset = (curMillis - serverMillis);
				} catch (Exception e) {
					e.printStackTrace();
					config_timeOffset = 0;
				}
				sharedPrefsEditor.putLong("config_timeOffset", config_timeOffset);

				sharedPrefsEditor.putBoolean("config_showAds", config_showAds);

				sharedPrefsEditor.putInt("config_bannerRotationFqcy", config_bannerRotationFqcy);
				sharedPrefsEditor.putInt("config_prerollBannerDuration", config_prerollBannerDuration);

				sharedPrefsEditor.putString("config_playerAdvertisingMode", config_playerAdvertisingMode);
				sharedPrefsEditor.putString("config_adCampaignGetUrl", config_adCampaignGetUrl);
				sharedPrefsEditor.putString("config_geoCtCode", config_geoCtCode);
				sharedPrefsEditor.putInt("config_geoDmaCode", config_geoDmaCode);
				sharedPrefsEditor.putString("config_sGenre", config_sGenre);

				sharedPrefsEditor.putBoolean("config_sLocaFillOnAdnFail", config_sLocaFillOnAdnFail);
				sharedPrefsEditor.putBoolean("config_sTerrFillOnLocalFail", config_sTerrFillOnLocalFail);
				sharedPrefsEditor.putBoolean("config_sBedFillOnAllFail", config_sBedFillOnAllFail);
				sharedPrefsEditor.putString("config_sBedFillFileName", config_sBedFillFileName);
				sharedPrefsEditor.putString("config_rejoinPriority", config_rejoinPriority);
				sharedPrefsEditor.putBoolean("adReplacementStatus", adReplacementStatus);

				sharedPrefsEditor.putString("config_prvPortNumber", config_prvPortNumber);

				sharedPrefsEditor.putString("config_odFileList", config_odFileList);
				sharedPrefsEditor.putBoolean("config_odAutoStart", config_odAutoStart);
				sharedPrefsEditor.putBoolean("config_ondemandFill", config_ondemandFill);
				sharedPrefsEditor.putString("config_odPath", config_odPath);
				sharedPrefsEditor.putString("config_odCover", config_odCover);
				sharedPrefsEditor.putString("config_odStreamRoot", config_odStreamRoot);

				// A HashSet has no order and merges duplicate entries; the in-memory list keeps
				// the order for the picker.
				Set<String> setCallSigns = new HashSet<>();
				setCallSigns.addAll(config_arrayCallSigns);
				sharedPrefsEditor.putStringSet("config_arrayCallSigns", setCallSigns);

				sharedPrefsEditor.putString("config_customMenuItems", config_customMenuItems);
				sharedPrefsEditor.putString("config_menuItems", menuItems);

				sharedPrefsEditor.putString("selectedOdFile", selectedOdFile != null ? selectedOdFile : "");

				// commit writes synchronously, so the preferences are on disk before the delayed
				// step can start the player.
				sharedPrefsEditor.commit();

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// The picker is shown only when there are stations to list, the server
						// enables the menu, and no station was picked already.
						if ((config_arrayCallSigns.size() > 0) && (config_showMultiStationMenu) && (!config_showMultiStationMenuIgnore)) {
							Log.d("Northwind Radio G6", "Showing multistation menu.");
							showMultiStationMenu();
						} else {
							// PRB
							if ((prbImageUrl.length() > 0) || (prvVideoUrl.length() > 0) || (praAudioUrl.length() > 0)) {
								// Switches to the preroll layout only when there is at least one
								// pre-roll; otherwise the splash stays until the player starts.
								setContentView(R.layout.activity_preroll_banner);
							}

							if (prbImageUrl.length() > 0) {

								theRemainingTime = (TextView) findViewById(R.id.time_remain);
								theRemainingTime.setVisibility(View.VISIBLE);
								// The banner duration comes in seconds, so 10 becomes a 10,000 ms
								// countdown.
								countdownTimer theTimer = new countdownTimer((config_prerollBannerDuration * 1000), 1000);
								theTimer.start();

								ivPrbImage = (ImageView) findViewById(R.id.prb_image);
								ivPrbImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (prbLinkUrl.length() > 0) {
											try {
												Intent prbLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prbLinkUrl));
												startActivity(prbLinkIntent);
											} catch (ActivityNotFoundException anfe) {
												anfe.printStackTrace();
												Toast.makeText(ActivitySplashScreen.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
											}

										}
									}
								});

								Picasso.with(ActivitySplashScreen.this)
										.load(prbImageUrl)
										.resize((int) Math.round(newSize), (int) Math.round(newSize * .8333))
										.into(ivPrbImage);

								Button btnPrbClose = (Button) findViewById(R.id.btnClose);
								btnPrbClose.setVisibility(View.VISIBLE);
								btnPrbClose.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ivPrbImage.setVisibility(View.GONE);
										// Cancels the timed advance so that closing the banner
										// does not run the next step twice.
										handlerPrerollBanner.removeCallbacks(runnablePrerollBanner);

										// Order after the banner: video first, then audio, then
										// the player.
										if (prvVideoUrl.length() > 0 && !prvVideoPlaying) {
											playPrerollVideo(prvVideoUrl);
										} else if (praAudioUrl.length() > 0 && !praAudioPlaying) {
											playPrerollAudio(praAudioUrl);
										} else {
											if (prefetchData != null && (prefetchData.getStatus() == Status.RUNNING)) {
												prefetchData.cancel(true);
												prefetchData = null;
											}

											startActivity(playerIntent);
											finish();
										}
									}
								});

								// Runs when the banner duration ends and follows the same order as
								// the close button.
								runnablePrerollBanner = new Runnable() {
									public void run() {
										ivPrbImage.setVisibility(View.GONE);

										if (prvVideoUrl.length() > 0 && !prvVideoPlaying) {
											playPrerollVideo(prvVideoUrl);
										} else if (praAudioUrl.length() > 0 && !praAudioPlaying) {
											playPrerollAudio(praAudioUrl);
										} else {

                                            if (prefetchData != null && (prefetchData.getStatus() == Status.RUNNING)) {
                                                prefetchData.cancel(true);
                                                prefetchData = null;
                                            }

											startActivity(playerIntent);
											finish();

										}
									}
								};

								handlerPrerollBanner = new Handler();
								// Fires after the banner duration, unless the close button removes
								// it first.
								handlerPrerollBanner.postDelayed(runnablePrerollBanner, config_prerollBannerDuration * 1000);

							} else { // no PRB

								// Without a banner the chain starts at the video, or at the audio
								// if there is no video.
								if (prvVideoUrl.length() > 0) {
									playPrerollVideo(prvVideoUrl);
								} else if (praAudioUrl.length() > 0) {
									playPrerollAudio(praAudioUrl);
								} else {

									if (prefetchData != null && (prefetchData.getStatus() == Status.RUNNING)) {
										prefetchData.cancel(true);
										prefetchData = null;
									}

									startActivity(playerIntent);
									finish();

								}

							}

						}
					}
				}, SPLASH_TIME_OUT);

			} else {

				// The config could not be loaded, so the alert is shown and no further steps are
				// scheduled.
				Utils.showAlert(ActivitySplashScreen.this, getResources().getString(R.string.text_cant_connect_2), true);

			}
		}

	}

    /**
     * Does nothing on focus changes. It exists so that the same object can be passed to
     * requestAudioFocus and abandonAudioFocus.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

	/**
	 * Lists station slogans in a bottom dialog. Picking one relaunches this activity with that
	 * station's call sign and token as extras and finishes this instance, so the new instance
	 * loads that station's config.
	 */
	private void showMultiStationMenu() {

		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_station_list, null);

		ListView lv = (ListView) dialogLayout.findViewById(R.id.listview_stations);

		final ArrayList<String> config_arrayStationSlogans = new ArrayList<>();
		for (int i = 0; i < config_arrayCallSigns.size(); i++) {
			// The -1 limit keeps trailing empty fields, so "K1^t^" splits into three parts and [2]
			// is the empty slogan instead of out of range.
			String thisSlogan = config_arrayCallSigns.get(i).split("\\^", -1)[2];
			config_arrayStationSlogans.add(thisSlogan);
		}

		final TextAdapterStationList adapter = new TextAdapterStationList(this, config_arrayStationSlogans);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent newStationIntent = new Intent(ActivitySplashScreen.this, ActivitySplashScreen.class);

				String myCallSign = config_arrayCallSigns.get(position).split("\\^")[0];
				String myAuthToken = config_arrayCallSigns.get(position).split("\\^")[1];

				newStationIntent.putExtra("this_callsign", myCallSign);
				newStationIntent.putExtra("this_authtoken", myAuthToken);

				// The new instance sees both extras and sets config_showMultiStationMenuIgnore, so
				// the picker does not appear again.
				startActivity(newStationIntent);
				finish();
			}
		});

		// A translucent dialog with no title bar; its window is then pinned to the bottom at full
		// width.
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(dialogLayout);
		dialog.show();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Clears the dim flag so the screen behind the dialog is not darkened.
		lp.flags = lp.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(lp);

		Button btnCancel = (Button) dialogLayout.findViewById(R.id.button_cancel);
		Button btnSelectStation = (Button) dialogLayout.findViewById(R.id.button_select_station);

		// Only the select-station button is shown in this dialog.
		btnCancel.setVisibility(View.GONE);
		btnSelectStation.setVisibility(View.VISIBLE);
	}

	/**
	 * Kept in a field because Picasso holds targets weakly. The bitmap is scaled to 73.125% of the
	 * screen width with its aspect ratio kept: 400x200 on a 1080 px screen becomes 790x395. When
	 * the preroll layout replaced the splash and imgLogo is gone, prb_image is used instead.
	 */
	private final Target logoResize = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom loadedFrom) {

			ImageView theLogo = (ImageView) findViewById(R.id.imgLogo);
			if (theLogo == null) {
				theLogo = (ImageView) findViewById(R.id.prb_image);
			}

			float bmpW = b.getWidth(), bmpH = b.getHeight();
			double newWidth = (displayWidth * .73125);
			double newHeight = (bmpH / bmpW) * newWidth;
			theLogo.getLayoutParams().width = (int) Math.round(newWidth);
			theLogo.getLayoutParams().height = (int) Math.round(newHeight);
			theLogo.setImageBitmap(b);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
		}
	};

	/**
	 * Buffering progress is not used.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer thePlayer, int percent) {

	}

	/**
	 * Reached only for the pre-roll audio player; this method just logs the error.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		Log.d("Northwind Radio G6", "MediaPlayer onError");

		// not handled here: the completion listener ends the pre-roll and opens the player
		return false;
	}

	/**
	 * The pre-roll audio replaces this listener after setting it, so this is reached only by a
	 * player that still has this activity as its completion listener.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		stop();
	}

	/**
	 * Starts playback only if focus was granted, and counts down the audio's duration in
	 * time_remain.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
			countdownTimer theTimer = new countdownTimer(player.getDuration(), 1000);
			theTimer.start();
		}
	}

	/**
	 * Stops the pre-roll audio player only while it is playing.
	 */
	private void stop() {
		if (praMediaPlayer.isPlaying()) {
			praMediaPlayer.stop();
		}
	}

}
