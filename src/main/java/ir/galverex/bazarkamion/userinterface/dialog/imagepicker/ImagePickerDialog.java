/*
 * Shows a titleless dialog with two text options in the app font. Each option dismisses the dialog
 * and then starts an activity for result on the stored activity rather than on the dialog, so the
 * result comes back to that activity. The camera option hands the camera a FileProvider Uri for a
 * fixed file in the download directory; the gallery option asks for a pick from external images.
 */
package ir.galverex.bazarkamion.userinterface.dialog.imagepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.DeviceFeatures;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.FileManager;

import java.io.File;

/**
 * Offers the camera (only on devices that have one) and the gallery. Both are started on the
 * calling activity, whose onActivityResult hands the result to DynamicListImage.setActivityResult:
 * request 1888 reads cameraTemp.png in the download directory, request 100 the picked Uri.
 */
public class ImagePickerDialog extends Dialog {

    Activity activity;

    public ImagePickerDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_picker);

        String fontName = getContext().getString(R.string.app_font_name);
        DisplayTools.setFont(getContext(), (TextView) findViewById(R.id.dialog_image_picker_title), fontName, Typeface.NORMAL);

        TextView cameraLabel = (TextView) findViewById(R.id.dialog_image_picker_camera);
        DisplayTools.setFont(getContext(), cameraLabel, fontName, Typeface.NORMAL);
        // GONE also removes the option from the layout, leaving only the gallery option on devices
        // without a camera.
        cameraLabel.setVisibility(DeviceFeatures.hasCamera(activity) ? View.VISIBLE : View.GONE);
        cameraLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The fixed name means each new photo overwrites the previous one, and
                // deleteTempFiles removes it with the rest of the download directory.
                File photo = new File(FileManager.getDownloadDirectoryPath(), "cameraTemp.png");
                // The authority must match a provider declared in the manifest whose paths cover
                // the download directory, or getUriForFile throws IllegalArgumentException.
                Uri photoUri = FileProvider.getUriForFile(activity, "ir.bazar.bazarkamion.provider", photo);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // The camera app writes into the content Uri, so it needs write permission for it.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The image itself is written to the file above; the result of request 1888 only
                // reports whether the capture finished.
                activity.startActivityForResult(intent, 1888);
            }
        });

        TextView galleryLabel = (TextView) findViewById(R.id.dialog_image_picker_gallery);
        DisplayTools.setFont(getContext(), galleryLabel, fontName, Typeface.NORMAL);
        galleryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Request 100 returns the picked image as a Uri, which FileManager.getPathFromUri
                // can turn into a file path.
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 100);
            }
        });
    }
}
