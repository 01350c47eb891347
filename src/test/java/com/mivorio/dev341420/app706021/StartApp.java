/*
 * Reads the launcher activities from the merged manifest that Robolectric uses, then handles each
 * one in manifest order. Each activity is opened as ScreensTest.start does and its decor view is
 * laid out at the display's pixel size. The view is then drawn into an ARGB_8888 bitmap and
 * written as a PNG named after the class. launcherActivities finds the manifest through
 * Robolectric's test_config.properties and uses has to test each intent-filter. collectTexts walks
 * the shown views depth-first and prints their non-empty texts after the file line.
 */
package com.mivorio.dev341420.app706021;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * "Start" the app: every MAIN/LAUNCHER activity of the manifest is started under Robolectric,
 * with the services it starts run by Host, its window is drawn to target/screens/SimpleName.png
 * and its visible texts are printed.
 * Not part of the normal test run; run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // 1080x1920 px
public class StartApp {
    /**
     * The namespace of the android:name attribute. getAttributeNS matches it only because
     * launcherActivities makes its parser namespace aware.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Exception {
        // Uses the basedir system property when it is set, and otherwise the working directory.
        File out = new File(System.getProperty("basedir", "."), "target/screens");
        out.mkdirs();
        for (String name : launcherActivities()) {
            // asSubclass rejects a manifest entry whose class does not extend Activity.
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Host.prepare();
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            Host.idleFor(500);

            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            View root = activity.getWindow().getDecorView();
            // Both specs are EXACTLY the display size, so the decor view fills the bitmap. Under
            // the class qualifiers that size is 1080x1920.
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
            Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(out, cls.getSimpleName() + ".png");
            try (OutputStream os = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect on the file.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }

            System.out.println("== " + name + " -> " + png + " (" + dm.widthPixels + "x" + dm.heightPixels + ")");
            List<String> texts = new ArrayList<>();
            // The texts are printed in the order the walk collects them: parent first, then
            // children by index.
            collectTexts(root, texts);
            for (String t : texts) System.out.println("   " + t);
        }
    }

    /** Activities with an intent-filter MAIN + LAUNCHER in the manifest Robolectric uses. */
    static List<String> launcherActivities() throws Exception {
        Properties cfg = new Properties();
        // The properties resource supplies android_merged_manifest, the path of the manifest that
        // is parsed next.
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            cfg.load(in);
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element manifest = f.newDocumentBuilder().parse(new File(cfg.getProperty("android_merged_manifest"))).getDocumentElement();
        // The package attribute is used to complete activity names that are relative.
        String pkg = manifest.getAttribute("package");
        List<String> result = new ArrayList<>();
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element a = (Element) activities.item(i);
            // getElementsByTagName searches all descendants of the activity, not just its direct
            // children.
            NodeList filters = a.getElementsByTagName("intent-filter");
            for (int j = 0; j < filters.getLength(); j++) {
                Element filter = (Element) filters.item(j);
                if (has(filter, "action", "android.intent.action.MAIN")
                        && has(filter, "category", "android.intent.category.LAUNCHER")) {
                    String n = a.getAttributeNS(ANDROID, "name");
                    // A leading dot gets the package prepended, a name with a dot stays as it is,
                    // and a bare name gets the package and a dot. With package p, ".A" and "A"
                    // both become "p.A", while "x.B" is kept.
                    result.add(n.startsWith(".") ? pkg + n : n.contains(".") ? n : pkg + "." + n);
                    // Stopping after the first matching filter lists an activity once, even when
                    // it has several MAIN + LAUNCHER filters.
                    break;
                }
            }
        }
        return result;
    }

    private static boolean has(Element filter, String tag, String value) {
        NodeList l = filter.getElementsByTagName(tag);
        for (int i = 0; i < l.getLength(); i++) {
            // A missing android:name reads as an empty string, which never equals value, so such
            // an element is skipped.
            if (value.equals(((Element) l.item(i)).getAttributeNS(ANDROID, "name"))) return true;
        }
        return false;
    }

    private static void collectTexts(View v, List<String> texts) {
        // isShown is false for a view that is hidden itself or has a hidden ancestor, so whole
        // hidden subtrees are pruned.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are dropped, and each kept text is prefixed with its view's simple class
            // name.
            if (t != null && t.length() > 0) texts.add(v.getClass().getSimpleName() + ": " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }
}
