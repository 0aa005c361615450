/*
 * Launches the app the way the launcher would and walks the chain of activities it starts. At each
 * step it prints the screen's texts and any web page URL, and saves a PNG of the screen under
 * target/start/. The walk ends when an activity starts nothing more. The test passes only if one
 * of the screens showed the bundled entry page.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does (the Application from the manifest, then the launcher activity),
 * follows each activity started, prints what each screen shows and writes a PNG of it to
 * target/start/. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers the launcher intent in this package; get(0) throws
        // if none is declared.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent intent = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        File dir = new File("target/start");
        dir.mkdirs();
        List<String> shown = new ArrayList<>();
        // n numbers the screens from 1, and the loop stops when getNextStartedActivity returns
        // null.
        for (int n = 1; intent != null; n++) {
            // The activity class is loaded from the intent's component name, so any activity the
            // app starts can be followed.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs tasks posted during setup, so what is printed and drawn reflects the settled
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
            shown.addAll(show(n, activity, dir));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(shown.toString(), shown.contains("web page: file:///android_asset/prod/entry.html"));
    }

    static List<String> show(int n, Activity activity, File dir) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + n + ". " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        List<String> texts = new ArrayList<>();
        collect(screen, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // createBitmap rejects a zero width or height, so a screen that was never laid out still
        // gets a 1 by 1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // File names pair the step number with the activity name, for example
        // 1-SplashActivity.png, so the pictures sort in launch order.
        File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
        return texts;
    }

    static void collect(View view, List<String> texts) {
        // A WebView's URL is recorded before the visibility check, so a hidden web view still
        // appears in the list.
        if (view instanceof WebView) {
            texts.add("web page: " + ((WebView) view).getUrl());
        }
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, so lines without text are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
