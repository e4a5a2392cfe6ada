/*
 * Fills the now-playing list from '^'-delimited entries: field 0 is the title, 1 the artist, 2 the
 * image source and 3 the UTC play time as "yyyy-MM-dd HH:mm:ss.SSS". Rows alternate two background
 * colours, and the row whose position equals ActivityPlayer.odFilePlaying shows the on-air
 * drawable instead of its own image. Each field is filled in its own try block, so a short entry
 * leaves only the missing views empty.
 */
package com.zenmemex.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

// Class to populate Now Playing Files ListView
class ImageAdapterFile extends BaseAdapter {
    private final Context mContext;
    private final String[] mFileItem;   
    private int stringPos = 0;
    /**
     * One Picasso instance per adapter, built in the constructor and shared by every row.
     */
    private final Picasso mPicasso;
    
    // Constructor
    public ImageAdapterFile(Context c, ArrayList<String> imageList) {
        Iterator<String> it = imageList.iterator();
        mFileItem = new String[imageList.size()];
        while(it.hasNext()) {
            mFileItem[stringPos] = it.next();
        	stringPos++;
        }
        mContext = c;
        // Construct a new Picasso instance
        mPicasso = new Picasso.Builder (mContext).build();
    }

    public int getCount() {
        return mFileItem.length;
    }

    public Object getItem(int position) {
        return mFileItem[position];
    }

    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Split on '^', which is a regex metacharacter and so is escaped.
    	final String[] theTokens = mFileItem[position].split("\\^");
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View view = layoutInflater.inflate(R.layout.file_cell, null);
        
        // Set background color
	    if((position % 2) == 1) {
            // Odd positions are dark grey and even ones light grey, so rows 0, 1, 2 go light,
            // dark, light.
            view.setBackgroundColor(mContext.getResources().getColor(R.color.dark_grey));
        } else {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey));
        }
        
        try {
	        ImageView imageView = (ImageView)view.findViewById(R.id.image);
	        // The row is compared by position, so the list must be in the same order that
	        // odFilePlaying counts.
	        if(ActivityPlayer.odFilePlaying == position) {
		        // Add ON AIR overlay to this list item
		        mPicasso.load(R.drawable.on_air).into(imageView);
			} else {
				// Load image
				mPicasso.load(theTokens[2]).into(imageView);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (ArrayIndexOutOfBoundsException  e) {e.printStackTrace();}
        
        try {
	        TextView title = (TextView)view.findViewById(R.id.title);
	        // Only include length_title_artist_playlist characters in title
	        if(theTokens[0].length()>mContext.getResources().getInteger(R.integer.length_title_artist_playlist)) {
	        	// Longer text is cut to the configured length; with a limit of 20, a 30-character
	        	// title keeps its first 20 characters.
	        	title.setText(theTokens[0].substring(0, mContext.getResources().getInteger(R.integer.length_title_artist_playlist)));
	        } else {
	        	title.setText(theTokens[0]);
	        }
        } catch (ArrayIndexOutOfBoundsException  e) {e.printStackTrace();}
        
        try {
	        TextView artist = (TextView)view.findViewById(R.id.artist);
	        // Only include length_title_artist_playlist characters in artist
	        if(theTokens[1].length()>mContext.getResources().getInteger(R.integer.length_title_artist_playlist)) {
	        	artist.setText(theTokens[1].substring(0, mContext.getResources().getInteger(R.integer.length_title_artist_playlist)));
	        } else {
	        	artist.setText(theTokens[1]);
	        }
        } catch (ArrayIndexOutOfBoundsException  e) {e.printStackTrace();}
        
        try {
	        String thePlayedTime = theTokens[3];
	        // Display played_time
	        if(thePlayedTime.length() > 0) {
		        // An empty play-time field skips this block and leaves the played-time view as the
		        // layout sets it.
		        TextView playedTime = (TextView)view.findViewById(R.id.played_time);
		        long nowMillis = System.currentTimeMillis();
		        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		        // Strict parsing rejects any text not matching the pattern exactly; the
		        // ParseException is caught below and nothing is shown.
		        formatter.setLenient(false);
		        formatter.setTimeZone((TimeZone.getTimeZone("UTC")));
		        try {
		        	// Parse the string
		        	Date playedDate = formatter.parse(thePlayedTime);
	                long playedMillis = playedDate.getTime();
	                long timeDiff = nowMillis - playedMillis;
	                // Elapsed time is split into minutes and hours; 5,400,000 ms is 90 minutes,
	                // giving min 30 and hr 1 and so "1 hr 30 min ago". Hours wrap at 24, so 25 h 5
	                // min shows "1 hr 5 min ago".
	                int min = (int) ((timeDiff / (1000*60)) % 60);
	                int hr = (int) ((timeDiff / (1000*60*60)) % 24);
	                String theMin = String.format("%01d", min);
	                String theHr = String.format("%01d", hr);
	                
	                String theString = "";
	                if(hr > 0) {
	                	theString += theHr+" hr ";
	                }
	                if(min > 0) {
	                	theString += theMin+" min ";
	                }
	                // Under one minute both are 0 and "Now" is shown; a play time in the future
	                // makes them zero or negative and also shows "Now".
	                if(hr > 0 || min > 0) {
	                	theString += "ago";
	                } else {
	                	theString += "Now";
	                }
	                
	                playedTime.setText(theString);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
	        }
        } catch (ArrayIndexOutOfBoundsException  e) {e.printStackTrace();}
        
        return view;
    }
}
