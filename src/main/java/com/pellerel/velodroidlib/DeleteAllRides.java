/*
 * Builds a two-button alert whose message is the delete-all-rides title.
 */
package com.pellerel.velodroidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog for deleting all rides. The positive button sends
 * MyTracksDeleteAllTracks its message, which deletes them, and the negative one only dismisses.
 */
public class DeleteAllRides extends AlertDialog {
    Activity mActivity;

    protected DeleteAllRides(Activity context) {
        super(context);
        mActivity = context;
    }

    /**
     * The buttons and message are set before super.onCreate because AlertDialog builds its views
     * from them during that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.settings_backup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A new MyTracksDeleteAllTracks is built on each tap with a null second argument,
                // and an empty message with what 0 is sent to it.
                new MyTracksDeleteAllTracks(getContext(), null).sendEmptyMessage(0);
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });
        setMessage(getContext().getString(R.string.settings_delete_all_rides_title));
        super.onCreate(savedInstanceState);
    }
}
