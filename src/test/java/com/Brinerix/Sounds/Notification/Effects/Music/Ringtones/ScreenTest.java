/*
 * Launches the screen and checks that it lists the bundled tracks. With no saved playlist, the
 * manager must also have expanded the resource arrays and saved them to Audio477105_playlist.json.
 * A second test deletes that file and checks that the refresh item shows its progress view until
 * the expansion finishes and the file is saved again.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensAndListsTheBundledTracksThroughThePlaylistManager() {
        Host host = new Host();
        Audio477105 screen = host.launch(Audio477105.class).get();
        assertEquals(screen.getString(R.string.Audio477105_activity_title), screen.getSupportActionBar().getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio477105_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list must hold exactly one row per bundled title, in the array's order.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.track_row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        // No saved playlist on the first start: the manager expanded the arrays and saved them.
        assertTrue(new File(screen.getFilesDir(), "Audio477105_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio477105_PlaylistManager.readStatus(screen));
    }

    @Test
    public void refreshExpandsAgainWithItsProgressIndication() {
        Host host = new Host();
        Audio477105 screen = host.launch(Audio477105.class).get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Deleting the file first means its presence after refresh proves the refresh wrote it
        // again.
        new File(screen.getFilesDir(), "Audio477105_playlist.json").delete();
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The action view stays expanded while the expansion is pending; host.run lets it finish
        // and collapse.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(new File(screen.getFilesDir(), "Audio477105_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio477105_PlaylistManager.readStatus(screen));
    }
}
