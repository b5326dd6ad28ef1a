/*
 * Background service that brings MainActivity back to the front every 10 seconds while it runs.
 * MainActivity starts it in onPause and stops it in onResume, and stopping it cancels the shared
 * timer. Each onStartCommand adds one more task to the same timer.
 */
package com.e.evimtvmobil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
    Timer timer = new Timer();

    @Override
    public int onStartCommand(Intent pIntent, int flags, int startId) {

        System.out.println("onStartCommand:***********************************************************************************");

        TimerTask t = new TimerTask() {

            @Override
            public void run() {
                System.out.println("TimerTask:***********************************************************************************");
                videoekran();
            }

        };

        // First relaunch after 10 s, then every 10 s until onDestroy.
        timer.scheduleAtFixedRate(t, 10000, 10000);

        return super.onStartCommand(pIntent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    public void videoekran() {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // NEW_TASK is required to start an activity from a service. CLEAR_TOP with SINGLE_TOP
        // reuses the existing MainActivity instead of stacking new copies.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(i);
    }

}
