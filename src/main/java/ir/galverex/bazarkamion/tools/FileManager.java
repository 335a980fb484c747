/*
 * Builds server links, resolves where the app keeps its files, copies data between files and
 * streams, and decodes images. getFilePath and getDownloadDirectoryPath both create their folder
 * before returning, so a caller can open the path for writing at once. deleteTempFiles empties the
 * download directory, then streams every asset under "fields" through copyStream into the private
 * FIELDS folder that getFilePath resolves. loadScaledBitmap reads only the image bounds first,
 * then decodes with a power-of-two sample size chosen from the screen width.
 */
package ir.galverex.bazarkamion.tools;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import ir.galverex.bazarkamion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Server links and the app's files: the folders of downloaded and cached data, the download
 * directory (camera images, the update package) and the field lists shipped in the assets.
 */
public class FileManager {

    /**
     * Each constant's lowercased name is its folder name ("ads", "fields", "profile"), so renaming
     * a constant moves where its files are looked for.
     */
    public enum EFolderType {
        ADS,
        FIELDS,
        PROFILE,
    }

    private static final String fieldsAssetFolder = "fields";

    /**
     * The server address setting plus a relative link, e.g. "api/ads_list/0/20".
     */
    public static String buildLink(Context context, String relativeLink) {
        // The two parts are joined as they are, with no separator added, so whether relativeLink
        // needs a leading slash depends on how the address string ends.
        return context.getString(R.string.links_server_address) + relativeLink;
    }

    /**
     * Where a named file of a folder is kept. Private files (the field lists) stay in the app's
     * internal storage; the others go to the app's external storage when there is one.
     */
    public static String getFilePath(Context context, String name, EFolderType folderType, boolean isPrivate) {
        // getExternalFilesDir returns null when external storage is not available, so non-private
        // files then fall back to internal storage too; private files never try external storage.
        File root = isPrivate ? null : context.getExternalFilesDir(null);
        if (root == null)
            root = context.getFilesDir();
        File folder = new File(root, folderType.name().toLowerCase());
        // The result of mkdirs is ignored because it is also false when the folder already exists.
        folder.mkdirs();
        return new File(folder, name).getPath();
    }

    /**
     * The app's folder on the external storage, shared with the camera and the package installer.
     */
    public static String getDownloadDirectoryPath() {
        File folder = new File(Environment.getExternalStorageDirectory(), "BazarKamion");
        folder.mkdirs();
        return folder.getPath();
    }

    public static String getUpdateFilePath() {
        // The package lies in the folder that deleteTempFiles empties, so it is removed by the
        // next call to that method.
        return getDownloadDirectoryPath() + "/update.apk";
    }

    /**
     * The file behind a picked image, or null when it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        // A file Uri already holds the path; any other Uri is asked for its MediaStore DATA
        // column, and the path stays null when the cursor is null or has no row.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    /**
     * Any IOException is dropped here, so the method returns normally whether or not the copy
     * finished; a FileOutputStream on "to" truncates an existing file first.
     */
    public static void copyFile(String from, String to) {
        try {
            copyStream(new FileInputStream(from), new FileOutputStream(to));
        } catch (IOException e) {
        }
    }

    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            // read returns -1 at end of stream and otherwise the count of bytes filled, so only
            // that many bytes of the buffer are written each round.
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1)
                output.write(data, 0, count);
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * Clears the download directory's temporary files and puts the field lists shipped in the
     * assets where the fields downloader reads them.
     */
    public static void deleteTempFiles(Context context) throws IOException {
        // listFiles returns null when the folder cannot be listed; File.delete does not remove a
        // folder that still has content, so only files and empty subfolders go.
        File[] files = new File(getDownloadDirectoryPath()).listFiles();
        if (files != null) {
            for (File file : files)
                file.delete();
        }
        // Every call rewrites each shipped field list, because FileOutputStream truncates the
        // existing file before the asset is copied in.
        for (String name : context.getAssets().list(fieldsAssetFolder)) {
            copyStream(context.getAssets().open(fieldsAssetFolder + "/" + name),
                    new FileOutputStream(getFilePath(context, name, EFolderType.FIELDS, true)));
        }
    }

    public static Bitmap loadBitmap(Context context, String path) {
        // A null path gives null without calling the decoder; decodeFile itself returns null for a
        // file it cannot decode.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes an image at the smallest size that still fills the given percent of the screen
     * width. Null when the file is absent.
     */
    public static Bitmap loadScaledBitmap(Context context, String path, int screenPercent) {
        if (path == null || !new File(path).isFile())
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; for an unreadable file outWidth stays -1 and the loop below does not run.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The target width in pixels, e.g. a 1080 px wide screen at 50 percent gives 540.
        int width = context.getResources().getDisplayMetrics().widthPixels * screenPercent / 100;
        options.inSampleSize = 1;
        // The sample size doubles while the halved result still reaches the target: a 4000 px
        // image for 540 goes 1 to 2 (2000), to 4 (1000), and stops since 500 is below 540,
        // decoding 1000 px wide. The width > 0 test keeps a zero percent from looping forever.
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
