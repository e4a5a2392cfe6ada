package com.zenmemex.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

class Utils
{
	// Non-cancelable dialog box showing an error message
	public static void showAlert(final Context context, String message, final boolean fin)
	{
		final Dialog myDialog = new Dialog(context);
		myDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		myDialog.setContentView(R.layout.dialog_custom);
		myDialog.setCancelable( false );

		myDialog.show();

		// Parent layout (modal colored background)
		View parentLayout = myDialog.findViewById( R.id.dialog_view );
		// app_base_color must hold a hex color without "#"; otherwise parseColor throws
		// IllegalArgumentException.
		parentLayout.setBackgroundColor(Color.parseColor( "#" + context.getResources().getString( R.string.app_base_color ) ));

		// Dialog title
		TextView title = (TextView) myDialog.findViewById( R.id.dialog_title );
		title.setText( context.getResources().getString( R.string.text_sorry ) );
		title.setTextColor( Color.parseColor( "#" + context.getResources().getString( R.string.app_base_color ) ) );

		// Dialog message
		TextView text = (TextView) myDialog.findViewById( R.id.dialog_message );
		text.setText( message );

		// Close button
		Button dismissButton = (Button) myDialog.findViewById(R.id.dialog_button);
		dismissButton.setBackgroundColor(Color.parseColor( "#" + context.getResources().getString( R.string.app_base_color ) ));
		dismissButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myDialog.dismiss();
				
				// Close the activity
				if( fin ) ( (Activity) context ).finish();
			}				
		});

	}// ----------- end showAlert -----------//
	
	// Change the incoming date into the preferred format for the app
	public static String changeDateFormat(String incomingDate)
	{
		// Define the input pattern
		String pattern1 = "yyyy-MM-dd HH:mm:ss";
		
		// Define the output format
		String pattern2 = "MMM dd, yyyy  hh:mm a";
		
		// Define the date format for the incoming string
		SimpleDateFormat sdf1 = new SimpleDateFormat(pattern1);
		
		// Define the date format for the output string
		SimpleDateFormat sdf2 = new SimpleDateFormat(pattern2);
		
		// Define a string to hold the new date data
		String rVal = null;

		// Format the date into the predefined output format
		try 
		{
			// The input must match "yyyy-MM-dd HH:mm:ss", e.g. "2000-01-02 13:05:00" becomes "Jan
			// 02, 2000  01:05 PM" in an English locale.
			Date date = sdf1.parse(incomingDate);
			rVal = sdf2.format(date);
		} 
		catch (ParseException e) 
		{
			// On a parse failure the method returns null, so callers must handle null.
			e.printStackTrace();
		}
		
		// Return the data to the caller
		return rVal;
	}
	
	// Cast the vote to the server
	public static String castVote(Context context, String voteUrl)
	{
		String voteResponse;
		
		Log.d("Example Player","voteUrl = " + voteUrl);
		
		try 
		{
		    // Parse the vote response stream 
			Document myDoc = Jsoup.connect(voteUrl).get();
			// If the tag is missing, text() returns an empty string, and an empty error tag counts
			// as a successful vote.
			voteResponse = myDoc.getElementsByTag("message").text();
			String blnVoteWasCast = myDoc.getElementsByTag("error").text();
			
			// Inverse the error logic and store it -- A more positive result
			if(blnVoteWasCast.equals("true")) ActivityPlayer.voteWasCast = false;
			else ActivityPlayer.voteWasCast = true;
		}
		
		// Use an error message when the vote fails
		catch (Exception e1) 
		{
			e1.printStackTrace();
			voteResponse = context.getResources().getString(R.string.text_rating_error);
			// Any failure, network or parse, counts as "not cast" and returns the localized error
			// text.
			ActivityPlayer.voteWasCast = false;
		}
		
		// Log the response message
		Log.d("Example Player","voteResponse = " + voteResponse);
		
		return voteResponse;
	}
	
	// Issue an HTTP POST request and return the response body
	public static String getJsonAsString(String url) throws IOException {
		// Configure the HTTPPost request object
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		try {
			// Execute the post method and receive the HTTPResponse
			HttpResponse response = httpclient.execute(httppost);

			// Execute and get the HttpEntity response
			HttpEntity entity = response.getEntity();

			// Get the inputStream
			InputStream inputStream = entity.getContent();
			// The 8-character buffer is very small, so reads happen in many small chunks.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line;

			// Read the inputStream
			while ((line = reader.readLine()) != null) {
				// Each line gets "\n" appended, so the result always ends with a newline unless the
				// body is empty.
				sb.append(line).append("\n");
			}

			// Send the result to the caller
			String result = sb.toString();

			// Close the inputStream
			if (inputStream != null) {
				inputStream.close();
			}

			return result;
		} finally {
			// Closes the connection and its stream, also after a failed read
			httpclient.getConnectionManager().shutdown();
		}
	}// ---------------end getJsonAsString-----------------//
	
}//-------- end Utils class -------//
