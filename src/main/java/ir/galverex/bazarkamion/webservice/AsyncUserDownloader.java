package ir.galverex.bazarkamion.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager.EDownloadType;
import ir.galverex.bazarkamion.tools.InternetManager.EResultStatus;
import ir.galverex.bazarkamion.userinterface.session.UserSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one request picked by dataType on a background thread and hands the parsed result to
 * callback on the UI thread. resultStatus is written by download in the background and read in
 * onPostExecute. A failed request still reaches the callback, with false, 0, an empty string or a
 * blank UserSession as the result.
 */
public class AsyncUserDownloader extends AsyncTask<String, Integer, Object> {
    final Context context;
    final EDataType dataType;
    ResultCallback callback;
    EResultStatus resultStatus;
    EDownloadType downloadType;
    boolean cancelled = false;

    public AsyncUserDownloader(Context context, EDataType dataType, EDownloadType downloadType, ResultCallback callback) {
        this.context = context;
        this.dataType = dataType;
        this.downloadType = downloadType;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        return runRequest(params);
    }

    /**
     * Each case reads a fixed number of params in a fixed order, and fewer throws
     * ArrayIndexOutOfBoundsException. For example, DELETE_USER_AD needs mobile, password, reason,
     * adId, and VALIDATE_MOBILE needs userCode then mobile. The returned type must match the cast
     * for the same case in onPostExecute.
     */
    protected Object runRequest(String... params) {
        ResponseParser parser = new ResponseParser();
        switch (dataType) {
            case GET_USER_INFO: {
                return parser.parseUserInfo(fetchUserInfo(params[0], params[1]));
            }
            case EDIT_USER_INFO: {
                return parser.parseBoolean(editUserInfo(params[0], params[1], params[2], params[3], params[4]));
            }
            case DELETE_USER_AD: {
                return parser.parseBoolean(deleteUserAd(params[0], params[1], params[2], params[3]));
            }
            case UPDATE_USER_AD: {
                return parser.parseIntOrZero(updateUserAd(params[0], params[1], params[2]));
            }
            case PARK_CHECK: {
                return parser.parseBoolean(checkParking(params[0], params[1], params[2]));
            }
            case PARK_CHANGE: {
                return parser.parseIntOrZero(changeParking(params[0], params[1], params[2]));
            }
            case USER_AD_REPORT: {
                return parser.parseBoolean(reportUserAd(params[0], params[1]));
            }
            // The two level changes return the raw text unparsed, because onPostExecute decides by
            // its length.
            case AD_LEVEL_CHANGE: {
                return upgradeUserAd(params[0], params[1], params[2]);
            }
            case USER_LEVEL_CHANGE: {
                return upgradeUser(params[0], params[1], params[2]);
            }
            case INSTALL_COUNTER: {
                return parser.parseBoolean(fetchCounter(params[0]));
            }
            case USER_FIREBASE_TOKEN: {
                return parser.parseBoolean(sendFirebaseToken(params[0], params[1]));
            }
            case SEND_CODE_TO_MOBILE: {
                return parser.parseIntOrZero(sendCodeToMobile(params[0]));
            }
            case VALIDATE_MOBILE: {
                return parser.parseIntOrZero(validateMobile(params[0], params[1]));
            }
            // A value added to EDataType without a case here yields null. It also needs a case in
            // onPostExecute, or the callback is never called.
            default:
                return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cleared before the background work starts. download stops reading at the next line once
        // it is true.
        cancelled = false;
    }

    @Override
    protected void onPostExecute(Object resultObj) {
        if (callback != null) {
            switch (dataType) {
                case GET_USER_INFO:
                    callback.onUserInfoFetched(resultStatus, (UserSession) resultObj);
                    break;
                case EDIT_USER_INFO:
                    callback.onEditResult(resultStatus, (boolean) resultObj);
                    break;
                case DELETE_USER_AD:
                    callback.onAdDeleted(resultStatus, (boolean) resultObj);
                    break;
                case UPDATE_USER_AD:
                    callback.onAdUpdated(resultStatus, (int) resultObj);
                    break;
                case PARK_CHECK:
                    callback.onParkCheck(resultStatus, (boolean) resultObj);
                    break;
                case PARK_CHANGE:
                    callback.onParkChange(resultStatus, (int) resultObj);
                    break;
                case USER_AD_REPORT:
                    callback.onAdReported(resultStatus, (boolean) resultObj);
                    break;
                case AD_LEVEL_CHANGE: {
                    // A one-character answer is a plain result, where only "1" is true. Anything
                    // longer is passed on as payUrl with needsPay true. A failed download
                    // gives "", which takes the else branch with an empty payUrl, so callers
                    // should check status first.
                    String resultStr = (String) resultObj;
                    if (resultStr.length() == 1) {
                        callback.onLevelChanged(resultStatus, resultStr.equals("1"), false, "");
                    } else {
                        callback.onLevelChanged(resultStatus, false, true, resultStr);
                    }
                    break;
                }
                case USER_LEVEL_CHANGE: {
                    String resultStr = (String) resultObj;
                    if (resultStr.length() == 1) {
                        callback.onLevelChanged(resultStatus, resultStr.equals("1"), false, "");
                    } else {
                        callback.onLevelChanged(resultStatus, false, true, resultStr);
                    }
                    break;
                }
                case INSTALL_COUNTER:
                    callback.onInstallCounter(resultStatus, (boolean) resultObj);
                    break;
                case USER_FIREBASE_TOKEN:
                    callback.onFirebaseToken(resultStatus, (boolean) resultObj);
                    break;
                case SEND_CODE_TO_MOBILE:
                    callback.onCodeSent(resultStatus, (int) resultObj);
                    break;
                case VALIDATE_MOBILE:
                    callback.onMobileValidated(resultStatus, (int) resultObj);
                    break;
            }
        }
    }

    /**
     * This functions download data from the supplied link<br />
     * Not that POST method is used for some functions which download date from web and GET method is used for others
     */
    private String download(String webAddress, String fullPath, List<Pair<String, String>> params, boolean saveToPath) {
        InputStream inputStream = null;
        String result = "";

        try {
            StringBuffer sb;
            if (downloadType == EDownloadType.ONLINE) {  // Download data from web if download type is set to ONLINE
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .cache(null)
                        .build();

                FormBody requestParams = null;

                if (params != null) {  // Add parameters to post request
                    FormBody.Builder paramsBuilder = new FormBody.Builder();
                    for (int i = 0; i < params.size(); i++) {
                        paramsBuilder.add(params.get(i).first, params.get(i).second);
                    }
                    try {
                        requestParams = paramsBuilder.build();  // Build the posted parameters when we want to perform POST
                    } catch (Exception e) {
                        // The request is sent without parameters
                    }
                }

                // Build the request
                Request.Builder requestBuilder = new Request.Builder()
                        .cacheControl(new CacheControl.Builder().noCache().build()) // It makes sure that we download something from web
                        .addHeader("Cache-Control", "no-cache")  // It makes sure that we don't get something from the cache
                        .url(webAddress);  // Setting the url to our link

                if (requestParams != null) {
                    requestBuilder = requestBuilder.post(requestParams);  // Add posted parameters to request
                }

                Response response = httpClient.newCall(requestBuilder.build()).execute();  // Send request to server
                inputStream = response.body().byteStream();  // Stream the response
                if (!response.isSuccessful()) {  // An error status (not found, server error) fails, whatever page came with it
                    resultStatus = EResultStatus.FAIL;
                    return "";
                }
            } else {  // Get data from file if download type is set to OFFLINE
                if (!saveToPath) {
                    resultStatus = EResultStatus.FAIL;  // Saving the result to internal memory is skipped and there is no data to return
                    return "";
                }
                inputStream = new FileInputStream(new File(fullPath));  // Read the data saved before in the file
            }

            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));  // Buffered reader is used for performance gain
            sb = new StringBuffer();  // Varibale for accumulating the result

            // Reading and accumulating the download text
            String line;
            // readLine drops line terminators, so lines are joined with nothing between them:
            // "12\n34" becomes "1234". Cancellation is checked only after a line is appended.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                if (cancelled) {
                    break;
                }
            }
            result = sb.toString();  // Result holds now all the downloaded data
            bufferedReader.close();  // Releasing the reader resources

            // Partial text is returned with FAIL and is never written to fullPath.
            if (cancelled) {  // User has cancelled
                resultStatus = EResultStatus.FAIL;
                return result;
            }

            // The file is overwritten, not appended to, and only after the whole response was
            // read.
            if (saveToPath) {  // If save to path is enabled, so save what we got to that path
                BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fullPath), false));
                writer.write(result);
                writer.flush();
                writer.close();
            }

            resultStatus = EResultStatus.SUCCESS;  // Everything has done successfully up to the end
        } catch (SocketTimeoutException e) {  // Connection timed out
            resultStatus = EResultStatus.SLOW_CONNECTION;
            return result;
        } catch (Exception e) {
            resultStatus = EResultStatus.FAIL;  // Error downloading data
            return result;
        } finally {
            // inputStream is still null when the request or the file open failed, or on the early
            // OFFLINE return. The exception that follows is swallowed here.
            try {
                inputStream.close();  // closing the stream from server
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * -------------------------------<br />
     * sends a request to the install counter of the server<br />
     * -----------------------------------
     */
    private String fetchCounter(String version) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_counter));

        return download(String.format(Locale.ENGLISH, "%s/%s", url, version), "", null, false);
    }

    /**
     * -------------------------------<br />
     * sends the firebase cloud messaging token to the server<br />
     * -----------------------------------
     */
    private String sendFirebaseToken(String mobile, String firebaseToken) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_firebase_token));

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair("id", mobile));
        params.add(new Pair("token", firebaseToken));

        return download(String.format(Locale.ENGLISH, "%s/%s", url, firebaseToken), "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for sending a code to use to validate users phone<br />
     * -----------------------------------
     */
    private String sendCodeToMobile(String mobile) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_send_code_mobile));

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("appType", "android"));
        params.add(new Pair("version", "5.0"));

        return download(url, "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for validating users mobile with the received code<br />
     * -----------------------------------
     */
    private String validateMobile(String userCode, String mobile) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_validate_mobile));

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair("userCode", userCode));
        params.add(new Pair("mobile", mobile));

        return download(url, "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for getting info related to the supplied mobile and password
     * -----------------------------------
     */
    private String fetchUserInfo(String mobile, String password) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_users_info_get));

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("password", password));

        return download(url, "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for changing the parking status of user Ad<br />
     * -----------------------------------
     */
    private String changeParking(String mobile, String password, String adId) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_users_park_change));

        List<Pair<String, String>> params = new ArrayList<>();
        // Add params
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("password", password));

        return download(String.format(Locale.ENGLISH, "%s/%s", url, adId), "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for changing the level of user Ad<br />
     * -----------------------------------
     */
    private String upgradeUserAd(String mobile, String adId, String level) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_user_ad_upgrade));

        List<Pair<String, String>> params = new ArrayList<>();
        // Add params
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("level", level));

        return download(String.format(Locale.ENGLISH, "%s/%s", url, adId), "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for changing userlevel<br />
     * -----------------------------------
     */
    private String upgradeUser(String mobile, String userLevel, String month) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_user_user_upgrade));

        List<Pair<String, String>> params = new ArrayList<>();
        // Add params
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("userLevel", userLevel));
        params.add(new Pair("month", month));

        return download(url, "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for checking the parking status of user Ad<br />
     * -----------------------------------
     */
    private String checkParking(String mobile, String password, String adId) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_users_park_check));

        List<Pair<String, String>> params = new ArrayList<>();
        // Add params
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("password", password));

        return download(String.format(Locale.ENGLISH, "%s/%s", url, adId), "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for reporting an Ad<br />
     * -----------------------------------
     */
    private String reportUserAd(String reason, String adId) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_users_ads_report));

        List<Pair<String, String>> params = new ArrayList<>();
        // Add params
        params.add(new Pair("reason", reason));

        return download(String.format(Locale.ENGLISH, "%s/%s", url, adId), "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for editing user info<br />
     * -----------------------------------
     */
    private String editUserInfo(String mobile, String password, String fullName, String email, String province) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_users_info_edit));

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("password", password));
        params.add(new Pair("fullName", fullName));
        params.add(new Pair("email", email));
        params.add(new Pair("province", province));

        return download(url, "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for updating user Ad
     * -----------------------------------
     */
    private String updateUserAd(String mobile, String password, String adId) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_users_ads_update));

        List<Pair<String, String>> params = new ArrayList<>();
        // Add params
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("password", password));

        return download(String.format(Locale.ENGLISH, "%s/%s", url, adId), "", params, false);
    }

    /**
     * -------------------------------<br />
     * sends a request to server for deleting user Ad
     * -----------------------------------
     */
    private String deleteUserAd(String mobile, String password, String reason, String adId) {
        String url = FileManager.buildLink(context, context.getString(R.string.links_users_ads_delete));

        List<Pair<String, String>> params = new ArrayList<>();
        // Add params
        params.add(new Pair("mobile", mobile));
        params.add(new Pair("password", password));
        params.add(new Pair("deleteReason", reason));

        return download(String.format(Locale.ENGLISH, "%s/%s", url, adId), "", params, false);
    }

    /**
     * This class parses the retrieved data from server in some special format
     */
    private class ResponseParser {
        public boolean parseBoolean(String response) {
            // Only the exact text "1" is true. "true", " 1" and "\"1\"" are all false, and quotes
            // are not stripped here as they are in parseIntOrZero.
            return response != null && response.equals("1");
        }

        /**
         * Always returns a non-null UserSession. A parse error stops at the first bad or missing
         * key: fields set before it keep their values and the rest stay unset. An empty response
         * fails at once and gives a blank session. "mob" and "remainAdses" are the keys as the
         * server sends them.
         */
        public UserSession parseUserInfo(String response) {
            UserSession user = new UserSession(context);
            try {
                JSONObject object = new JSONObject(response);
                user.setFullName(object.getString("fullName"));
                user.setUserEmail(object.getString("email"));
                user.setCityId(object.getString("province"));
                user.setMobile(object.getString("mob"));
                user.setLevel(object.getInt("userLevel"));
                user.setLevelName(object.getString("userLevelName"));
                user.setRemainedAds(object.getString("remainAdses"));
                user.setDealer(object.getBoolean("userIsDealer"));
                user.setAdPermission(object.getString("adPermission"));
            } catch (JSONException ex) {
            }
            return user;
        }

        /**
         * Double and single quotes are removed first: "\"5\"" gives 5 and "'7'" gives 7. Empty
         * text, spaces (" 5"), non-numbers and values above Integer.MAX_VALUE (such as
         * "3000000000") all give 0. A 0 result therefore needs resultStatus to be told apart from
         * failure.
         */
        public int parseIntOrZero(String response) {
            try {
                return Integer.parseInt(response.replace("\"", "").replace("'", ""));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
    }

    /**
     * This enum is used for specifying the type of data that user wants to download from server
     */
    public enum EDataType {
        /**
         * Each value needs a case both in runRequest and in onPostExecute.
         */
        INSTALL_COUNTER, AD_LEVEL_CHANGE, USER_LEVEL_CHANGE, GET_USER_INFO, EDIT_USER_INFO, DELETE_USER_AD, UPDATE_USER_AD, PARK_CHECK, PARK_CHANGE, USER_AD_REPORT, USER_FIREBASE_TOKEN, SEND_CODE_TO_MOBILE, VALIDATE_MOBILE
    }

    /**
     * This interface receives the results of the requests
     */
    public interface ResultCallback {

        /**
         * It is called when the request to the installation counter is done
         */
        public void onInstallCounter(EResultStatus status, boolean result);

        /**
         * It is called when the level change of an ad or a user is done
         */
        public void onLevelChanged(EResultStatus status, boolean result, boolean needsPay, String payUrl);

        /**
         * It is called when the downloading of info related to specified mobile and password is done
         */
        public void onUserInfoFetched(EResultStatus status, UserSession result);

        /**
         * It is called when the editing of info related to specified mobile and password is done
         */
        public void onEditResult(EResultStatus status, boolean result);

        /**
         * It is called when the ad deleting of user is done
         */
        public void onAdDeleted(EResultStatus status, boolean result);

        /**
         * It is called when the ad updating of user is done
         */
        public void onAdUpdated(EResultStatus status, int result);

        /**
         * It is called when the ad reporting of user is done
         */
        public void onAdReported(EResultStatus status, boolean result);

        /**
         * It is called when parking of users ad is checked
         */
        public void onParkCheck(EResultStatus status, boolean result);

        /**
         * It is called when the parking status change of users ad is done
         */
        public void onParkChange(EResultStatus status, int result);

        /**
         * It is called when sending the device token of firebase cloud messaging to server is done
         */
        public void onFirebaseToken(EResultStatus status, boolean result);

        /**
         * It is called when sending the code to user's mbile is done
         */
        public void onCodeSent(EResultStatus status, int result);

        /**
         * It is called when validating the mobile is done
         */
        public void onMobileValidated(EResultStatus status, int result);
    }
}
