/*
 * Runs the CropImage activity end to end on a real PNG in the app cache and checks the file it
 * returns. A 900×400 image is sent with a 3:2 aspect and a 450×300 output size. After save is
 * clicked the test polls, idling the main looper, until the activity finishes or ten seconds pass,
 * then decodes the file named in the result.
 */
package ir.galverex.bazarkamion.userinterface.dialog.imagepicker.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;

import ir.galverex.bazarkamion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    @Test
    public void returnsTheCropScaledToTheAskedSize() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cameraImage1.png");
        FileOutputStream output = new FileOutputStream(image);
        // A blank bitmap is enough, because only the size of the output is checked, not its
        // pixels.
        Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();

        // the extras DynamicListImage sends
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("image-path", image.getPath()).putExtra("scale", true)
                .putExtra("aspectX", 3).putExtra("aspectY", 2).putExtra("outputX", 450).putExtra("outputY", 300);
        CropImage activity = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        activity.findViewById(R.id.crop_image_save).performClick();
        // The ten-second limit stops a save that never finishes from hanging the test, and the
        // loop ends as soon as isFinishing() turns true.
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (!activity.isFinishing() && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(20);
            // The sleep gives other threads time to run, and idle() then runs whatever is queued
            // on the main looper, which would otherwise stay queued.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The output path comes back under the same "image-path" key used for the input, and
        // decoding it reads the saved file from disk.
        Bitmap result = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("image-path"));
        // 450×300 is outputX by outputY, not the size of the crop inside the 900×400 source.
        assertEquals(450, result.getWidth());
        assertEquals(300, result.getHeight());
    }
}
