package com.zenmemex.player;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

// Check for blackouts and broadcast the status
public class BlackoutCheckService extends Service {

    /**
     * Handler is bound to the thread that creates the service, so the delayed re-post below lands
     * back on that thread, which then starts a fresh worker thread.
     */
    private final Handler getBlackoutsHandler = new Handler();
    private Runnable getBlackoutsRunnable;
    private boolean blackoutActive = false;
    private String blackoutReturnTime;
    public static final String BLACKOUTCHECK_RESULT = "com.zenmemex.player.BlackoutCheckService.BLACKOUTCHECK_RESULT";
    public static String BLACKOUTCHECK_RETURN_TIME;

    private Document myDoc;
    private String config_blackoutCheckUrl;
    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Get blackout URL
        config_blackoutCheckUrl = intent.getStringExtra("config_blackoutCheckUrl");

        // Each run starts one network thread; that thread re-posts this runnable after 5 seconds
        // whether the fetch succeeded or threw, so polling continues until the service is destroyed.
        this.getBlackoutsRunnable = new Runnable() {
            @Override
            public void run() {
                // A run that comes after the service is destroyed ends the polling
                if (destroyed) return;
                Thread t = new Thread() {
                    // Get blackout status asynchronously, then poll again in 5 seconds
                    public void run() {
                        try {
                            // Network fetch must stay off the main thread; a bad URL or network
                            // error falls to the catch and skips this round's broadcast.
                            myDoc = Jsoup.connect(config_blackoutCheckUrl).get();
                            // Only the exact text "true" counts as active; a missing tag yields
                            // empty text and so false.
                            blackoutActive = myDoc.getElementsByTag("blackoutActive").text().equals("true");
                            blackoutReturnTime = myDoc.getElementsByTag("blackoutNextDTM").text();

                            Intent intent = new Intent(BLACKOUTCHECK_RESULT);
                            intent.putExtra("BLACKOUTCHECK_RESULT", blackoutActive);
                            intent.putExtra("BLACKOUTCHECK_RETURN_TIME", blackoutReturnTime);
                            sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getBlackoutsHandler.postDelayed(getBlackoutsRunnable, 5 * 1000);
                    }
                };
                t.start();
            }
        };
        getBlackoutsRunnable.run();
        // Not sticky, so if the system kills the service it is not restarted with a null intent,
        // which would break the getStringExtra call above.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        getBlackoutsHandler.removeCallbacksAndMessages(null);
    }

}
