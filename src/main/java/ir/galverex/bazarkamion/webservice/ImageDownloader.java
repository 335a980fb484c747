/*
 * Fetches one image by name on a background thread and reports its local file path to an
 * ImageCallback on the UI thread. doInBackground passes the name to loadImage. In ONLINE mode
 * loadImage downloads the image from one of three base links chosen by EImageType and writes it to
 * the path FileManager gives. In other modes it only checks that a file already sits at that path.
 * The path, or null on any failure, goes through onPostExecute to notifyResult, which derives the
 * success flag from it.
 */
package ir.galverex.bazarkamion.webservice;

import android.content.Context;
import android.os.AsyncTask;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageDownloader extends AsyncTask<String, Integer, String> {
    Context context;
    InternetManager.EDownloadType downloadType;
    ImageCallback callback;
    EImageType imageType;
    FileManager.EFolderType folderType;
    /**
     * Opaque value handed back unchanged with each result, so one callback can tell several
     * downloads apart.
     */
    String callbackTag;

    public ImageDownloader(Context context, InternetManager.EDownloadType downloadType, EImageType imageType, ImageCallback callback, FileManager.EFolderType folderType, String callbackTag) {
        this.context = context;
        this.downloadType = downloadType;
        this.imageType = imageType;
        this.callback = callback;
        this.folderType = folderType;
        this.callbackTag = callbackTag;
    }

    @Override
    protected String doInBackground(String... params) {
        return loadImage(params);
    }

    protected String loadImage(String... params) {
        // The name in params[0] is appended straight to the base link with no separator in
        // between. THUMBNAIL and NORMAL each have their own base, and OTHERS uses the third.
        String webPath = imageType == EImageType.NORMAL
                ? String.format(Locale.ENGLISH, "%s%s", context.getResources().getString(R.string.links_images_base), params[0])
                : (imageType == EImageType.THUMBNAIL
                ? String.format(Locale.ENGLISH, "%s%s", context.getResources().getString(R.string.links_thumbnails_base), params[0])
                : String.format(Locale.ENGLISH, "%s%s", context.getResources().getString(R.string.links_images_other_base), params[0]));
        String fullPath = FileManager.getFilePath(context, params[0], folderType, imageType == EImageType.THUMBNAIL);
        File imageFile;
        InputStream input = null;
        OutputStream output = null;
        try {
            imageFile = new File(fullPath);
            if (downloadType == InternetManager.EDownloadType.ONLINE) {
                // Downloading image from web
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .cache(null)
                        .build();
                Request.Builder requestBuilder = new Request.Builder()
                        .url(webPath);
                Response response = httpClient.newCall(requestBuilder.build()).execute();
                input = response.body().byteStream();
                // An error status (the image is missing on the server) fails and writes no file.
                if (!response.isSuccessful())
                    return null;
                output = new BufferedOutputStream(new FileOutputStream(imageFile));
                // Copies in chunks of up to 1024 bytes; a 2500-byte image is written as 1024, 1024
                // and 452 bytes before read returns -1.
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
            } else if (imageFile.isDirectory() || !imageFile.exists()) {
                // Offline, the stored file counts only if it exists and is not a directory;
                // otherwise null reports a miss.
                fullPath = null;
            }
            return fullPath;
        } catch (Exception ex) {
            // Any network, I/O or file error yields null, so the caller sees a failure rather than
            // an exception.
            return null;
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException ex) {
            }
            try {
                if (output != null)
                    output.close();
            } catch (IOException ex) {
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        notifyResult(result);
    }

    protected void notifyResult(String result) {
        if (callback != null) {
            // Success is simply a non-null path, so the flag and the path always agree.
            callback.onImageLoaded(result != null, result, callbackTag);
        }
    }

    public enum EImageType {
        THUMBNAIL, NORMAL, OTHERS
    }

    public interface ImageCallback {
        public void onImageLoaded(boolean result, String filePath, String callbackTag);
    }
}
