/*
 * Checks the custom views and the Glide setup. imageView builds an AspectRatioImageView from an
 * attribute set, as a layout would, and gives it a 100x50 drawable. Each expected size follows
 * that 2:1 ratio and any limit set by the ancestor. measure uses an exact width and an at-most
 * height and reports the result as "WxH". The last two tests check that DetachingRecyclerView
 * clears its adapter when it leaves the window, and read Glide's decode format through reflection.
 */
package com.mivorio.dev341420.app706021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** The README's snippet as an attribute set: sides, ratios and ancestor as given. */
    private static AspectRatioImageView imageView(String sides, String ancestor, String widthRatio) {
        // The attribute values arrive as strings, so flags, the reference and the ratio are
        // resolved by the view from the set.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.aspectSides, sides)
                        .addAttribute(R.attr.ancestorId, ancestor)
                        .addAttribute(R.attr.widthRatio, widthRatio)
                        .build());
        ShapeDrawable drawable = new ShapeDrawable();
        // An intrinsic size of 100x50 gives a width-to-height ratio of 2, so a width of 200 means
        // a height of 100.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int height) {
        // The width is fixed and the height may not exceed the given cap, which is the room
        // heightFromWidth mode fills.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioInEachMode() {
        // A width of 200 gives a height of 100, well under the cap of 1000.
        assertEquals("200x100", measure(imageView("heightFromWidth", "@id/recycler", "1"), 200, 1000));
        AspectRatioImageView widthFromHeight = imageView("widthFromHeight", "@id/recycler", "1");
        // Here the height is fixed at 100 and the width is capped at 1000, so the ratio sets the
        // width to 200.
        widthFromHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, widthFromHeight.getMeasuredWidth());
        // With both flags set, a width of 300 gives a height of 150, which stays within the cap of
        // 200.
        assertEquals("300x150", measure(imageView("heightFromWidth|widthFromHeight", "@id/recycler", "1"), 300, 200));
    }

    @Test
    public void aspectRatioImageViewStaysWithinItsAncestorsShare() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id matches the "@id/recycler" given as ancestorId, so this frame is the ancestor the
        // view searches for.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = imageView("heightFromWidth", "@id/recycler", "0.5");
        ancestor.addView(view);
        // Half of the ancestor's 400 px is 200 px of width, so the height is 100, not 500.
        assertEquals("1000x100", measure(view, 1000, 2000));

        // In a window with no such ancestor, the walk ends at the window and sets no limit.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView alone = imageView("heightFromWidth", "@id/recycler", "0.5");
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(alone);
        // Without an ancestor limit, a width of 1000 gives a height of 500, within the cap of
        // 2000.
        assertEquals("1000x500", measure(alone, 1000, 2000));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // The adapter is built with null arguments; only its presence is checked here.
        recycler.setAdapter(new AudioListAdapter(activity, null, null, null, R.layout.audio_list_row_audio225940));
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        content.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing the view from its parent takes it out of the window, and the adapter is cleared
        // at that point.
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheModulesDecodeFormatFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so the test reads it through reflection with
        // setAccessible.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide.get builds the instance, and its format must be PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
