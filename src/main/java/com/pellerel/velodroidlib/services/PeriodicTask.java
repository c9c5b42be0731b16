/*
 * Contract for work that TrackRecordingService drives: start once, then run repeatedly with the
 * service, then shutdown.
 */
package com.pellerel.velodroidlib.services;

public interface PeriodicTask {

    public void start();
    public void run(TrackRecordingService service);
    public void shutdown();

}
