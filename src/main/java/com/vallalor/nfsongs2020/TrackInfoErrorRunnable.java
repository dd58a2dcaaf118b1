package com.vallalor.nfsongs2020;

import android.widget.Toast;

/**
 * Shows an error when the track info could not be retrieved
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio568962 owner;

    TrackInfoErrorRunnable(Audio568962 owner) {
        super();

        this.owner = owner;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the long toast, so the error does not sit behind it.
        owner.removeDialog(Audio568962.D_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
