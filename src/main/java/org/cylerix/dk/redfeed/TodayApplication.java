/*
 * Provides an app-wide five-second timeout flag: startTimer schedules a one-shot task that sets
 * timeoutReached, and cancelTimer stops the timer and clears the flag.
 */
package org.cylerix.dk.redfeed;

import android.support.multidex.MultiDexApplication;

import java.util.Timer;
import java.util.TimerTask;

public class TodayApplication extends MultiDexApplication {

    private Timer timer;
    private TimerTask timerTask;
    private final long timeoutMillis  = 5000;
    public boolean timeoutReached;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    public  void startTimer(){
        // set the flag once the timeout has elapsed
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread once timeoutMillis (5000 ms) has
                // passed.
                timeoutReached = true;
            }
        };
        timer.schedule(timerTask, timeoutMillis);
    }

    public  void cancelTimer(){
        if (timerTask != null)
            timerTask.cancel();
        if (timer != null)
            timer.cancel();
        timeoutReached = false;
    }
}
