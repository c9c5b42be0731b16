package com.pellerel.velodroidlib.services;

public class AdaptiveLocationListenerPolicy implements LocationListenerPolicy {
  private long minInterval;
  private long maxInterval;
  private int minDistance;
  private long idleTime;

  public AdaptiveLocationListenerPolicy(long minimumTime, long maximumTime, int minimumDistance) {
    this.minInterval = minimumTime;
    this.maxInterval = maximumTime;
    this.minDistance = minimumDistance;
  }
  
  /**
   * Polling interval is half the idle time in milliseconds, clamped to the min/max interval.
   * 
   ********************************************/
  @Override
  public long getDesiredPollingInterval() {
    // idleTime stays 0 until updateIdleTime is called, so the result is then minInterval.
    long desiredInterval = idleTime / 2;
    
    // Round the interval down to whole seconds
    desiredInterval = (desiredInterval / 1000) * 1000;
    
    // Worked example: idleTime 7500 ms gives 3750, then 3000 after rounding, then clamped. If
    // minInterval exceeds maxInterval, minInterval wins.
    return Math.max(Math.min(maxInterval, desiredInterval), minInterval);
  }

  @Override
  public void updateIdleTime(long newIdleTime) {
    this.idleTime = newIdleTime;
  }

  @Override
  public int getMinDistance() {
    return minDistance;
  }
}
