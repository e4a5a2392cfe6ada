/*
 * Fills the social media list, one row per '^'-delimited entry: field 0 is the image source, 1 the
 * title, 2 an HTML description and 3 a date-time label shown as given. Unlike the other adapters,
 * fields are read with no try block, so every entry needs at least four fields.
 */
package com.zenmemex.player;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

// Class to populate Social Media Files ListView
class ImageAdapterSocial extends BaseAdapter {
    private final Context mContext;
    private final String[] mSocialItem;  
    private int stringPos = 0;
    private final Picasso mPicasso;

    // Constructor
    public ImageAdapterSocial(Context c, ArrayList<String> imageList) {
        Iterator<String> it = imageList.iterator();
        mSocialItem = new String[imageList.size()];
        while(it.hasNext()) {
            mSocialItem[stringPos] = it.next();
        	stringPos++;
        }
        mContext = c;
        // Construct a new Picasso instance
        mPicasso = new Picasso.Builder (mContext).build();
    }

    public int getCount() {
        return mSocialItem.length;
    }

    public Object getItem(int position) {
        return mSocialItem[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// An entry with fewer than four fields throws ArrayIndexOutOfBoundsException here, and it
    	// is not caught.
    	final String[] theTokens = mSocialItem[position].split("\\^");
        
        String theImage = theTokens[0];
        // Only the title is trimmed; the other fields are used exactly as stored.
        String theTitle = theTokens[1].trim();
        String theDescription = theTokens[2];
        String theDateTime = theTokens[3];
        
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.social_cell, null);
        
        ImageView imageView = (ImageView)view.findViewById(R.id.image);
        // Load image
        mPicasso.load(theImage).into(imageView);
        // FIT_XY stretches the image to the view's bounds, ignoring its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        
        TextView title = (TextView)view.findViewById(R.id.title);
    	title.setText(theTitle);
        
        TextView description = (TextView)view.findViewById(R.id.description);
        // Html.fromHtml renders the description's markup as styled text instead of showing the raw
        // tags.
        description.setText(Html.fromHtml(theDescription));

        TextView dateTime = (TextView)view.findViewById(R.id.date_time);
        dateTime.setText(theDateTime);
        
        return view;
    }
}
