/*
 * Drives a PeriodicTask from a Handler on the main thread: scheduleTask starts the task once and
 * posts runner, which runs the task and then reposts itself. shutdown cancels the pending run and
 * stops the task.
 */
package com.pellerel.velodroidlib.services;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a PeriodicTask with the recording service on the main thread: the task is started once, at
 * its first scheduling, and then run every period until shutdown.
 */
public class PeriodicTaskExecuter {
  private final PeriodicTask task;
  private final TrackRecordingService service;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean started;
  private long period;

  private final Runnable runner = new Runnable() {
    @Override
    public void run() {
      task.run(service);
      // Reposting after each run spaces the runs by period from the end of the previous one;
      // period is read anew each time, so a new schedule takes over.
      handler.postDelayed(this, period);
    }
  };

  public PeriodicTaskExecuter(PeriodicTask task, TrackRecordingService service) {
    this.task = task;
    this.service = service;
  }

  /** Runs the task every periodMillis from now on, replacing any earlier schedule. */
  public void scheduleTask(long periodMillis) {
    // Removing the pending runner first keeps two chains from running at once; the first run comes
    // one period after this call.
    handler.removeCallbacks(runner);
    if (!started) {
      started = true;
      task.start();
    }
    period = periodMillis;
    handler.postDelayed(runner, period);
  }

  public void shutdown() {
    handler.removeCallbacks(runner);
    // task.shutdown runs only after a start, and a later scheduleTask starts the task again.
    if (started) {
      started = false;
      task.shutdown();
    }
  }
}
