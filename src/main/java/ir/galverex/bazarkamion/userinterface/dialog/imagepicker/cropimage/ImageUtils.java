/*
 * Bitmap and UI helpers for the crop flow: rotating, scaling and center-cropping bitmaps, reading
 * the screen rotation in degrees, closing streams quietly, and running work off the UI thread
 * behind a progress dialog. runWithProgress hands the dialog to a ProgressTask, which listens to
 * the activity's lifecycle to hide, show or dismiss the dialog. When the task ends, ProgressTask
 * posts its own dismissal through the given Handler.
 */
package ir.galverex.bazarkamion.userinterface.dialog.imagepicker.cropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;

import java.io.Closeable;

public class ImageUtils {

    /**
     * The result is sized to the rotated bounds, so 90 or 270 degrees swaps width and height.
     */
    public static Bitmap rotateBitmap(final Bitmap source, final float angle) {

        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * ROTATION_0 and any other value give 0.
     */
    public static int getDisplayRotation(final Activity ctx) {

        switch (ctx.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * Returns at once; the user cannot cancel the dialog, and it closes only through ProgressTask.
     */
    public static void runWithProgress(final BaseActivity ctx, final String title, final String msg, final Runnable task,
                                       final Handler handler) {

        ProgressDialog dialog = ProgressDialog.show(ctx, title, msg, true, false);

        new Thread(new ProgressTask(ctx, task, dialog, handler)).start();
    }

    /**
     * Produces exactly thumbnailWidth x thumbnailHeight unless the image is smaller on a side and
     * ratio scaling is off; in the scaling case m is overwritten by setScale, so any earlier
     * transform in it is lost.
     */
    public static Bitmap cropBitmap(final Matrix m, final Bitmap tmp, final int thumbnailWidth,
                                    final int thumbnailHeight, final boolean scalePreserveRatio) {

        Matrix scaleMatrix = m;
        final int widthDelta = tmp.getWidth() - thumbnailWidth;
        final int heightDelta = tmp.getHeight() - thumbnailHeight;

        Bitmap bitmap;

        // E.g. 800x600 into 400x300: the ratios match, so the width scale 0.5 applies, giving
        // 400x300 cropped at 0,0.
        if (scalePreserveRatio || widthDelta >= 0 && heightDelta >= 0) {

            final float bitmapRatio = (float) tmp.getWidth() / (float) tmp.getHeight();
            final float thumbnailRatio = (float) thumbnailWidth / (float) thumbnailHeight;

            if (bitmapRatio > thumbnailRatio) {
                float scale = (float) thumbnailHeight / (float) tmp.getHeight();
                // Scales from 0.9 to 1 skip resampling: 480x320 into 450x300 (scale 0.9375) is
                // cropped straight from tmp at 15,10.
                if (scale < .9F || scale > 1F) {
                    m.setScale(scale, scale);
                } else {
                    scaleMatrix = null;
                }
            } else {
                float scale = (float) thumbnailWidth / (float) tmp.getWidth();
                if (scale < .9F || scale > 1F) {
                    m.setScale(scale, scale);
                } else {
                    scaleMatrix = null;
                }
            }

            if (scaleMatrix != null) {
                bitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), scaleMatrix, true);
            } else {
                bitmap = tmp;
            }
        } else {
            bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            // E.g. 600x200 into 400x300 gives source rect 100,0-500,200 and target rect
            // 0,50-400,250, so the image is cropped across and letterboxed vertically on a
            // transparent canvas.
            int bitmapDeltaX = Math.max(0, widthDelta / 2);
            int bitmapDeltaY = Math.max(0, heightDelta / 2);

            final Rect bitmapRect = new Rect(bitmapDeltaX, bitmapDeltaY, bitmapDeltaX
                + Math.min(thumbnailWidth, tmp.getWidth()), bitmapDeltaY + Math.min(thumbnailHeight, tmp.getHeight()));

            final int thumbnailX = (thumbnailWidth - bitmapRect.width()) / 2;
            final int thumbnailY = (thumbnailHeight - bitmapRect.height()) / 2;

            final Rect thumbnailRect = new Rect(thumbnailX, thumbnailY, thumbnailWidth - thumbnailX, thumbnailHeight
                - thumbnailY);

            canvas.drawBitmap(tmp, bitmapRect, thumbnailRect, null);

            return bitmap;
        }

        final int extraX = Math.max(0, bitmap.getWidth() - thumbnailWidth);
        final int extraY = Math.max(0, bitmap.getHeight() - thumbnailHeight);

        final Bitmap result = Bitmap.createBitmap(bitmap, extraX / 2, extraY / 2, thumbnailWidth, thumbnailHeight);

        // Only the scaled intermediate is recycled; tmp stays the caller's.
        if (bitmap != tmp) {
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Null is ignored and anything close throws is swallowed.
     */
    public static void closeQuietly(final Closeable c) {

        if (c == null) {
            return;
        }

        try {
            c.close();
        } catch (final Throwable t) {
        }
    }

    /**
     * Keeps the dialog in step with the activity and dismisses it either after the task or when
     * the activity is dismissed first.
     */
    private static class ProgressTask extends BaseActivity.ActivityListener implements Runnable {

        private final BaseActivity activity;
        private final ProgressDialog progressDialog;
        private final Runnable task;
        private final Handler handler;

        public ProgressTask(final BaseActivity activity, final Runnable task, final ProgressDialog progressDialog,
                            final Handler handler) {
            this.activity = activity;
            this.progressDialog = progressDialog;
            this.task = task;
            // Registered before the thread starts, so lifecycle events during the task already
            // reach the dialog.
            this.activity.addLifeCycleListener(this);
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // The dismissal is posted through the handler even when the task throws.
                handler.post(dismissAction);
            }
        }

        @Override
        public void onDismiss(final BaseActivity activity) {
            // Dismisses now and drops any posted dismissal still queued.
            dismissAction.run();
            handler.removeCallbacks(dismissAction);
        }

        @Override
        public void onHide(final BaseActivity activity) {
            progressDialog.hide();
        }

        @Override
        public void onShow(final BaseActivity activity) {
            progressDialog.show();
        }

        private final Runnable dismissAction = new Runnable() {

            @Override
            public void run() {
                // Unregisters first, then dismisses only while the dialog still has a window.
                activity.removeLifeCycleListener(ProgressTask.this);
                // noinspection ConstantConditions
                if (progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
            }
        };
    }
}
