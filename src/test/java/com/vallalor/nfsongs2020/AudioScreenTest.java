/*
 * Launches each screen through Host so the services it starts actually run. It then checks what
 * the user sees: Audio568962 lists the bundled tracks with no track chosen, and Up on
 * Facebook69273 opens Audio568962 and finishes itself.
 */
package com.vallalor.nfsongs2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    @Test
    public void opensAndListsTheBundledTracks() {
        Audio568962 activity = new Host().launch(Audio568962.class).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows the RecyclerView has laid out are children, so this reads the visible rows
        // rather than the adapter's whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        assertTrue(titles.toString(), titles.contains("Track One"));
        assertTrue(titles.toString(), titles.contains("Track Two"));
        // Nothing has been played yet, so the now-playing title shows the no_track string.
        assertEquals(activity.getString(R.string.no_track),
            ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void upFromTheWebScreenGoesToTheAudioScreen() {
        Facebook69273 activity = new Host().launch(Facebook69273.class).get();
        // True means the activity handled the home item itself.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio568962.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
