/*
 * Downloads the file at the URL given to execute() into the update file path on a background
 * thread, while an ongoing notification under a fixed tag and id 0 shows progress. onPreExecute
 * posts the notification, doInBackground streams the bytes and publishes percentages, and either
 * onPostExecute or onCancelled removes it; only the former calls the listener. A cancel or any
 * error other than a socket timeout deletes the partial file.
 */
package ir.galverex.bazarkamion.download;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.FileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    final Context context;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Set in the background once the content length is known; onPreExecute runs before that, so
     * the first notification always uses false.
     */
    boolean indeterminate = false;
    DownloadListener listener;

    public DownloadTask(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected String download(String... params) {
        int downloadCount;
        byte data[] = new byte[1024];
        long total = 0;

        String filename = FileManager.getUpdateFilePath();

        OutputStream output = null;
        InputStream input = null;

        try {
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            // A read timeout of 0 means reads wait without limit; only connecting is bounded, at
            // 20 seconds, and a connect timeout goes to the SocketTimeoutException branch.
            connection.setReadTimeout(0);
            connection.connect();
            int lengthOfFile = connection.getContentLength();
            // getContentLength gives -1 when the length is unknown; raising it to at least 1
            // avoids dividing by zero and marks the bar indeterminate. Example: 2,000,000 bytes
            // with 500,000 read publishes 25.
            lengthOfFile = Math.max(1, lengthOfFile);
            indeterminate = (lengthOfFile == 1);

            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(filename, false);

            // Stops at end of stream or once cancel() has been called; the progress is published
            // before each chunk is written.
            while ((downloadCount = input.read(data)) != -1 && !isCancelled()) {
                if (downloadCount == 0) break;
                total += downloadCount;
                publishProgress((int) (total * 100.0 / lengthOfFile));
                output.write(data, 0, downloadCount);
            }

            if (isCancelled()) {
                File file = new File(filename);
                if (file.exists()) file.delete();
            }
        } catch (SocketTimeoutException ex) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
            // notification is removed and the listener is not told.
            cancel(true);
        } catch (Exception ex) {
            // a broken download leaves no partial file behind
            File file = new File(filename);
            if (file.exists()) file.delete();
            cancel(true);
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception ex) { }
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (Exception ex) { }
        }
        return null;
    }

    @Override
    protected String doInBackground(String... params) {
        return download(params);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setDefaults(0);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText("در حال دانلود نسخه جدید ...");
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setOngoing(true).setAutoCancel(false).setShowWhen(false).setOnlyAlertOnce(false);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setProgress(100, 0, indeterminate);
        int id = 0;
        String group = "ir.bazarkamion.actions.DOWNLOAD_ONGOING";

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(group, id, notificationBuilder.build());
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadFinished(result);
    }

    /**
     * Removes the progress notification by the same tag and id it was posted with, then tells the
     * listener; it runs only for a download that was not cancelled.
     */
    protected void onDownloadFinished(String result) {
        super.onPostExecute(result);

        int id = 0;
        String group = "ir.bazarkamion.actions.DOWNLOAD_ONGOING";
        notificationManager.cancel(group, id);

        if (listener != null) listener.onDownloadComplete();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onDownloadProgress(values);
    }

    protected void onDownloadProgress(Integer... values) {
        super.onProgressUpdate(values);
        notificationBuilder.setProgress(100, values[0], indeterminate);
        int id = 0;
        String group = "ir.bazarkamion.actions.DOWNLOAD_ONGOING";
        notificationManager.notify(group, id, notificationBuilder.build());
    }

    @Override
    protected void onCancelled() {
        int id = 0;
        String group = "ir.bazarkamion.actions.DOWNLOAD_ONGOING";
        notificationManager.cancel(group, id);
    }

    public interface DownloadListener {
        void onDownloadComplete();
    }
}
