/*
 * Starts at most one background thread that logs available memory and up to ten running tasks once
 * a second. The thread stops once no listed task has MainMenuActivity or SplashScreenActivity in
 * its base activity's short class name. The static started flag blocks further starts until that
 * thread ends.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.app.ActivityManager;
import android.content.res.Resources;

import java.util.List;

public class Profiler {

    static boolean started = false;

    public static void start(final ActivityManager am, final Resources res) {

        if (started) return;
        started = true;

        final ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean running = true;
                while (running) {
                    try {
                        am.getMemoryInfo(mem);
                        LoggingUtil.i("Profile", "available memory: " + mem.availMem + " #### low memory " + mem.lowMemory);

                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
                        // The flag is set back to true only by a matching task, so the loop ends
                        // after this pass's sleep when none is found.
                        running = false;
                        for (ActivityManager.RunningTaskInfo i : tasks) {
                            LoggingUtil.i("Profile", "Task " + i.baseActivity.getShortClassName() + "/ running " + i.numRunning);
                            if (i.baseActivity.getShortClassName().contains("MainMenuActivity") || i.baseActivity.getShortClassName().contains("SplashScreenActivity")){
                                running = true;
                                continue;
                            }

                        }

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // Clearing the flag lets a later start call launch a new thread.
                started = false;
            }
        };

        new Thread(r).start();

    }



}
