package com.pellerel.velodroidlib.services;

/**
 * Supplies location-update timing and spacing, which may adapt to reported idle time.
 */
public interface LocationListenerPolicy {
  /**
   * The desired interval for location updates.
   */
  public long getDesiredPollingInterval();

  /**
   * The minimum distance desired between location points.
   */
  public int getMinDistance();
  
  /**
   * Update the policy's concept of how long we've been idle.
   */
  public void updateIdleTime(long duration);
}
