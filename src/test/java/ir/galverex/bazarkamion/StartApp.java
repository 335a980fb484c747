package ir.galverex.bazarkamion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (the README's ./start): opens the app in its host here, Robolectric, as a user opens it on a phone.
 * The host does what Android does at that point and nothing more: it creates the Application from the manifest,
 * holds the sticky connectivity broadcast (with the extras Android puts in it) that a newly registered receiver
 * gets at once, launches the activity the launcher lists, and gives the permissions the app asks for (as the user would).
 * It waits for the first replies (the feed's ads), prints the texts on screen (also kept in target/start/screen.txt)
 * and writes the screen to target/start/screen.png. Not part of the normal test run (surefire excludes it; -Dtest=StartApp runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The server has to be up before the activity sends its first requests.
        StandInServer.ensureRunning();
        Application application = RuntimeEnvironment.getApplication();

        // the device is online: Android keeps the last connectivity broadcast sticky
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The extras hold the same NetworkInfo the manager reports, so a receiver reading either
        // source sees the same network.
        connected.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network);
        connected.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, network.getType());
        // Sent before the activity exists, so a receiver it registers later gets this broadcast at
        // once.
        application.sendStickyBroadcast(connected);

        // the launcher's entry for the app
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        // The first launcher activity found is used; the manifest must declare one or get(0)
        // throws.
        ActivityInfo launcher = application.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // setup moves the activity through create, start, postCreate, resume and visible, as a
        // launch on a device does.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();

        // the user allows what the app asks for
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Null when the app asked for no permission at launch.
        if (request != null)
        {
            shadowOf(application).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // permission is reported as granted.
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }

        View screen = activity.getWindow().getDecorView();
        long until = System.currentTimeMillis() + 30000;
        // Waits on the wall clock, with 100 ms quiet rounds of settle, until a list with rows is
        // on screen.
        while (!feedShown(screen))
        {
            assertTrue("no ads within 30 s", System.currentTimeMillis() < until);
            settle(100);
        }
        // then until the pictures are in: the screen is quiet for a second (10 s at most)
        until = System.currentTimeMillis() + 10000;
        // Ends after the first settle that ran no work in a full second, or after 10 s of wall
        // time.
        while (settle(1000) && System.currentTimeMillis() < until)
            ;

        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        // basedir is set by Maven; without it the folder goes under the working directory.
        File folder = new File(System.getProperty("basedir", "."), "target/start");
        folder.mkdirs();
        File png = new File(folder, "screen.png");
        // The bitmap takes the laid-out decor view's size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder report = new StringBuilder();
        for (String text : texts)
            report.append(text).append('\n');
        report.append("screenshot: ").append(png.getPath()).append('\n');
        System.out.print(report);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "screen.txt")))
        {
            out.write(report.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Runs the main thread's work as it comes, for the given quiet time; true when some work ran.
     */
    static boolean settle(long quietMillis) throws InterruptedException
    {
        boolean worked = false;
        long quietSince = System.currentTimeMillis();
        // quietSince resets whenever work runs, so the method returns only after quietMillis with
        // nothing to do.
        while (System.currentTimeMillis() - quietSince < quietMillis)
        {
            // what is due now, and the next frame (the clock moves a frame at a time, so later timers wait)
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            // getNextScheduledTaskTime gives zero when nothing is queued; otherwise the task must
            // be due within one 16 ms frame: at uptime 1000 a task at 1010 runs, one at 1500 does
            // not.
            if (!shadowOf(Looper.getMainLooper()).isIdle() || next.toMillis() > 0 && next.toMillis() - SystemClock.uptimeMillis() <= 16)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                quietSince = System.currentTimeMillis();
                worked = true;
            }
            // The real sleep gives background threads, such as network replies, time to post work
            // to the main looper.
            Thread.sleep(20);
        }
        return worked;
    }

    static boolean feedShown(View view)
    {
        // The first shown RecyclerView found decides the result and its own children are not
        // searched; a hidden one is searched like any other group.
        if (view instanceof RecyclerView && view.isShown())
            return ((RecyclerView) view).getChildCount() > 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (feedShown(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    static void collectTexts(View view, List<String> texts)
    {
        // isShown also checks every ancestor, so a hidden subtree is skipped whole; texts come out
        // in depth-first child order.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
