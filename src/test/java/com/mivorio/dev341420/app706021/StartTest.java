/*
 * Opens Audio225940 as the launcher does, with Host.prepare before and a 500 ms Host idle after,
 * then checks that the toolbar shows the title string resource of that screen.
 */
package com.mivorio.dev341420.app706021;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherEntryShowsTheScreenTitleInTheToolbar() throws Exception {
        Host.prepare();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Audio225940 activity = Robolectric.buildActivity(Audio225940.class, intent).setup().get();
        Host.idleFor(500);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio225940_activity_title), toolbar.getTitle().toString());
    }
}
