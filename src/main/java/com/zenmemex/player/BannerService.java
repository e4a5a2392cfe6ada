/*
 * Polls an ad server for banner ads in a repeating loop. onStartCommand builds a runnable that
 * starts a background thread on each run; the thread adds mode parameters to the request URL,
 * parses the JSON reply and broadcasts each BNR asset under BANNER_REQUEST_RESULT. It then reposts
 * the runnable on the handler after config_bannerRotationFqcy seconds. In SEQ mode the block
 * position and the running and exclusion lists persist across runs and feed the next request.
 * onDestroy sets the destroyed flag and clears the handler so the loop ends.
 */
package com.zenmemex.player;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.common.base.Joiner;

import java.util.ArrayList;

import org.json.JSONObject;

public class BannerService extends Service {
	
	private Runnable getBannerRunnable;
	/**
	 * Created when the service is constructed, so reposted runs execute on that thread and each
	 * one starts a fresh worker thread.
	 */
	private final Handler getBannerHandler = new Handler();
	private String requestUrl;
	private String playerAdvertisingMode;
	private int config_bannerRotationFqcy;
	
	private final int bnrAdTypePos = 1;
	/**
	 * SEQ block position sent as adTypePos, starting at 1: the first request sends 1%7C1, where
	 * %7C is an encoded "|", and after one non-ADNMOP banner the next sends 1%7C2.
	 */
	private int bnrAdBlockPos = 1;
	private final ArrayList<String> cClassRunning = new ArrayList<String>();
	private final ArrayList<String> cClassExclusion = new ArrayList<String>();
	/**
	 * Persists across runs; in STN mode it is never changed and is sent as false.
	 */
	private boolean seqResetToAdn = false;
	private boolean destroyed = false;
	public static final String BANNER_REQUEST_RESULT = "com.zenmemex.player.ActivityPlayer.BANNER_REQUEST_RESULT";	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Each list starts with an empty entry, so the joined value begins with a comma: after
		// adding "12%7C34" it is sent as ",12%7C34".
		cClassRunning.add("");
		cClassExclusion.add("");
	}
  
	@Override
	public IBinder onBind(Intent intent) {
	    // Binding is not supported; the service is only started.
	    return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		   getBannerRunnable = new Runnable() {
		       public void run() {
		    	   // A run that comes after the service is destroyed ends its loop
		    	   if (destroyed) return;
		            new Thread() {
		            	
		            	public void run() {
		            		
		        			try {
		        				// Build request url
		        				requestUrl = intent.getStringExtra("requestUrl");
		        				playerAdvertisingMode = intent.getStringExtra("playerAdvertisingMode");
		        				config_bannerRotationFqcy = intent.getIntExtra("config_bannerRotationFqcy", 30);
		        				// requestUrl is re-read from the intent at the start of each run,
		        				// so these parameters are added afresh instead of piling up across
		        				// runs. Modes other than STN and SEQ send only the mode parameter.
		        				requestUrl += "&playerAdvertisingMode=" + playerAdvertisingMode;
		        				if(playerAdvertisingMode.equals("STN")) {
		        					requestUrl += "&adTypePos=1%7C1";
		        				} else if(playerAdvertisingMode.equals("SEQ")) {
		        					requestUrl += "&adTypePos=1%7C" + bnrAdBlockPos;
		        					requestUrl += "&cClassRunning=" + Joiner.on(",").join(cClassRunning);
		        					requestUrl += "&cClassExclusion=" + Joiner.on(",").join(cClassExclusion);
		        				}
		        				Log.e("Acme Media Player", "requestUrl = " + requestUrl);
		        								
		        				// Request data
		        				String jsonString = Utils.getJsonAsString(requestUrl);
		        				JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonString).getJSONObject("adCampaignAssets");
		        				String filledAssetCount = AdController.getAdCampaignJson(jsonString).getString("filledAssetCount");
		        				// filledAssetCount comes as a string; zero means no banner, and
		        				// only the log line is written.
		        				if (Integer.valueOf(filledAssetCount) > 0) {
			        				// filledAssetTypes is a comma-separated list of keys into
			        				// adCampaignAssets; each entry whose mediaType is BNR is
			        				// broadcast, so a reply with two banners produces two
			        				// broadcasts.
			        				String filledAssetTypesTokens[]= AdController.getAdCampaignJson(jsonString).getString("filledAssetTypes").split(",");
			        				if (filledAssetTypesTokens.length > 0) {
			        					for (int i = 0; i < filledAssetTypesTokens.length; i++) {
			        						JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);
			        						if (thisFilledAsset.getString("mediaType").equals("BNR")) {
			        							Log.d("Acme Media Player", "Banner ad found.");	        								
			        							if(playerAdvertisingMode.equals("SEQ")) {
			            							Log.d("Acme Media Player", "providerCode = " + thisFilledAsset.getString("providerCode"));
			            							// An ADNMOP provider only sets the reset flag and
			            							// leaves the block position and both lists as they
			            							// are.
			            							if(thisFilledAsset.getString("providerCode").equals("ADNMOP")) {
			            								Log.d("Acme Media Player", "Resetting to ADN mode.");
			            								seqResetToAdn = true;
			            							} else {
			            								seqResetToAdn = false;
			            								bnrAdBlockPos++;
			            								// Key is the classification id and campaign id
			            								// joined by an encoded "|"; keys already in the list
			            								// are not added again.
			            								String thisClassRunningString = thisFilledAsset.getString("cClassificationID") + "%7C" + thisFilledAsset.getString("adCampaignId");
			            								if(!cClassRunning.contains(thisClassRunningString)) {
			            									cClassRunning.add(thisClassRunningString);
			            								}
			            								// Only a cClassificationSeparation value of the
			            								// string "true" adds the key to the exclusion list.
			            								if(thisFilledAsset.getString("cClassificationSeparation").equals("true")) {
				            								String thisClassExclusionString = thisFilledAsset.getString("cClassificationID") + "%7C" + thisFilledAsset.getString("adCampaignId");
				            								if(!cClassExclusion.contains(thisClassExclusionString)) {
				            									cClassExclusion.add(thisClassExclusionString);
				        									}
			        									}
				            						}
			        							}
			        							Intent resultIntent = new Intent(BANNER_REQUEST_RESULT);
			        							resultIntent.putExtra("seqResetToAdn", seqResetToAdn);
			        							resultIntent.putExtra("bnrImageUrl", thisFilledAsset.getString("mediaSRC"));
			        							resultIntent.putExtra("bnrLinkUrl", thisFilledAsset.getString("link"));
			        							resultIntent.putExtra("bnrCodeHtml", thisFilledAsset.getString("bannerCode"));												
			        							sendBroadcast(resultIntent);
			        						}
			        					}
			        				}
		        				} else {
		        					Log.d("Acme Media Player", "No banner ad found.");
		        				}
		        			} catch (Exception e) {
		        				// Network, JSON and number errors all end here, and because the
		        				// rescheduling comes after the try, the loop still continues.
		        				Log.d("Acme Media Player", "Banner ad error...");
		        				e.printStackTrace();
		        			}	        			
		              
		              	    // 'Interval' (seconds -> millis)
		              	    if (config_bannerRotationFqcy >= 1) {
		              		    // With the default of 30 the next run comes 30000 ms later; a
		              		    // value below 1 ends the loop after this run.
		              		    getBannerHandler.postDelayed(getBannerRunnable, (config_bannerRotationFqcy * 1000));
		              	    }
		            	}
		            	
		            }.start();
		       }
	   }; 
	    
	   // The first run happens at once instead of after a delay.
	   getBannerRunnable.run();

	   // START_NOT_STICKY: the system does not restart the service after killing it.
	   return START_NOT_STICKY;
	}
  
	@Override
	public void onDestroy() {	
		super.onDestroy();
		// The service's loops end with it, also one whose request is under way
		destroyed = true;
		// Drops runs already waiting in the handler; a request thread still under way may post one
		// more, and the destroyed check ends it.
		getBannerHandler.removeCallbacksAndMessages(null);
	}
	
}
