/*
 * Drives ImagePickerDialog inside a Robolectric activity. Tapping its camera or gallery row must
 * start an activity for result on the host activity with the expected request code and action, and
 * the camera row must be hidden when the package manager reports no camera. The shown() helper
 * builds and shows a new dialog for each tap. The camera features are set on the activity's shadow
 * package manager before the dialog is built.
 */
package ir.galverex.bazarkamion.userinterface.dialog.imagepicker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ir.galverex.bazarkamion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerDialogTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity and
     * its own record of started intents.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Returns a dialog that is already showing, so its views can be found and clicked at once.
     */
    private ImagePickerDialog shown() {
        ImagePickerDialog dialog = new ImagePickerDialog(activity);
        dialog.show();
        return dialog;
    }

    @Test
    public void cameraAndGalleryAreStartedOnTheActivityWithTheirRequestCodes() {
        // FileProvider keeps the storage roots it read first; each Robolectric test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Only FEATURE_CAMERA_ANY is switched on, and that is enough for the camera row to be
        // offered and clickable.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shown().findViewById(R.id.dialog_image_picker_camera).performClick();
        // getNextStartedActivityForResult removes the oldest started intent from the queue, so the
        // camera intent must be read before the gallery tap adds another.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The activity receives 1888 as the camera's request code and, further down, 100 for the
        // gallery, so its result handling can tell the two apart.
        assertEquals(1888, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture target is passed in EXTRA_OUTPUT as a FileProvider content URI, so the
        // camera app writes the picture to a known file under the authority checked next.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ir.bazar.bazarkamion.provider", output.getAuthority());
        // Only the end of the path is checked, because the storage root in front of it differs
        // from test to test.
        assertTrue(output.getPath().endsWith("/BazarKamion/cameraTemp.png"));

        shown().findViewById(R.id.dialog_image_picker_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
    }

    @Test
    public void theCameraIsOfferedOnlyWhereThereIsOne() {
        // Both camera flags are cleared, so neither camera feature check can find a camera.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        // The row must be GONE, not only invisible, so it takes no space in the dialog.
        assertEquals(View.GONE, shown().findViewById(R.id.dialog_image_picker_camera).getVisibility());
    }
}
