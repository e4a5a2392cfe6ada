/*
 * Shows recent posts from one Facebook page or Twitter account, chosen by the intent extras
 * "socialMediaType" and "socialMediaUrl". onCreate sets up the action bar and starts
 * GetSocialMediaFeedTask. On a background thread the task fetches the posts and publishes each one
 * as a single "^"-joined string of image URL, title, text, date and link. Those strings collect in
 * theFeed on the UI thread, and when the task ends they are bound to the list through
 * ImageAdapterSocial. Tapping a row opens its link field with ACTION_VIEW, and the info icon
 * closes the screen with RESULT_OK.
 */
package com.zenmemex.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

@SuppressLint("SimpleDateFormat")
public class ActivitySocialMedia extends Activity {

	/**
	 * The intent that launched this screen, handed back unchanged as the result when the close
	 * icon is tapped.
	 */
	private Intent returnIntent;
    /**
     * Created and started once in onCreate, and cancelled in onDestroy.
     */
    private GetSocialMediaFeedTask getSocialMediaFeed;
    /**
     * Created in onPreExecute and dismissed both in onPostExecute and in onDestroy.
     */
    private ProgressDialog pdLoadingFeed;
    private ListView feedList;
    
    // Data variables
    private final ArrayList<String> theFeed = new ArrayList<String>();
    /**
     * Either "facebook" or "twitter"; any other non-null value makes the task publish nothing.
     */
    private String socialMediaType;
    private String socialMediaUrl;
    /**
     * Written by getFbId on the background thread; it stays null when the lookup fails.
     */
    private String myFacebookId;
    private String myTwitterId;
    private String config_stationSlogan = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);
		
		if (this.getResources().getBoolean(R.bool.portrait_only)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_socialmedia);
		returnIntent = getIntent();
			
		// getActionBar() returns null when the theme has no action bar; catching the exception
		// lets the screen open without the custom bar.
		try {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
			getActionBar().setCustomView(R.layout.action_bar);
			// The colour resource is stored without the leading "#", so it is added before
			// parsing.
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));
		}
		catch (NullPointerException e){
			e.printStackTrace();
		}
		
		ImageView iconStationInfo = (ImageView) this.findViewById(R.id.icon_info);
		ImageView iconMenu = (ImageView) this.findViewById(R.id.icon_menu);
		
		// The info icon is reused as a close button on this screen.
		iconStationInfo.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_info_close));
		
		iconMenu.setVisibility(View.GONE);
		
		iconStationInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivitySocialMedia.this.setResult(RESULT_OK, returnIntent);
				ActivitySocialMedia.this.finish();
			}
		});
		
		// Get the passed social media type and URL
		socialMediaType = getIntent().getStringExtra("socialMediaType");
		socialMediaUrl = getIntent().getStringExtra("socialMediaUrl");
		
        // Get the station slogan
		
        config_stationSlogan = getIntent().getStringExtra("config_stationSlogan");  
        
        if (config_stationSlogan != null) {
            TextView abStationSlogan = (TextView) this.findViewById(R.id.actionbar_text_station_slogan);

            // The slogan is cut to length_slogan characters; with a limit of 30, a 40-character
            // slogan shows only its first 30.
            if (config_stationSlogan.length() > this.getResources().getInteger(R.integer.length_slogan)){
            	abStationSlogan.setText(config_stationSlogan.substring(0, this.getResources().getInteger(R.integer.length_slogan)));
            }
            else{
            	abStationSlogan.setText(config_stationSlogan);
            }
        }
		
		// Show the progress dialog
		
		getSocialMediaFeed = new GetSocialMediaFeedTask();
		
        // A freshly created task is always PENDING, so this check always passes here.
        if (getSocialMediaFeed.getStatus() == AsyncTask.Status.PENDING || getSocialMediaFeed.getStatus() == AsyncTask.Status.FINISHED) {
        	
        	// From Honeycomb on, execute() runs tasks one at a time on a shared thread; the pool
        	// executor lets this network task run alongside others.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		getSocialMediaFeed.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, socialMediaType);    
        	} else {
        		getSocialMediaFeed.execute(socialMediaType);
        	}        	
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A feed still loading is dropped with its dialog
		getSocialMediaFeed.cancel(true);
		pdLoadingFeed.dismiss();
	}
	
	/**
	 * Resolves a Facebook page name to its numeric id by reading the "id" field of the JSON
	 * returned from facebook_id_check_url_base plus the name. It does network I/O on the calling
	 * thread, so it is called only from doInBackground. Any IO or JSON error yields null.
	 */
	private String getFbId(String pageName){

		String fbIdCheckUrlTemp = this.getResources().getString(R.string.facebook_id_check_url_base) + pageName;

		String id = null;
		    StringBuilder builder = new StringBuilder();
		    HttpClient client = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet(fbIdCheckUrlTemp);
		    try {
		      HttpResponse response = client.execute(httpGet);
		      StatusLine statusLine = response.getStatusLine();
		      int statusCode = statusLine.getStatusCode();
		      if (statusCode == HttpStatus.SC_OK) {
		        HttpEntity entity = response.getEntity();
		        InputStream content = entity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        while ((line = reader.readLine()) != null) {
		          builder.append(line);
		        }
		      } else {
		        Log.d("StreamApp Log", "Failed to download file...status code = " + statusCode);
		        Log.d("StreamApp Log", "urlString = " + fbIdCheckUrlTemp);
		      }

		      // After a non-200 status the builder is still empty, so parsing throws JSONException
		      // and null is returned.
		      JSONObject jsonObjectTemp = new JSONObject(builder.toString());
		      id = jsonObjectTemp.getString("id");
		    } catch (ClientProtocolException e) {
		      e.printStackTrace();
		    } catch (IOException e) {
		      e.printStackTrace();
		    } catch (JSONException e) {
		      e.printStackTrace();
		    }
		return id;

	}
	
	 /**
	  * Builds the Twitter access token from two string resources; it is called before each
	  * timeline request.
	  */
	 private static AccessToken loadAccessToken(Context context){

	      String token = context.getResources().getString(R.string.twitter_access_token);
	      String tokenSecret = context.getString(R.string.twitter_access_token_secret);
	      return new AccessToken(token, tokenSecret);
	    }
	
	/**
	 * Takes the feed type as its parameter, publishes one "^"-joined string per post, and returns
	 * the type unchanged.
	 */
	private class GetSocialMediaFeedTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {    
        	
        	// Clearing first keeps posts from an earlier run from mixing with the new ones.
        	theFeed.clear();      	
        	
            pdLoadingFeed = new ProgressDialog(ActivitySocialMedia.this, R.style.CustomProgressDialog);
            pdLoadingFeed.setMessage(ActivitySocialMedia.this.getResources().getString(R.string.text_social_media_loading)+ " " + ActivitySocialMedia.this.getResources().getString(R.string.text_plaease_wait));
            // Not cancellable, so the user cannot dismiss the dialog while the feed loads.
            pdLoadingFeed.setCancelable(false);
            pdLoadingFeed.setIndeterminate(true);
            pdLoadingFeed.show();
            pdLoadingFeed.getWindow().setBackgroundDrawableResource(android.R.color.transparent);  
        }
        
        @Override
        protected String doInBackground(String... params) {
        	
        	// A null type skips both branches, so the list ends up empty.
        	if (params[0]!=null){
        	if (params[0].equals("facebook")){
        	    try {
        		String[] fbUrlTokens = socialMediaUrl.split("/");
        		
        		if (fbUrlTokens.length > 3){
        	
        		if (fbUrlTokens[3].equals("pages")){
        		
        			if (fbUrlTokens.length == 5){
        		 myFacebookId = getFbId(fbUrlTokens[4]);
        			}else if (fbUrlTokens.length == 6){
        				 myFacebookId = getFbId(fbUrlTokens[5]);	
        			}
        	
        			}else{
        				 myFacebookId = getFbId(fbUrlTokens[3]);
        			}
        		}
        		
        
    		Document facebookDoc;
    		
            // Fetches the page's RSS feed; ignoreContentType lets Jsoup accept a non-HTML
            // response.
            facebookDoc = Jsoup
    				.connect(getResources().getString(R.string.facebook_feed_url_base) + myFacebookId)
    				.ignoreContentType(true).get();
    			
       
            Elements facebookElements = facebookDoc.getElementsByTag("item");
    			
    			String thisTitle;
    			String thisDateTime;
    			String thisLink;
    			String thisImage = null;
    			String thisDescription;

    		    HttpURLConnection ucon;
    		    // The Graph picture endpoint answers with a redirect. Turning off redirect
    		    // following exposes the Location header, which is used as the image URL for every
    		    // post.
    		    String tempUrl = "http://graph.facebook.com/" + myFacebookId + "/picture";
    		    
    		    ucon = (HttpURLConnection) new URL(tempUrl).openConnection();
    		    ucon.setInstanceFollowRedirects(false);
    		    // Without a Location header the URL constructor throws, and the whole Facebook
    		    // branch ends in the catch below without publishing anything.
    		    URL secondURL = new URL(ucon.getHeaderField("Location"));
    		    thisImage = secondURL.toString();  
    			
    			// Caps the list at 10 posts; with 4 items the loop runs 4 times.
    			for (int i = 0; i < (facebookElements.size() <= 10 ? facebookElements.size() : 10); i++) {

    				Element e = facebookElements.get(i);
    				
    				// Get the story title from the raw XML
    				thisTitle = e.getElementsByTag("title").text().replace("<![CDATA[", "");
    				// Strips the CDATA wrapper markers that Jsoup leaves in the text.
    				thisTitle = thisTitle.replace("]]>", "");
    				
    				// Get the story link from the raw XML
    				thisLink = e.select("link").first().nextSibling().toString();
    						
    				// Get the story description from the raw XML
    				thisDescription = e.getElementsByTag("description").text().replace("<![CDATA[", "");
    				thisDescription = thisDescription.replace("]]>", "");
    				
		            // Get the date and time
 
    	            String rawDateTime = e.getElementsByTag("pubDate").text();
    	            // Parses RSS pubDate text such as day name, day, month, year, 1–24 hour time
    	            // and a numeric zone.
    	            String DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss ZZZ";
    	            // Reformats to a 12-hour time with AM/PM and a literal " at " between the date
    	            // and the time.
    	            String DATE_FORMAT_PARSED = "dd MMM yyyy ' at ' hh:mm a";
    	            SimpleDateFormat sdfSource = new SimpleDateFormat(DATE_FORMAT);
    	            // A ParseException jumps to the catch and stops the loop, while posts already
    	            // published stay in the feed.
    	            Date date = sdfSource.parse(rawDateTime); 
    	            SimpleDateFormat sdfDestination = new SimpleDateFormat(DATE_FORMAT_PARSED);
    	            thisDateTime = sdfDestination.format(date);
    					
	                // Send the result back to the UI thread
    	            
    	            Log.d("StreamApp Log","thisImage = "+thisImage);
    	           
	                // The field order must match onItemClick, which reads index 4 as the link; the
	                // description is cut to 200 characters.
	                publishProgress(
	                				thisImage + "^" +
	                				thisTitle + "^" + 
	                				thisDescription.substring(0, (thisDescription.length() <= 200 ? thisDescription.length() : 200)) + "^" + 
	                				thisDateTime + "^" + 
	                				thisLink
	                			);
	            }
	            } catch (Exception e) {
	            e.printStackTrace();
	            }
        	} else if (params[0].equals("twitter")) {
        	    
        			// The Twitter screen name is the token at index 3, as in the socialMediaUrl
        			// example.
        			String[] twitterUrlTokens = socialMediaUrl.split("/");
        		
        		if (twitterUrlTokens.length > 3){
        		
        		
        		 myTwitterId = twitterUrlTokens[3];
        		}
        		 
	            try {
	          
	            	  // Both the consumer key pair and the access token must be set before
	            	  // getUserTimeline can authenticate.
	            	  AccessToken accessToken = loadAccessToken(ActivitySocialMedia.this);
	      	    		Twitter twitter = new TwitterFactory().getInstance();
	      	    		twitter
	      	    				.setOAuthConsumer(
	      	    						getResources().getString(R.string.twitter_consumer_key),
	      	    						getResources().getString(
	      	    								R.string.twitter_consumer_secret));
	      	    		
	      	    		twitter.setOAuthAccessToken(accessToken);  
	      	    		
	      	    		// Returns the account's recent tweets over the network; any failure is
	      	    		// caught below and leaves the list empty.
	      	    		List<twitter4j.Status> statuses = twitter.getUserTimeline(myTwitterId);
                   
                        for(twitter4j.Status status : statuses) {

						    // Link of tweet, not of linked content
						    String tweetUrl = "http://twitter.com/#!/" + status.getUser().getId() + "/status/" + status.getId();
						    // Date.toString() produces the "EEE MMM dd HH:mm:ss zzz yyyy" form,
						    // which the pattern below parses back into a Date.
						    String rawDateTime = status.getCreatedAt().toString();
						    String DATE_FORMAT = "EEE MMM dd kk:mm:ss z yyyy";
						    String DATE_FORMAT_PARSED = "dd MMM yyyy ' at ' hh:mm a";
						    SimpleDateFormat sdfSource = new SimpleDateFormat(DATE_FORMAT);
						    Date date = sdfSource.parse(rawDateTime); 
						    SimpleDateFormat sdfDestination = new SimpleDateFormat(DATE_FORMAT_PARSED);
						    String thisDateTime = sdfDestination.format(date);
	                    	    
	                        // Send the result back to the UI thread
	                        
	                        publishProgress(status.getUser().getProfileImageURL() + "^" + status.getUser().getName() + "^" + status.getText() + "^" + thisDateTime + "^" + tweetUrl);
	                    }
                   
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
        	}       	
        }
        	// The returned type is not used by onPostExecute.
        	return params[0];
        }   
        
        @Override
        protected void onProgressUpdate(String...values) {   
        	
        	Log.d("StreamApp Log","publishProgress = " + values[0]);
        	
        	// Runs on the UI thread, so theFeed is modified only on that thread while the task is
        	// running.
        	theFeed.add(values[0]);
        }
        
        @Override
        protected void onPostExecute(String result) {
        	
        	// The list is filled only once all posts have arrived; an empty feed gives an empty
        	// list.
        	pdLoadingFeed.dismiss();
        	
			feedList = (ListView) findViewById(R.id.listview);
			feedList.setAdapter(new ImageAdapterSocial(ActivitySocialMedia.this, theFeed));
			
			// A single intent is reused for every tap; setData replaces the previous URI each
			// time.
			final Intent theIntent = new Intent(Intent.ACTION_VIEW);
			
			feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				String myItem = (String) feedList.getItemAtPosition(position);
				// split() takes a regex, so the caret is escaped; token 4 is the post or tweet
				// link.
				String[] thisToken = myItem.split("\\^");
                               
				theIntent.setData(Uri.parse(thisToken[4]));
				   
	   			startActivity(theIntent);
			}
	   
		   });	
        }
        
	}
}
