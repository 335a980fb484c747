/*
 * Image-field row that turns an activity result into a stored image path. A picked or captured
 * file is copied to a per-item file in the download directory and sent to CropImage, and the
 * cropped path that comes back becomes the field value.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.userinterface.dialog.imagepicker.cropimage.CropImage;

import java.io.File;
import java.util.Locale;

public class DynamicListImage extends DynamicListItem {
    String mImageId = "";

    public DynamicListImage(String fieldName, String fieldValue) {
        super(fieldName, fieldValue, EDynamicListItemType.IMAGE, true);
    }

    public DynamicListImage setImageId(String imageId) {
        mImageId = imageId;
        return this;
    }

    /**
     * E.g. id 7 gives cameraImage7.png, so items with distinct ids copy to distinct files.
     */
    public String getCameraImageName() {
        return String.format(Locale.ENGLISH, "cameraImage%s.png", mImageId);
    }

    public void setActivityResult(int requestCode, Intent result, Context context) {
        String tempImageInLoc = FileManager.getDownloadDirectoryPath() + "/" + getCameraImageName();

        String tmpImageAddress = null;
        // Request code 1888 reads the fixed cameraTemp.png, 100 resolves the returned URI to a
        // path, and any other code is treated as the crop result.
        if (requestCode == 1888) {
            tmpImageAddress = FileManager.getDownloadDirectoryPath() + "/cameraTemp.png";
        } else if (requestCode == 100) {
            Uri uri = result.getData();
            tmpImageAddress = FileManager.getPathFromUri(context, uri);
        } else {
            // image returned from crop
            String imagePath = result.getStringExtra("image-path");
            if (imagePath != null) {
                // A crop result is stored as the final value, which notifies the status listener.
                setFieldValue(imagePath, true);
                return;
            }
        }

        if (tmpImageAddress == null) {
            return;
        }

        if (!(new File(tmpImageAddress)).exists()) {
            return;
        }

        FileManager.copyFile(tmpImageAddress, tempImageInLoc);

        // context must be an Activity; the crop result comes back with request code 200, asking
        // for a 3:2 crop scaled to 450x300.
        final Intent intent = new Intent(context, CropImage.class);
        intent.putExtra("image-path", tempImageInLoc);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 2);
        intent.putExtra("outputX", 450);
        intent.putExtra("outputY", 300);
        ((Activity) context).startActivityForResult(intent, 200);
    }
}
