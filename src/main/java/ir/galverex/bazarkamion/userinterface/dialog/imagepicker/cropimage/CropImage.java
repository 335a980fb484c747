/*
 * Loads the bitmap at the given path, crops it to the largest window of the requested aspect and
 * shows the crop; the save button runs saveTask through ImageUtils.runWithProgress. saveTask
 * writes the chosen bitmap as PNG over the source file, sets RESULT_OK only when compress reports
 * success, and posts finish to the handler. croppedBitmap is the state shared between onCreate and
 * saveTask.
 */
package ir.galverex.bazarkamion.userinterface.dialog.imagepicker.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.FileManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image in the "image-path" extra to the centred window of the aspect aspectX:aspectY
 * and, when "scale" is set, scales it to outputX x outputY. The result is written over the same
 * file, whose path comes back in "image-path" with RESULT_OK. Back leaves RESULT_CANCELED.
 */
public class CropImage extends BaseActivity {

    String imagePath;
    Bitmap croppedBitmap;
    /**
     * Created during construction on the main thread, so anything posted to it runs there.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        imagePath = getIntent().getStringExtra("image-path");
        Bitmap bitmap = FileManager.loadBitmap(this, imagePath);
        // A missing extra or an undecodable file ends the screen at once with no result set, which
        // reads as RESULT_CANCELED.
        if (bitmap == null) {
            finish();
            return;
        }

        // Without aspect extras the bitmap's own proportions are used, so the window is the whole
        // image. Both values must be non-zero, since each divides below.
        int aspectX = getIntent().getIntExtra("aspectX", bitmap.getWidth());
        int aspectY = getIntent().getIntExtra("aspectY", bitmap.getHeight());
        // The window is as wide as the image allows: a 1200 x 800 bitmap at 4:3 gives min(1200,
        // 800 * 4 / 3 = 1066) = 1066 wide and 1066 * 3 / 4 = 799 high by integer division; at 1:1
        // it gives 800 x 800.
        int width = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectX / aspectY);
        croppedBitmap = ImageUtils.cropBitmap(new Matrix(), bitmap, width, width * aspectY / aspectX, false);
        ((ImageView) findViewById(R.id.crop_image_view)).setImageBitmap(croppedBitmap);

        findViewById(R.id.crop_image_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.runWithProgress(CropImage.this, null, getString(R.string.messages_loading), saveTask, handler);
            }
        });
    }

    private final Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            Bitmap result = croppedBitmap;
            // outputX and outputY default to 0 when the extras are absent.
            if (getIntent().getBooleanExtra("scale", false))
                result = ImageUtils.cropBitmap(new Matrix(), croppedBitmap, getIntent().getIntExtra("outputX", 0), getIntent().getIntExtra("outputY", 0), true);

            FileOutputStream output = null;
            try {
                output = new FileOutputStream(imagePath);
                // PNG is lossless, so the quality value 100 is ignored.
                if (result.compress(Bitmap.CompressFormat.PNG, 100, output))
                    setResult(RESULT_OK, new Intent().putExtra("image-path", imagePath));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                ImageUtils.closeQuietly(output);
            }

            // finish is posted through the handler so it runs on the main thread whatever thread
            // runWithProgress uses for saveTask.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };
}
