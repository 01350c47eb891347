package com.mivorio.dev341420.app706021;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's managed dialogs, which the screens' track info uses: Robolectric's own prepare a
 * dialog only once, never dismiss a removed one and aren't saved across a recreation. Named in
 * robolectric.properties, so that every test has the same Activity shadow.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
