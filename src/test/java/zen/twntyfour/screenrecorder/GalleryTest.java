package zen.twntyfour.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void listsReadableVideosPlaysOnTapAndReloadsSettingsOnBack() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VIDRecorder");
        folder.mkdirs();
        // Creates empty files; createNewFile leaves a file that already exists as it is.
        for (String name : new String[] {"a.mp4", "b.mp4", "notes.txt", "broken.mp4"}) {
            new File(folder, name).createNewFile();
        }
        File broken = new File(folder, "broken.mp4");
        // Registers a failure for this file's data source, so reading it through
        // MediaMetadataRetriever throws, as it would for an unreadable video.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(broken)), new IllegalArgumentException());

        gallery screen = Robolectric.buildActivity(gallery.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);

        // The row order is not asserted, so the two names are compared as a set.
        assertEquals(2, list.getChildCount());
        // The name in the first row is kept to check the URI of the play intent after tapping that
        // row.
        String tapped = ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString();
        String other = ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString();
        assertEquals(Set.of("a.mp4", "b.mp4"), Set.of(tapped, other));
        assertTrue(broken.exists());

        list.getChildAt(0).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(new File(folder, tapped)), play.getData());

        screen.onBackPressed();
        Intent update = shadowOf(screen).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), update.getComponent().getClassName());
        assertEquals("UPDATE_CONFIG", update.getStringExtra("CMD"));
        assertTrue(screen.isFinishing());
    }
}
