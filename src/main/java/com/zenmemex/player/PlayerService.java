package com.zenmemex.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service implements PlayerCallback, OnPreparedListener, OnBufferingUpdateListener, OnErrorListener, OnCompletionListener
{
	public static final String PLAYERSERVICE_RESULT = "com.zenmemex.player.PlayerService.PLAYERSERVICE_RESULT";
	private com.spoledge.aacdecoder.MultiPlayer livePlayer;
	private static String streamSrc;
	private static MediaPlayer odPlayer = null;
	private WifiLock mWifiLock;
	private int streamPos;
	private String streamType;
	public static boolean isPlaying = false;
	private static AudioManager audioManager;
	private static int audioFocusRequest;
	private static boolean isPrepared;
	private Thread myThread;
	private Runnable livePlay;
	private boolean canStart = false;
	private boolean odPausedByFocusLoss = false;
	
	// Create Audio Focus change listener
	private final OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener()
	{
		public void onAudioFocusChange(int focusChange)
		{
			// Transient focus loss
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) 
            {
            	if(livePlayer != null) 
            	{
            		// Stopping the live stream on a transient loss sets canStart so the focus-gain
            		// branch below may restart it; isPlaying is left true here.
            		livePlayer.stop();
            		canStart = true;
            	}
            	if(odPlayer != null && odPlayer.isPlaying()) 
            	{
            		odPlayer.pause();
            		odPausedByFocusLoss = true;
            	}
            } 
            
            // Focus gained
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) 
            {
            	// The live stream restarts only if a loss handler set canStart and isPlaying is
            	// false, so after a transient loss (which leaves isPlaying true) it is not
            	// restarted here.
            	if(livePlayer != null && canStart && !isPlaying) 
            	{
            		livePlayer.playAsync(streamSrc);
            		isPlaying = true;
            	}
            	// The on-demand player resumes only if a focus loss paused it.
            	if(odPlayer != null && odPausedByFocusLoss) 
            	{
            		// Resume playback 
            		odPlayer.start();
            		odPausedByFocusLoss = false;
            	}
            } 
            
            // Permanent focus loss
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) 
            {
            	if(livePlayer != null) 
            	{
    				// A permanent loss clears isPlaying as well, so a later focus gain can restart
    				// the live stream.
    				livePlayer.stop();
    				isPlaying = false;
    				canStart = true;
            	}
            	if(odPlayer != null && odPlayer.isPlaying())  
            	{
            		odPlayer.pause();
            		odPausedByFocusLoss = true;
            	}
            }
		}
	};

	// Called when the service is first created
	@Override
	public void onCreate() 
	{
		// Minimal configuration parameters for the MultiPlayer class
		audioManager = ( AudioManager ) getSystemService( Context.AUDIO_SERVICE );
		// The result is checked later on the live thread and the on-demand timer; playback starts
		// only if focus was granted here, when the service is created.
		audioFocusRequest = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// The two numbers are passed to the MultiPlayer constructor as given; their units and
		// meaning come from that library.
		livePlayer = new MultiPlayer(this, 1500, 700);

		// Configure the Stream Handler
		try { java.net.URL.setURLStreamHandlerFactory( new java.net.URLStreamHandlerFactory() 
		{
			@Override
			public java.net.URLStreamHandler createURLStreamHandler(final String protocol)
			{
				// Returning null for any other protocol leaves the default handlers in place, so
				// only "icy" URLs are served by IcyURLStreamHandler.
				return "icy".equals(protocol) ? new com.spoledge.aacdecoder.IcyURLStreamHandler() : null;
			}
		});}
		catch (Throwable t) { } // The stream handler factory can only be set once per process
		
		// Each live start runs this on a new thread, since a Thread can be started only once.
		livePlay = new Runnable() 
	    {
	    	@Override
	    	public void run()
	    	{
	    		if(audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	    		{
	    			try 
					{
						livePlayer.setResponseCodeCheckEnabled(true);
						livePlayer.playAsync(streamSrc);
						// Cleared after playAsync so a repeat start command does not start
						// the stream a second time.
						canStart = false;
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						sendResult(getResources().getString(R.string.text_cant_connect_2));
					}
	    		}
	    	}
	    };
		

		// A single MediaPlayer is created per service; each on-demand start command resets it
		// before setDataSource below.
		odPlayer = new MediaPlayer();
		// canStart begins true so the first start command may launch playback.
		canStart = true;

		// Create wifi lock
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The wifi lock keeps the radio up while streaming; it is acquired per start command and
		// released in onDestroy.
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "g6_lock");
		// Held once however many start commands acquire it, so the one release frees it
		mWifiLock.setReferenceCounted(false);

	}// --------end onCreate(this)--------//

	// The system calls this method when something starts up the service
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) 
	{   
		// A missing intent or streamSrc extra is reported to the activity as a connection failure
		// and nothing is started.
		if (intent == null || intent.getStringExtra("streamSrc") == null)
		{
			sendResult(getResources().getString(R.string.text_cant_connect_2));
		}
		else
		{
			mWifiLock.acquire();
			// isPlaying is set before the live branch, so the livePlayer.stop() check below always
			// sees true.
			isPlaying = true;
			// Retrieve the stream source and stream type from the intent that started the service
			streamSrc = intent.getStringExtra("streamSrc");
			// streamType has no null check; a start command carrying streamSrc but no streamType
			// throws on equals below.
			streamType = intent.getStringExtra("streamType");
			streamPos = intent.getIntExtra("streamPos", 0);

			// Start play live stream
			if (streamType.equals("live") && streamSrc.length() > 0) 
			{

				if (livePlayer != null)
				{
					if (isPlaying) livePlayer.stop();
					// The live stream is started on myThread rather than in this call.
					if (canStart == true)
					{
						myThread = new Thread(livePlay);
						myThread.start();
					}
				}
			}
			
			// Start play on-demand stream
			else if (streamType.equals("ondemand") && odPlayer != null) 
			{
				if(odPlayer.isPlaying())  
				{
					odPlayer.stop();
					isPlaying = false;
				}
				// A new file is set on an idle player
				odPlayer.reset();
				isPrepared = false;
				canStart = true;
				
				// The Handler is bound to the thread running onStartCommand, so the delayed
				// work runs there, not on the Timer thread.
				final Handler handler = new Handler();
				final Timer t = new Timer();
				t.schedule(new TimerTask() 
				{
	                @Override
	                public void run() 
	                {
	                    // The timer's one task ends its thread
	                    t.cancel();
	                    handler.post(new Runnable() {
	                        public void run() 
	                        {
	                        	if(audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	                        	{
				            		try 
				            		{
										odPlayer.setDataSource(streamSrc);
										// Unreachable here: this code runs only inside the
										// "ondemand" branch, so streamType never equals
										// "sleeptimer".
										if (streamType.equals("sleeptimer")) odPlayer.setLooping(true);
										odPlayer.setOnPreparedListener(PlayerService.this);
										odPlayer.setOnBufferingUpdateListener(PlayerService.this);
										odPlayer.setOnErrorListener(PlayerService.this);
										odPlayer.setOnCompletionListener(PlayerService.this);
										odPlayer.prepareAsync();
										// canStart is cleared only after prepareAsync
										// succeeds; the next on-demand command sets it again
										// for its own file.
										canStart = false;
									} 
				            		catch (Exception e) 
									{
										e.printStackTrace();
									}
	                        	}
	                        }
	                    });
	                }
				}, 1000); // 1 sec.
			}
		}

		
		// Do not recreate the service after it is killed
		return START_NOT_STICKY;
	}
		
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
	
					
	// Stop the players and release the wifi lock
	@Override
	public void onDestroy()
	{
		Log.e("Example Player", "playerService onDestroy()");
		
		if(livePlayer != null) 
		{
			livePlayer.stop();
		}
		if(odPlayer != null)
		{
			odPlayer.stop();
			odPlayer.reset();
			odPlayer.release();
			isPrepared = false;
			isPlaying = false;
		}
		audioManager.abandonAudioFocus(afChangeListener);

		// Release wifi lock
		if (mWifiLock.isHeld()) mWifiLock.release();
	}

	// **************** PlayerCallback Interface methods **********************

	// Called when the shoutcast stream starts playing
	@Override
	public void playerStarted() 
	{
		Log.d("Example Player", "PlayerService playerStarted()");
		// Once the stream is playing, canStart is cleared so a start command will not launch
		// myThread again.
		canStart = false;
		isPlaying = true;
	}// ---------end playerStarted()--------//

	// Called when the shoutcast stream starts buffering
	@Override
	public  void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs)
	{
		// This parameter shadows the static isPlaying field; the toast depends on the player's own
		// state.
		if(!isPlaying)
		{
			Toast.makeText(this, "Buffering, please wait...", Toast.LENGTH_LONG).show();
		}
	}

	// Called when the shoutcast stream stops
	@Override
	public void playerStopped(int perf) 
	{
		Log.d("Example Player", "PlayerService playerStopped()");
		
		// Only restart the player for an unintentional stop (player error occurred)
		if (ActivityPlayer.intentionalStop == false) 
		{
			sendResult("needs_restart");
		}
		
		isPlaying = false;
	}// ---------end playerStopped()--------//

	// Called if a player exception occurs
	@Override
	public void playerException(Throwable t) 
	{
		Log.d("Example Player", "playerException t = " + t);
	}// ---------end playerException()--------//

	@Override
	public void playerAudioTrackCreated(AudioTrack t)  {}

	// Triggered when new text metadata is received for the stream
	@Override
	public void playerMetadata(String key, String value) 
	{
		// Make sure metadata isn't null
		if((key != null) && (value != null))
		{
			// Reconnect the stream if we get a simulated mountpoint metadata announcement 
			if(key.equals("StreamTitle") && (value.equals("SSIremoteBroadcastStart") || value.equals("SSIremoteBroadcastStop")))
			{
				if(value.equals("SSIremoteBroadcastStart")) ActivityPlayer.newRemoteBroadcastStatus = true;
				else if(value.equals("SSIremoteBroadcastStop")) ActivityPlayer.newRemoteBroadcastStatus = false;
				
				Log.d("Example Player", "newRemoteBroadcastStatus = " + ActivityPlayer.newRemoteBroadcastStatus);
				Log.d("Example Player", "currentRemoteBroadcastStatus = " + ActivityPlayer.currentRemoteBroadcastStatus);
				
				// The stream is restarted only when the broadcast status changes, not on every
				// repeat of the same announcement.
				if(ActivityPlayer.newRemoteBroadcastStatus != ActivityPlayer.currentRemoteBroadcastStatus)
				{
					// Stored before the restart, so announcements that arrive meanwhile are ignored
					ActivityPlayer.currentRemoteBroadcastStatus = ActivityPlayer.newRemoteBroadcastStatus;
					// Wait 2 seconds and restart the stream
					Log.d("Example Player", "Mountpoint change detected... Restarting stream: " + value);
					livePlayer.stop();
					try 
					{
						// This blocks the thread delivering the metadata callback for 2 seconds
						// between stop and restart.
						Thread.sleep(2000);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					livePlayer.playAsync(streamSrc);
				}
			}
		}
	}// ---------end playerMetadata()--------//

	// Broadcast a result message to the ActivityPlayer
	private void sendResult(String message) 
	{
		Log.w("Example Player", "PlayerService sending result");
		Intent intent = new Intent(PLAYERSERVICE_RESULT);
		// A null message still sends the broadcast, just with no PLAYERSERVICE_MESSAGE extra.
		if (message != null) intent.putExtra("PLAYERSERVICE_MESSAGE", message);
		sendBroadcast(intent);
	}// ---------end sendResult()--------//

	
	// **************** OnPreparedListener Interface methods **********************
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) 
	{
		// getFileDuration returns 0 until this flag is set.
		isPrepared = true;
		
		// streamPos is passed to seekTo, which takes milliseconds; zero or a negative value starts
		// from the beginning.
		if(streamPos > 0) mediaPlayer.seekTo(streamPos);
		
        if(audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
        	mediaPlayer.start();
        }
        
        // isPlaying is set even when focus was not granted and start() was skipped.
        isPlaying = true;
	}// ---------end onPrepared()--------//
	
	// **************** OnCompletionListener Interface methods **********************
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) 
	{
		stop();
		isPlaying = false;
	}// ---------end onCompletion()--------//
	
	// Stop the On Demand player
	private void stop()  
	{        
		// Calling stop only while playing avoids an illegal-state error from a player that is not
		// started.
		if (odPlayer.isPlaying()) 
		{
			odPlayer.stop();
			isPlaying = false;
		}
	}// ---------end stop()--------//
	
    // **************** MediaPlayer.OnBufferingUpdateListener Callbacks **********************   
    @Override
    public void onBufferingUpdate(MediaPlayer thePlayer, int percentDone)
    {
	}// ---------end onBufferingUpdate()--------//
        
    // **************** OnErrorListener Interface methods **********************
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) 
    {
    	 Log.d("Example Player", "MediaPlayer onError");
    	 
    	// Returning true marks the error as handled, so MediaPlayer does not also call
    	// onCompletion.
    	return true;
    }// ---------end onError()--------//
    
    // Retrieve media file duration
    public static long getFileDuration()
    {
    	// getDuration is called only after onPrepared, because an unprepared MediaPlayer has no
    	// valid duration; 0 is returned otherwise.
    	if(odPlayer != null && isPrepared)
    	{
    		return odPlayer.getDuration();
    	}
    	else
    	{
    		return 0;
    	}
    }
	
}
