/*
 * Runs as a started Android service that replaces the stored altitudes of one track's points with
 * heights fetched from a web elevation service, then rebuilds the track's ride statistics from the
 * corrected points. Each start intent names a track, and handleCommand loads it and launches a
 * LookupElevations task. That task shows a notification, reads the points in batches, sends each
 * batch as one HTTP query through getElevationFromWebservice and writes the returned heights back
 * point by point. When the task ends it saves the track, shows a toast with the outcome, records
 * the track id in shared preferences and stops the service once no other task is running.
 */
package com.pellerel.velodroidlib.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.statistics.RideStatisticsBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElevationFixer extends Service
{
    /**
     * Caps how many coordinates go into one request URL and how many points are held per loop.
     */
    private static final int MAX_BATCH_SIZE = 20;

    private NotificationManager mNotificationManager;

    /**
     * These three are set by the latest command; each task copies trackId and trackToUpdate when
     * constructed, while providerUtils is read live by every task.
     */
    long trackId;
    MyTracksProviderUtils providerUtils;
    Track trackToUpdate;
    /** Lookup tasks started and not yet finished; the service stops when the last one ends. */
    int runningTasks;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Because onStartCommand is overridden, the system calls this only on platform versions
        // older than onStartCommand; both routes do the same work.
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleCommand(intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    private void handleCommand(Intent intent)
    {
        if (intent != null)
        {
            // A missing extra yields track id 0.
            trackId = intent.getLongExtra("ElevationFixer.TrackID", 0);
            providerUtils = MyTracksProviderUtils.Factory.get(this);
            trackToUpdate = MyTracksProviderUtils.Factory.get(this).getTrack(trackId);

            // The task keeps its own trackId and trackToUpdate, which the next command overwrites.
            runningTasks++;
            // Start point 0 is passed as startIndex to both location iterators of the task.
            new LookupElevations(0).execute();
        }
    }

    /**
     * Returns one height in metres per location, in request order, or null on any failure. A bad
     * URL or I/O error leaves the response empty, which then fails JSON parsing, and the exception
     * that follows reaches the outer catch. Callers must compare the list size with the batch size
     * before using it.
     */
    private ArrayList<Double> getElevationFromWebservice(List<ExtendedLocation> locations)
    {
        ArrayList<Double> elevations = new ArrayList<Double>();
        try
        {
            double elevArray[] = null;
            if (Constants.DEBUG) Log.d("Velodroid", "Looking up " + locations.size() + "elevations");
            String elevationQuery = Constants.elevationUrl() + "/elevation/v1/profile?key=" +
                    "YOUR_MAPQUEST_API_KEY" +
                    "&shapeFormat=raw&latLngCollection=";
            // Coordinates go in as one flat list; two points give "lat1,lng1,lat2,lng2," with a
            // trailing comma before the unit parameter.
            for (int i = 0; i < locations.size(); i++)
            {
                elevationQuery += locations.get(i).getLatitude();
                elevationQuery += ",";
                elevationQuery += locations.get(i).getLongitude();
                elevationQuery += ",";
            }
            elevationQuery += "&unit=m&useFilter=true";
            if (Constants.DEBUG) Log.d("Velodroid", elevationQuery);

            String queryResult = "";

            Tracker tracker;
            HttpURLConnection httpConn = null;

            try
            {
                URL url = new URL(elevationQuery);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setAllowUserInteraction(false);
                // Connecting and reading each give up after five seconds, which surfaces as an
                // IOException.
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(5000);
                httpConn.connect();
                InputStream in = httpConn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(in);
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int read = 0;
                int bufSize = 512;
                byte[] buffer = new byte[bufSize];
                // Copies the body in 512-byte chunks until end of stream, so a response of any
                // length is collected whole.
                while (true)
                {
                    read = bis.read(buffer);
                    if (read == -1)
                    {
                        break;
                    }
                    baf.append(buffer, 0, read);
                }
                // new String(byte[]) decodes with the platform's default charset.
                queryResult = new String(baf.toByteArray());

                tracker = EasyTracker.getTracker();
                // One analytics event per lookup records the HTTP status code.
                tracker.sendEvent(getString(R.string.ga_category_internet), getString(R.string.ga_action_fix_elevations),
                        "HTTP RC " + httpConn.getResponseCode(), 1L);

            }
            catch (MalformedURLException e)
            {
                Log.e("DEBUG: ", e.toString());
                tracker = EasyTracker.getTracker();
                tracker.sendException(e.getMessage(), false);
                elevations = null;
            }
            catch (IOException e)
            {
                Log.e("DEBUG: ", e.toString());
                tracker = EasyTracker.getTracker();
                tracker.sendException(e.getMessage(), false);
                elevations = null;
            }
            finally
            {
                // Releases the connection and its stream, whether the read ended or failed.
                if (httpConn != null) httpConn.disconnect();
            }
            try
            {
                // The response must be an object holding an elevationProfile array whose entries
                // carry a numeric height, in the same order as the coordinates sent.
                JSONObject jsonRoot = new JSONObject(queryResult);
                JSONArray jsonElevationProfile = jsonRoot.getJSONArray("elevationProfile");
                elevArray = new double[jsonElevationProfile.length()];
                for (int jp = 0; jp < jsonElevationProfile.length(); ++jp)
                {
                    JSONObject jei = jsonElevationProfile.getJSONObject(jp);
                    elevArray[jp] = jei.getDouble("height");
                }
            }
            catch (JSONException e)
            {
                Log.e("DEBUG: ", e.toString());
                tracker = EasyTracker.getTracker();
                tracker.sendException(e.getMessage(), false);
                elevations = null;
            }

            for (double anElev : elevArray)
            {
                if (Constants.DEBUG) Log.d("Velodroid", "ELEVATION RETURNED:" + anElev);

                // Non-positive elevations are treated as unknown.
                if (anElev > 0d)
                {
                    elevations.add(Double.valueOf(anElev));
                }
                else
                {
                    elevations.add(Double.valueOf(-9999d));
                }
            }
        }
        catch (Exception e)
        {
            if (Constants.DEBUG) Log.d("Velodroid", "Error Getting elevation from webservice", e);
            Tracker tracker = EasyTracker.getTracker();
            tracker.sendException(e.getMessage(), false);
            elevations = null;
        }
        return elevations;
    }

    /**
     * Requests elevation data from a web service. Async since this may take a long length of time for some tracks.
     * 
     */
    private class LookupElevations extends AsyncTask<Void, Void, Void>
    {
        long startIndex;
        final long trackId = ElevationFixer.this.trackId;
        final Track trackToUpdate = ElevationFixer.this.trackToUpdate;
        /**
         * Every task posts under this one id, so a newer task's notification replaces an older one
         * instead of stacking.
         */
        int NOTIFICATION_ID = 34890348;
        /**
         * Filled in by doInBackground and shown as a toast by onPostExecute when non-null.
         */
        String completionMessage =  null;

        public LookupElevations(long startPoint)
        {
            startIndex = startPoint;
        }

        @Override
        /**
         * Display a notification incase the network times out with this Async task.
         *
         */
        protected void onPreExecute()
        {
            String ns = Context.NOTIFICATION_SERVICE;
            // Stored on the service so that onPostExecute can cancel the same notification.
            mNotificationManager = (NotificationManager) getSystemService(ns);

            int icon = android.R.drawable.stat_notify_sync;
            CharSequence tickerText = ""; // ticker-text
            long when = System.currentTimeMillis();
            final CharSequence contentText = getString(R.string.downloading_elevation_data);
            final CharSequence contentTitle = getString(R.string.app_name);

            Notification notification = new Notification(icon, tickerText, when);
            Context context = getApplicationContext();
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notification);

            // reset messaging key
            SharedPreferences prefs =
                    getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The key holds -1 while a lookup runs and is set to the finished track's id in
            // onPostExecute.
            editor.putLong(getString(R.string.elevation_fixer_updated_track_key), -1);
            editor.commit();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The builder gathers statistics afresh, only from the points this task writes back.
            RideStatisticsBuilder statsBuilder = new RideStatisticsBuilder(
                    ElevationFixer.this,
                    trackToUpdate.getStatistics().getStartTime(),
                    false);

            long pointsSought = 0;
            if (Constants.DEBUG) Log.d("Velodroid", "Elevation fixer doInbackground.start" + startIndex);

            // Two cursors walk the same rows. The read cursor gathers each batch ahead, and the
            // write cursor trails it, advancing exactly one row per returned height or skipped
            // point. The row it stands on when updating is therefore the one the height was
            // fetched for.
            MyTracksProviderUtils.LocationIterator readLocIterator =
                    providerUtils.getLocationIterator(trackId, startIndex, false, MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
            MyTracksProviderUtils.LocationIterator writeLocIterator =
                    providerUtils.getLocationIterator(trackId, startIndex, false, MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
            try
            {
                // A track of 45 points gives 45/20+1 = 3 batches of 20, 20 and 5 points, and one
                // of 40 points gives a third, empty batch.
                int numberOfLoops = trackToUpdate.getNumberOfPoints() / MAX_BATCH_SIZE + 1;
                for (int index = 0; index < numberOfLoops; index++)
                {
                    // Create a list of up to 20 points to get sent to the webservice:
                    List<ExtendedLocation> batchOfPoints = new ArrayList<ExtendedLocation>();
                    int foundPoints = 0;

                    // Ends after MAX_BATCH_SIZE points or when rows run out; after a break
                    // foundPoints equals the number of points actually added.
                    for (foundPoints = 0; foundPoints < MAX_BATCH_SIZE; foundPoints++)
                    {
                        if (readLocIterator.hasNext())
                        {
                            ExtendedLocation loc = readLocIterator.next();
                            batchOfPoints.add(loc);
                        }
                        else
                        {
                            break;
                        }
                    }
                    // Start sending webservice requests.
                    pointsSought += batchOfPoints.size();
                    List<Double> elevations = getElevationFromWebservice(batchOfPoints);
                    // Heights are written only when one came back for every point in the batch,
                    // since a shorter list would pair heights with the wrong rows.
                    if (elevations != null &&
                            (elevations.size() == foundPoints))
                    {
                        if (Constants.DEBUG) Log.d("Velodroid", "Elevation fixer Found " + elevations.size() + " elevations");
                        for (double elevation : elevations)
                        {
                            ExtendedLocation loc = writeLocIterator.next();
                            // Each point gets its new altitude and network_elevation set to 1, is
                            // fed to the builder, and is written back under the write cursor's
                            // location id.
                            loc.setAltitude(elevation);
                            loc.setNetwork_elevation(1);
                            statsBuilder.addLocation(loc, 0L, true);
                            providerUtils.updateTrackPoint(loc, trackId, trackToUpdate, writeLocIterator.getLocationId());
                        }
                    }
                    else
                    {
                        // The webservice failed for this batch; its points keep their heights,
                        // so the write side skips past them. Report failure and continue.
                        for (int skipped = 0; skipped < foundPoints; skipped++) writeLocIterator.next();
                        if (Constants.DEBUG) Log.d("Velodroid", "Elevation Webservice did not return data.");
                        completionMessage = getApplicationContext().getString(R.string.fix_elevations_fail);
                    }
                }
                RideStatistics rebuilt = statsBuilder.getStatistics();
                rebuilt.setStopTime(trackToUpdate.getStatistics().getStopTime());
                // addLocation is called once per written point, so the counts match only when
                // every batch was written. Only then do the rebuilt statistics replace the
                // track's; otherwise the old ones stay and this message replaces any per-batch
                // one.
                if (statsBuilder.getTotalLocationsAdded() == pointsSought) {
                    trackToUpdate.setStatistics(rebuilt);

                     completionMessage = getApplicationContext().getString(R.string.fix_elevations_success);
                }
                else {
                    completionMessage = getApplicationContext().getString(R.string.fix_elevations_fail);
                }
            }
            catch (Exception e)
            {
                Log.e("Velodroid", e.toString(), e);
                completionMessage = getApplicationContext().getString(R.string.fix_elevations_fail);
                // abort & update GUI.
            }
            finally
            {
                // Both cursors are closed on every path, including after an exception.
                writeLocIterator.close();
                readLocIterator.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            // The track is saved even after a failure, then still carrying its earlier statistics.
            providerUtils.updateTrack(trackToUpdate);
            
            CharSequence text = completionMessage;
            mNotificationManager.cancel(NOTIFICATION_ID);
            if (text != null) {
                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                toast.show();
            }

            // record the updated track
            SharedPreferences prefs =
                    getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Stored after the track is saved, so the key names a track whose update has already
            // been written.
            editor.putLong(getString(R.string.elevation_fixer_updated_track_key), trackId);
            editor.commit();

            // handleCommand and this method both run on the main thread, so the counter changes
            // without locking.
            if (--runningTasks == 0) stopSelf();
        }

    }
}
