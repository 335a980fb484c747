/*
 * Asks the server whether a newer version than 5.0 exists and hands the answer to a listener on
 * the main thread. doInBackground fetches the reply text, VersionParser turns it into a
 * VersionInfo, and onPostExecute passes that together with the status field. The status is set by
 * fetchText during the fetch and may be turned into FAIL by the parser, so both run in the
 * background before onPostExecute reads it.
 */
package ir.galverex.bazarkamion.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker extends AsyncTask<String, Integer, Object> {

    final Context context;
    OnResultListener listener = null;
    boolean cancelled = false;
    InternetManager.EResultStatus status;

    public UpdateChecker(Context context, OnResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        return checkForUpdate(params);
    }

    protected Object checkForUpdate(String... params) {
        VersionParser parser = new VersionParser();
        String response = fetchUpdateInfo("5.0");
        return parser.parse(response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cancelled = false;
    }

    @Override
    protected void onPostExecute(Object result) {
            // The result is null whenever parsing failed, so listeners must check the status and
            // the result before using it.
            if (listener != null) listener.onResult(status, (VersionInfo) result);
    }

    /**
     * Reads the whole reply, joining lines without separators, and optionally writes it to
     * filename; on failure it returns the empty string and leaves status SLOW_CONNECTION for a
     * timeout or FAIL for anything else.
     */
    private String fetchText(String url, String filename) {
        java.io.InputStream is = null;
        String text = "";
        BufferedReader br;

        try {
            URL address = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) address.openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.connect();
            is = urlConnection.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                if (cancelled) break;
            }
            text = sb.toString();
            br.close();
            if (cancelled) status = InternetManager.EResultStatus.FAIL;
            else {
                if (!TextUtils.isEmpty(filename)) {
                    File file = new File(filename);
                    BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
                    bw.write(text);
                    bw.flush();
                    bw.close();
                }
                status = InternetManager.EResultStatus.SUCCESS;
            }
        } catch (SocketTimeoutException ex) {
            status = InternetManager.EResultStatus.SLOW_CONNECTION;
        } catch (Exception ex) {
            status = InternetManager.EResultStatus.FAIL;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception ex) { }
        }

        return text;
    }

    private String fetchUpdateInfo(String version) {
        // Appends the version as one more path segment to the update check link, then lets
        // FileManager.buildLink finish the address.
        String url = FileManager.buildLink(context, String.format(Locale.ENGLISH, "%s/%s", context.getString(R.string.links_update_check), version));
        return fetchText(url, "");
    }

    private class VersionParser {
        public VersionInfo parse(String response) {
            try {
                // An empty reply from a failed fetch throws JSONException here; the catch then
                // keeps the fetch status, since it is no longer SUCCESS.
                JSONObject version = new JSONObject(response);
                VersionInfo result = new VersionInfo("5.0");

                // Any uptodate value other than the exact string true counts as an update;
                // force_download, link and version are then required, and a missing key throws
                // JSONException.
                result.setUpdateAvailable(!version.getString("uptodate").equals("true"));
                if (result.isUpdateAvailable()) {
                    result.setForceDownload(version.getString("force_download").equals("true"));
                    result.setDownloadLink(version.getString("link"));
                    result.setLatestVersion(version.getString("version"));
                    // The server's word is checked against the version: a reply of version 5.0
                    // compares equal to 5.0 and clears the update flag, while 5.1 keeps it.
                    result.setUpdateAvailable(compareVersions(result.getLatestVersion(), result.getCurrentVersion()) > 0);
                }

                return result;
            } catch (JSONException | NumberFormatException ex) {
                // A body that is no version answer fails, unless the fetch itself failed already
                if (status == InternetManager.EResultStatus.SUCCESS) status = InternetManager.EResultStatus.FAIL;
            }
            return null;
        }

        /**
         * Compares dotted versions part by part as numbers, so 10.0 is after 5.0; a missing part counts as 0.
         */
        private int compareVersions(String first, String second) {
            String[] firstParts = first.split("\\."), secondParts = second.split("\\.");
            for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
                int firstPart = i < firstParts.length ? Integer.parseInt(firstParts[i]) : 0;
                int secondPart = i < secondParts.length ? Integer.parseInt(secondParts[i]) : 0;
                // Example: 5.0.1 against 5.0 compares 5 with 5, 0 with 0, then 1 with the missing
                // 0 and returns 1; a part like 0-beta throws NumberFormatException.
                if (firstPart != secondPart) return firstPart - secondPart;
            }
            return 0;
        }
    }

    public interface OnResultListener {
        void onResult(InternetManager.EResultStatus resultStatus, VersionInfo result);
    }
}
