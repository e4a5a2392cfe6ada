package com.zenmemex.player;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class AdController {
	
	public static JSONObject getAdCampaignJson(String jsonString) throws JSONException, IOException {
		
		return new JSONObject(jsonString);
	}
	
	/**
	 * The stream from the URL's content is decoded straight into a drawable and closed; the second
	 * argument is only a source name.
	 */
	public static Drawable getPrb(String prbUrl) throws IOException {
		
		URL prbUrlObj = new URL(prbUrl);
		try (InputStream prbStream = (InputStream)prbUrlObj.getContent()) {
			return Drawable.createFromStream(prbStream, "src name");
		}
	}

}
