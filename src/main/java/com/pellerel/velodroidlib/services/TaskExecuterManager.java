/*
 * Keeps one periodic task scheduled at a frequency given in seconds; -1 shuts down and drops the
 * executer, and any other value creates one lazily and reschedules it.
 */
package com.pellerel.velodroidlib.services;

import android.util.Log;

public class TaskExecuterManager {
  private final PeriodicTask task;
  private PeriodicTaskExecuter executer;
  private int frequency;


  public TaskExecuterManager(int frequency, PeriodicTask task, TrackRecordingService trackRecordingService) {
    this.task = task;
    setFrequency(frequency, trackRecordingService);
  }

  public int getFrequency() {
    return frequency;
  }

  public void setFrequency(int frequency, TrackRecordingService service) {
    this.frequency = frequency;
    Log.i("Velodroid", "Frequency set to " + frequency + " for task " + task.getClass().getSimpleName());
    if(frequency == -1) {
      if(executer != null) {
        executer.shutdown();
        executer = null;
        Log.i("Velodroid", "Shut down service: " + task.getClass().getSimpleName());
      }
    } else {
      if(executer == null) {
        executer = new PeriodicTaskExecuter(task, service);
      }

      // Seconds are converted to milliseconds, so a frequency of 5 schedules every 5000 ms.
      executer.scheduleTask(frequency * 1000);
    }
  }

  public void restore() {
    // A positive frequency means the last setFrequency call created the executer, so it is not
    // null here; 0 and -1 are not rescheduled.
    if(frequency > 0) {
      executer.scheduleTask(frequency * 1000);
    }
  }

  public void shutdown() {
    if(executer != null) {
      executer.shutdown();
    }
  }
}
