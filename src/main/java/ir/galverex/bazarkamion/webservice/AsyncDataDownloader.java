/*
 * Runs one web-service exchange off the UI thread and reports it back through a callback. The
 * exchange is an ad list, count, ad details, ad submission, levels, notifications, adverts, car
 * shows, contact or payment, and the EDataType given at construction picks it. execute arguments
 * go to fetchData, which picks a fetch method. That method builds the URL and form fields and
 * calls downloadText or requestText, which read the reply from the network or from a cache file
 * and set the status field. ResponseParser then turns the text into a list, or into the count or
 * flag field. onPostExecute hands the list or field, with status, to the one ResultListener method
 * for that data type. Callers set params, extraParams or filter before execute where a request
 * needs them, and cancelDownload stops a read early.
 */
package ir.galverex.bazarkamion.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.AdDetail;
import ir.galverex.bazarkamion.sharedstructures.AdEditDetail;
import ir.galverex.bazarkamion.sharedstructures.AdLevelDetail;
import ir.galverex.bazarkamion.sharedstructures.AdverInfo;
import ir.galverex.bazarkamion.sharedstructures.CarShowInfo;
import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.sharedstructures.UserLevelDetail;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.ad_filter.Filter;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListUsageType;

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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncDataDownloader extends AsyncTask<String, Void, List<? extends SimpleItem>>
{
    /**
     * Used to resolve link string resources, build full links and cache file paths, and load the
     * user session for the count request.
     */
    final Context context;
    /**
     * Fixed for the task's lifetime; it selects both the fetch branch in fetchData and the
     * callback in deliverResult.
     */
    final EDataType dataType;
    /**
     * Form fields for an ad submission; only submitAd reads it, and each pair's first value is the
     * field name.
     */
    ArrayList<Pair<String, String>> params;
    /**
     * Image pairs of (form field name, local file path) that submitAd uploads as image/png parts.
     */
    ArrayList<Pair<String, String>> extraParams;
    /**
     * ONLINE fetches from the server; any other value makes the request methods read the cache
     * file instead, which only the two user ad lists have.
     */
    InternetManager.EDownloadType downloadType;
    /**
     * When null, deliverResult does nothing, so the downloaded result is dropped.
     */
    ResultListener listener = null;
    /**
     * Search criteria that fetchFiltered turns into form fields for ADS_LIST and ADS_COUNT; left
     * null, no filter fields are sent.
     */
    Filter filter;

    /**
     * Written on the worker thread by downloadText or requestText and read in deliverResult on the
     * UI thread after the background work finishes.
     */
    InternetManager.EResultStatus status;
    /**
     * Integer result for ADS_COUNT, AD_NEW, AD_EDIT, CONTACT_US and CAR_SHOW_REGISTER; the other
     * types leave it at 0.
     */
    int count;
    /**
     * Boolean result used only by PAY_BY_APP, taken from parseBoolean.
     */
    boolean flag;

    /**
     * Runs on the worker thread; params are positional arguments whose meaning depends on
     * dataType, as listed at fetchData.
     */
    @Override
    protected List<? extends SimpleItem> doInBackground(String... params)
    {
        return fetchData(params);
    }

    /**
     * Runs on the UI thread, so listener methods may touch views; items is null for the types
     * whose result is in count or flag.
     */
    @Override
    protected void onPostExecute(List<? extends SimpleItem> items)
    {
        deliverResult(items);
    }


    /**
     * Each constant maps to exactly one case in fetchData and one in deliverResult; a new constant
     * needs a case in both or it yields a null result and no callback.
     */
    public enum EDataType
    {
        ADS_LIST,
        ADS_COUNT,
        AD_DETAILS,
        AD_NEW,
        AD_EDIT,
        USER_ADS_LIST,
        USER_PARKING,
        AD_LEVELS,
        USER_LEVELS,
        NOTS_LIST,
        NOT_DETAILS,
        CONTACT_US,
        PAY_BY_APP,
        ADVERS_LIST,
        CAR_SHOWS_LIST,
        CAR_SHOW_ADS_LIST,
        CAR_SHOW_TYPES,
        CAR_SHOW_REGISTER
    }


    /**
     * Each task calls exactly one of these methods, chosen by dataType. List arguments come from
     * ResponseParser and are empty, not null, when the reply could not be parsed; status tells
     * network failure from an empty answer.
     */
    public interface ResultListener
    {
        void onAdsListResult(InternetManager.EResultStatus status, ArrayList<AdDetail> adsList);

        void onCountResult(InternetManager.EResultStatus status, int count);

        void onAdDetailsResult(InternetManager.EResultStatus status, AdEditDetail adEditDetail);

        void onAdSaved(InternetManager.EResultStatus status, int adId);

        void onUserAdsListResult(InternetManager.EResultStatus status, ArrayList<AdDetail> adsList);

        void onUserParkingResult(InternetManager.EResultStatus status, ArrayList<AdDetail> adsList);

        void onAdLevelsResult(InternetManager.EResultStatus status, ArrayList<AdLevelDetail> adLevels);

        void onUserLevelsResult(InternetManager.EResultStatus status, ArrayList<UserLevelDetail> userLevels);

        void onNotificationsResult(InternetManager.EResultStatus status, ArrayList<NotificationDetails> notificationsList);

        void onNotificationDetailsResult(InternetManager.EResultStatus status, NotificationDetails notificationDetails);

        void onContactResult(InternetManager.EResultStatus status, int count);

        void onPayResult(InternetManager.EResultStatus status, boolean successful);

        void onAdversResult(InternetManager.EResultStatus status, ArrayList<AdverInfo> adverInfos);

        void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> carShowInfos);

        void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList);

        void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> carShowTypes);

        void onCarShowRegisterResult(InternetManager.EResultStatus result, int count);
    }


    /**
     * params, extraParams and filter are not set here; setParams and setFilter supply them, before
     * execute, for the types that send them.
     */
    public AsyncDataDownloader(Context context, EDataType dataType, InternetManager.EDownloadType downloadType, ResultListener listener)
    {
        this.context = context;
        this.dataType = dataType;
        this.downloadType = downloadType;
        this.listener = listener;
    }


    /**
     * Both lists are stored by reference and read later on the worker thread by submitAd.
     */
    public void setParams(ArrayList<Pair<String, String>> params, ArrayList<Pair<String, String>> extraParams)
    {
        this.params = params;
        this.extraParams = extraParams;
    }


    /**
     * Must be set before execute to affect the request, since fetchFiltered reads it during
     * doInBackground.
     */
    public void setFilter(Filter filter)
    {
        this.filter = filter;
    }


    /**
     * Clearing the flag on the UI thread before the background step starts drops any
     * cancelDownload made before execute.
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        cancelled = false;
    }


    /**
     * Expected arguments per type: AD_DETAILS and AD_EDIT take the ad id. ADS_LIST takes page
     * number and page size, AD_LEVELS ad id and ad type, and USER_ADS_LIST and USER_PARKING mobile
     * and password. USER_LEVELS takes the mobile, CAR_SHOW_ADS_LIST the site id and NOT_DETAILS
     * the notification id. PAY_BY_APP and CONTACT_US take five and CAR_SHOW_REGISTER eight, in the
     * order of the called method. List types return the parsed list; scalar types store count or
     * flag and return null.
     */
    protected List<? extends SimpleItem> fetchData(String...inputInfo)
    {
        /*
            NOTES:
            being downloaded data may come from internet or cache files
            each data/information has its own individual rules and may be implemented separately
        */
        ResponseParser responseParser = new ResponseParser();
        switch (dataType)
        {
            case AD_DETAILS:
                // parseAdEdit always returns a one-element list, so deliverResult gets an item
                // even when parsing failed.
                return responseParser.parseAdEdit(fetchAdDetails(inputInfo[0]));

            case AD_EDIT:
                // The reply is read as an integer with quotes stripped; a literal null reply gives
                // -1 and anything unparseable gives 0.
                count = responseParser.parseInt(submitAd(inputInfo[0]));
                break;

            case AD_NEW:
                // Passing an empty id makes submitAd post to the new-ad link instead of the edit
                // link.
                count = responseParser.parseInt(submitAd(""));
                break;

            case ADS_COUNT:
                // The reply is parsed without quote stripping, so a bare number such as 57 gives
                // 57 while a quoted reply or the empty text returned on failure gives 0 through
                // the catch.
                String response = fetchAdsCount();
                try
                {
                    count = Integer.valueOf(response);
                }
                catch (Exception e)
                {
                    count = 0;
                }
                break;

            case ADS_LIST:
                // The first argument goes into the URL as the page number and the second as the
                // page size.
                return responseParser.parseAdsList(fetchAdsList(inputInfo[0], inputInfo[1]));

            case ADVERS_LIST:
                return responseParser.parseAdvers(fetchAdvers());

            case AD_LEVELS:
                return responseParser.parseAdLevels(fetchAdLevels(inputInfo[0], inputInfo[1]));

            case USER_ADS_LIST:
                return responseParser.parseAdsWithStatus(fetchUserAds(inputInfo[0], inputInfo[1]));

            case USER_PARKING:
                return responseParser.parseAdsList(fetchUserParking(inputInfo[0], inputInfo[1]));

            case PAY_BY_APP:
                // The reply counts as success only if it is exactly 1 or true; five positional
                // arguments are passed in order.
                flag =  responseParser.parseBoolean(buildPayByAppRequest(inputInfo[0], inputInfo[1], inputInfo[2], inputInfo[3], inputInfo[4]));
                break;

            case USER_LEVELS:
                return responseParser.parseUserLevels(fetchUserLevels(inputInfo[0]));

            case CAR_SHOWS_LIST:
                return responseParser.parseCarShows(fetchCarShows());

            case CAR_SHOW_ADS_LIST:
                return responseParser.parseAdsList(fetchCarShowAds(inputInfo[0]));

            case CAR_SHOW_TYPES:
                return responseParser.parseCarShowTypes(fetchCarShowTypes());

            case CAR_SHOW_REGISTER:
                // Eight positional arguments in the order of sendCarShowRegister; the seventh is
                // the logo file path, empty for no logo.
                String result = sendCarShowRegister(inputInfo[0], inputInfo[1], inputInfo[2], inputInfo[3], inputInfo[4], inputInfo[5], inputInfo[6], inputInfo[7]);
                // A repeat reply gives -1. Anything else gives 0 here, and then the numeric parse
                // runs, so a reply of "12" in quotes yields 12 and an unparseable reply yields 0.
                count = responseParser.parseRepeatCode(result);
                if (count == 0)
                    count = responseParser.parseInt(result);
                break;

            case NOTS_LIST:
                return responseParser.parseNotifications(fetchNotifications());

            case NOT_DETAILS:
                return responseParser.parseNotificationDetails(fetchNotificationDetails(inputInfo[0]));

            case CONTACT_US:
                // Five arguments in the order full name, email, mobile, subject, message, matching
                // sendContactUs.
                count = responseParser.parseInt(sendContactUs(inputInfo[0], inputInfo[1], inputInfo[2], inputInfo[3], inputInfo[4]));
                break;
        }
        // Reached only by the scalar types, whose result is already stored in count or flag.
        return null;
    }


    /**
     * The raw ArrayList casts hold because every list parser in ResponseParser builds an
     * ArrayList.
     */
    protected void deliverResult(List<? extends SimpleItem> items)
    {
        if (listener != null)
        {
            switch (dataType)
            {
                case ADS_LIST:
                    listener.onAdsListResult(status, (ArrayList) items);
                    break;

                case ADS_COUNT:
                    listener.onCountResult(status, count);
                    break;

                case AD_DETAILS:
                    // A null or empty list gives a null detail with the download status; if get
                    // still fails, the catch reports FAIL with null.
                    try
                    {
                        listener.onAdDetailsResult(status, items != null && items.size() > 0 ? (AdEditDetail) items.get(0) : null);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        listener.onAdDetailsResult(InternetManager.EResultStatus.FAIL, null);
                    }
                    break;

                case AD_NEW:
                    // The integer parsed from the submit reply is passed as the ad id argument; 0
                    // means unparseable and -1 a literal null reply.
                    listener.onAdSaved(status, count);
                    break;

                case AD_EDIT:
                    // Shares onAdSaved with AD_NEW; the listener cannot tell the two apart from
                    // the call alone.
                    listener.onAdSaved(status, count);
                    break;

                case USER_ADS_LIST:
                    listener.onUserAdsListResult(status, (ArrayList) items);
                    break;

                case AD_LEVELS:
                    listener.onAdLevelsResult(status, (ArrayList) items);
                    break;

                case USER_LEVELS:
                    listener.onUserLevelsResult(status, (ArrayList) items);
                    break;

                case USER_PARKING:
                    // Parked ads are parsed with parseAdsList, so they carry no level, status or
                    // expiry fields.
                    listener.onUserParkingResult(status, (ArrayList) items);
                    break;

                case NOTS_LIST:
                    listener.onNotificationsResult(status, (ArrayList) items);
                    break;

                case NOT_DETAILS:
                    try
                    {
                        // Same single-item extraction and fallback as AD_DETAILS, using the
                        // one-element list from parseNotificationDetails.
                        listener.onNotificationDetailsResult(status, items != null && items.size() > 0 ? (NotificationDetails) items.get(0) : null);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        listener.onNotificationDetailsResult(InternetManager.EResultStatus.FAIL, null);
                    }
                    break;

                case CONTACT_US:
                    listener.onContactResult(status, count);
                    break;

                case PAY_BY_APP:
                    // flag holds parseBoolean's result, so a failed request reports false together
                    // with a non-success status.
                    listener.onPayResult(status, flag);
                    break;

                case ADVERS_LIST:
                    listener.onAdversResult(status, (ArrayList) items);
                    break;

                case CAR_SHOWS_LIST:
                    listener.onCarShowsResult(status, (ArrayList) items);
                    break;

                case CAR_SHOW_ADS_LIST:
                    listener.onCarShowAdsResult(status, (ArrayList) items);
                    break;

                case CAR_SHOW_TYPES:
                    listener.onCarShowTypesResult(status, (ArrayList) items);
                    break;

                case CAR_SHOW_REGISTER:
                    // -1 means the server answered repeat; other values come from parsing the
                    // reply as an integer.
                    listener.onCarShowRegisterResult(status, count);
                    break;

                // Every current EDataType constant has a case, so this branch only matters if
                // constants are added.
                default:
                    break;
            }
        }
    }


    /**
     * Turns reply text into model objects; every parser swallows its parse errors and returns what
     * it built so far. In the plain list parsers a bad record ends the loop and keeps the earlier
     * records, while the level parsers skip only the bad record.
     */
    private class ResponseParser
    {
        /**
         * Exact match only: a reply of true wrapped in quotes, or with surrounding spaces, gives
         * false, as does null.
         */
        public boolean parseBoolean(String jsonResponse)
        {
            if (jsonResponse != null)
                return (jsonResponse.equals("1") || jsonResponse.equals("true"));
            return false;
        }


        /**
         * Removes at most one leading and one trailing double quote before parsing. For example a
         * quoted 42 gives 42, a literal null gives -1, and null, empty text or a pair of quotes
         * with nothing inside gives 0.
         */
        public int parseInt(String strResult)
         {
            int result = 0;
            try
            {
                if (strResult != null)
                {
                    if (strResult.equals("null"))
                        result = -1;
                    else
                    {
                        if (strResult.length() > 0 && strResult.charAt(0) == '"')
                            strResult = strResult.substring(1);
                        if (strResult.length() > 0 && strResult.charAt(strResult.length() - 1) == '"')
                            strResult = strResult.substring(0, strResult.length() - 1);
                        result = Integer.parseInt(strResult);
                    }
                }
            }
            catch (Exception e)
            {
                result = 0;
            }
            return result;
        }


        /**
         * Returns -1 only when the reply, after removing one pair of surrounding quotes, is
         * exactly repeat; null, literal null and every other reply give 0.
         */
        public int parseRepeatCode(String strResult)
        {
            if (strResult != null)
            {
                if (strResult.equals("null"))
                    return 0;
                else
                {
                    try
                    {
                        if (strResult.length() > 0 && strResult.charAt(0) == '"')
                            strResult = strResult.substring(1);
                        if (strResult.length() > 0 && strResult.charAt(strResult.length() - 1) == '"')
                            strResult = strResult.substring(0, strResult.length() - 1);
                        if (strResult.equals("repeat"))
                            return -1;
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            return 0;
        }


        /**
         * Expects a JSON array of objects that each have all thirteen keys, since getString throws
         * on a missing key. Text that is not a JSON array, such as the empty string returned on
         * failure, gives an empty list. Brand, model and description are trimmed; model, image and
         * level icon skip DisplayTools.formatText.
         */
        public ArrayList<AdDetail> parseAdsList(String jsonResult)
        {
            ArrayList<AdDetail> adDetails = new ArrayList<>();
            try
            {
                AdDetail adDetail;
                JSONArray mainJsonArray = new JSONArray(jsonResult);

                for (int i = 0; i < mainJsonArray.length(); i++)
                {
                    JSONObject jsonObject = mainJsonArray.getJSONObject(i);
                    adDetail = new AdDetail(jsonObject.getString("id"));
                    adDetail.setBrandName(DisplayTools.formatText(jsonObject.getString("brand").trim()));
                    adDetail.setModelName(jsonObject.getString("model").trim());
                    adDetail.setYearName(DisplayTools.formatText(jsonObject.getString("yearOfBirth")));
                    adDetail.setUsage(DisplayTools.formatText(jsonObject.getString("usageKm")));
                    adDetail.setCityName(DisplayTools.formatText(jsonObject.getString("province")));
                    adDetail.setSubCityName(DisplayTools.formatText(jsonObject.getString("neighborhood")));
                    adDetail.setBodyColorName(DisplayTools.formatText(jsonObject.getString("bodyColor")));
                    adDetail.setColorConditionName(DisplayTools.formatText(jsonObject.getString("bodyType")));
                    adDetail.setDescription(DisplayTools.formatText(jsonObject.getString("otherInfo").trim()));
                    adDetail.setPrice(DisplayTools.formatText(jsonObject.getString("price")));
                    adDetail.setPubDate(DisplayTools.formatText(jsonObject.getString("pubDate")));
                    adDetail.setImageAddress(jsonObject.getString("adsIcon"));
                    adDetail.setLevelIcon(jsonObject.getString("levelIcon"));
                    adDetails.add(adDetail);
                }
            }
            catch (JSONException e)
            {
            }
            return adDetails;
        }


        /**
         * Reads the same keys as parseAdsList plus level name and id, status, expiry, remaining
         * updates and paid state, so a record missing any of them ends the list there.
         */
        public ArrayList<AdDetail> parseAdsWithStatus(String jsonResult)
        {
            ArrayList<AdDetail> adDetails = new ArrayList<>();
            try
            {
                AdDetail adDetail;
                JSONArray mainJsonArray = new JSONArray(jsonResult);

                for (int i = 0; i < mainJsonArray.length(); i++)
                {
                    JSONObject jsonObject = mainJsonArray.getJSONObject(i);
                    adDetail = new AdDetail(jsonObject.getString("id"));
                    adDetail.setBrandName(DisplayTools.formatText(jsonObject.getString("brand").trim()));
                    adDetail.setModelName(jsonObject.getString("model").trim());
                    adDetail.setYearName(DisplayTools.formatText(jsonObject.getString("yearOfBirth")));
                    adDetail.setUsage(DisplayTools.formatText(jsonObject.getString("usageKm")));
                    adDetail.setCityName(DisplayTools.formatText(jsonObject.getString("province")));
                    adDetail.setSubCityName(DisplayTools.formatText(jsonObject.getString("neighborhood")));
                    adDetail.setBodyColorName(DisplayTools.formatText(jsonObject.getString("bodyColor")));
                    adDetail.setColorConditionName(DisplayTools.formatText(jsonObject.getString("bodyType")));
                    adDetail.setDescription(DisplayTools.formatText(jsonObject.getString("otherInfo").trim()));
                    adDetail.setPrice(DisplayTools.formatText(jsonObject.getString("price")));
                    adDetail.setImageAddress(jsonObject.getString("adsIcon"));
                    adDetail.setLevelIcon(jsonObject.getString("levelIcon"));
                    adDetail.setAdLevelName(DisplayTools.formatText(jsonObject.getString("adsLevel")));
                    adDetail.setAdLevel(jsonObject.getInt("adsLevelId"));
                    adDetail.setStatus(jsonObject.getString("status"));
                    adDetail.setPubDate(DisplayTools.formatText(jsonObject.getString("pubDate")));
                    adDetail.setExpireDate(DisplayTools.formatText(jsonObject.getString("expireDate")));
                    adDetail.setRemainedUpdates(jsonObject.getInt("remainUpdates"));
                    String paid = jsonObject.getString("showStatuse");
                    // Paid only when the showStatuse value is exactly yes; any other string counts
                    // as unpaid.
                    adDetail.setPaid(paid.equals("yes"));
                    adDetails.add(adDetail);
                }
            }
            catch (JSONException e)
            {
            }
            return adDetails;
        }


        /**
         * Each record has its own try, so a malformed record is skipped while later ones are still
         * read. The others array and waitingCount are optional per record.
         */
        public ArrayList<AdLevelDetail> parseAdLevels(String jsonResponse)
        {
            ArrayList<AdLevelDetail> adLevelDetails = new ArrayList<>();
            int waitingCount = 0;
            try
            {
                JSONArray mainJsonArray = new JSONArray(jsonResponse);

                for (int i = 0; i < mainJsonArray.length(); i++)
                {
                    try
                    {
                        JSONObject jsonObject = mainJsonArray.getJSONObject(i);
                        AdLevelDetail adLevelDetail = new AdLevelDetail(jsonObject.getString("id"));
                        adLevelDetail.setTitle(jsonObject.getString("title"));
                        adLevelDetail.setActiveDays(jsonObject.getInt("activeDays"));
                        adLevelDetail.setMaxUpdates(jsonObject.getInt("maxUpdates"));
                        adLevelDetail.setPrice(jsonObject.getString("price"));
                        adLevelDetail.setMaxImages(jsonObject.getInt("maxImages"));
                        adLevelDetail.setPaySKU(jsonObject.getString("payString"));
                        try
                        {
                            JSONArray others = jsonObject.getJSONArray("others");
                            for (int k = 0; k < others.length(); k++)
                            {
                                adLevelDetail.addProperty(others.getString(k));
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            // Overwritten by each record that has the key, so the last such
                            // record's value wins.
                            waitingCount = jsonObject.getInt("waitingCount");
                        }
                        catch (Exception e)
                        {
                        }
                        adLevelDetails.add(adLevelDetail);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (JSONException e)
            {
            }
            // The single waiting count is copied onto every level; for example records giving 3
            // and then nothing leave every level with 3, while 0 or a missing key leaves all
            // levels untouched.
            if (waitingCount > 0)
            {
                for (int i = 0; i < adLevelDetails.size(); i++)
                    adLevelDetails.get(i).setWaitingAlertsCount(waitingCount);
            }
            return adLevelDetails;
        }


        /**
         * Each record needs all eleven listed keys, the discount values as integers; a record
         * missing one is skipped, and the others array is optional.
         */
        public ArrayList<UserLevelDetail> parseUserLevels(String jsonResponse)
        {
            ArrayList<UserLevelDetail> userLevelDetails = new ArrayList<>();
            try
            {
                JSONArray mainJsonArray = new JSONArray(jsonResponse);

                for (int i = 0; i < mainJsonArray.length(); i++)
                {
                    try
                    {
                        JSONObject jsonObject = mainJsonArray.getJSONObject(i);
                        UserLevelDetail userLevelDetail = new UserLevelDetail(jsonObject.getString("id"));
                        userLevelDetail.setTitle(jsonObject.getString("title"));
                        userLevelDetail.setAdsLevel(jsonObject.getString("adsLevel"));
                        userLevelDetail.setActiveDays(jsonObject.getInt("activeDays"));
                        userLevelDetail.setMaxAds(jsonObject.getInt("maxAdses"));
                        userLevelDetail.setPrice(jsonObject.getString("price"));
                        userLevelDetail.setWaitingLists(jsonObject.getInt("maxWaitingList"));
                        userLevelDetail.setPaySKU(jsonObject.getString("payString"));
                        userLevelDetail.setDiscounts3Months(jsonObject.getInt("discountThreeMonth"));
                        userLevelDetail.setDiscounts6Months(jsonObject.getInt("discountSixMonth"));
                        userLevelDetail.setDiscounts12Months(jsonObject.getInt("discountOneYear"));
                        try
                        {
                            JSONArray others = jsonObject.getJSONArray("others");
                            for (int k = 0; k < others.length(); k++)
                            {
                                userLevelDetail.addProperty(others.getString(k));
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        userLevelDetails.add(userLevelDetail);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (JSONException e)
            {
            }
            return userLevelDetails;
        }


        /**
         * Always returns exactly one element. If the text is not a JSON object it is the
         * placeholder with id 0; if a later key is missing it is the partly filled object built up
         * to that key.
         */
        public ArrayList<AdEditDetail> parseAdEdit(String jsonResult)
        {
            ArrayList<AdEditDetail> results = new ArrayList<>();
            AdEditDetail adDetail = new AdEditDetail("0");
            try
            {
                JSONObject jsonObject = new JSONObject(jsonResult);
                adDetail = new AdEditDetail(jsonObject.getString("id"));
                adDetail.setBrandName(DisplayTools.formatText(jsonObject.getString("brandName")));
                adDetail.setBrandId(jsonObject.getString("brandId"));
                adDetail.setModelName(jsonObject.getString("modelName"));
                adDetail.setModelId(jsonObject.getString("modelId"));
                adDetail.setCityName(DisplayTools.formatText(jsonObject.getString("province")));
                adDetail.setCityId(jsonObject.getString("provinceId"));
                adDetail.setSubCityName(DisplayTools.formatText(jsonObject.getString("neighborhood")));
                adDetail.setSubCityId(jsonObject.getString("neighborhoodId"));
                // The description goes through formatDescription rather than formatText, unlike
                // the other text fields.
                adDetail.setDescription(DisplayTools.formatDescription(jsonObject.getString("otherInfo")));
                adDetail.setContact(DisplayTools.formatText(jsonObject.getString("tel")));
                adDetail.setPubDate(DisplayTools.formatText(jsonObject.getString("pubDate")));
                adDetail.setPrice(DisplayTools.formatText(jsonObject.getString("price")));
                adDetail.setYearName(DisplayTools.formatText(jsonObject.getString("yearOfBirth")));
                adDetail.setUsage(DisplayTools.formatText(jsonObject.getString("usageKm")));

                // "firstHand" maps to SEFR and "draft" to HAVALE; any other value, including
                // "secondHand", maps to KARKARDE. These are the same strings fetchFiltered
                // sends.
                switch (jsonObject.getString("usageType"))
                {
                    case "firstHand":
                        adDetail.setUsageType(DynamicListUsageType.EUsageType.SEFR);
                        break;
                    case "draft":
                        adDetail.setUsageType(DynamicListUsageType.EUsageType.HAVALE);
                        break;
                    default:
                        adDetail.setUsageType(DynamicListUsageType.EUsageType.KARKARDE);
                }

                adDetail.setBodyColorName(DisplayTools.formatText(jsonObject.getString("bodyColor")));
                adDetail.setBodyColorId(jsonObject.getString("bodyColorId"));
                adDetail.setColorConditionName(DisplayTools.formatText(jsonObject.getString("bodyType")));
                adDetail.setColorConditionId(jsonObject.getString("bodyTypeId"));
                adDetail.setInnerColorName(DisplayTools.formatText(jsonObject.getString("innerColor")));
                adDetail.setInnerColorId(jsonObject.getString("innerColorId"));
                adDetail.setGearboxType(DisplayTools.formatText(jsonObject.getString("griboxType")));
                adDetail.setGearboxId(jsonObject.getString("griboxId"));
                adDetail.setFuelType(DisplayTools.formatText(jsonObject.getString("fuelType")));
                adDetail.setFuelId(jsonObject.getString("fuelId"));
                adDetail.setPlateName(jsonObject.getString("plateName"));
                adDetail.setPlateId(jsonObject.getString("plateId"));
                adDetail.setAdLink(jsonObject.getString("link"));
                adDetail.setVisitCount(DisplayTools.formatText(jsonObject.getString("visit")));

                // setNaghdi receives the inverse of installmentSale, so an installment sale gives
                // false.
                adDetail.setNaghdi(!jsonObject.getBoolean("installmentSale"));

                adDetail.setAdLevelName(DisplayTools.formatText(jsonObject.getString("adsLevel")));
                adDetail.setAdLevel(jsonObject.getInt("adsLevelId"));
                adDetail.setStatus(jsonObject.getString("status"));
                adDetail.setExpireDate(DisplayTools.formatText(jsonObject.getString("expireDate")));
                adDetail.setRemainedUpdates(jsonObject.getInt("remainUpdates"));
                String paid = jsonObject.getString("showStatuse");
                adDetail.setPaid(paid.equals("yes"));

                // images is required; a missing array throws and returns the object without
                // images. Blank entries in it are skipped.
                JSONArray pictures = jsonObject.getJSONArray("images");
                for(int i = 0; i < pictures.length(); i++)
                {
                    String image = pictures.getString(i);
                    if (!DisplayTools.isBlank(image))
                        adDetail.addImageAddress(image);
                }
            }
            catch (JSONException e)
            {
            }
            results.add(adDetail);
            return results;
        }


        /**
         * Each record needs id, title and date; the first record missing one ends the list.
         */
        public ArrayList<NotificationDetails> parseNotifications(String jsonResponse)
        {
            ArrayList<NotificationDetails> notificationDetailsList = new ArrayList<>();
            try
            {
                JSONArray mainJsonArray = new JSONArray(jsonResponse);

                for (int i = 0; i < mainJsonArray.length(); i++)
                {
                    JSONObject jsonObject = mainJsonArray.getJSONObject(i);
                    NotificationDetails notificationDetails = new NotificationDetails(jsonObject.getString("id"));
                    notificationDetails.setTitle(jsonObject.getString("title"));
                    notificationDetails.setDate(jsonObject.getString("date"));
                    notificationDetailsList.add(notificationDetails);
                }
            }
            catch (JSONException e)
            {
            }
            return notificationDetailsList;
        }


        /**
         * Parses a single object into a list of zero or one element; the text key goes to the
         * subtitle and body to the body.
         */
        public ArrayList<NotificationDetails> parseNotificationDetails(String jsonResponse)
        {
            ArrayList<NotificationDetails> notificationDetailsList = new ArrayList<>();
            try
            {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                NotificationDetails notificationDetails = new NotificationDetails(jsonObject.getString("id"));
                notificationDetails.setTitle(jsonObject.getString("title"));
                notificationDetails.setDate(jsonObject.getString("date"));
                notificationDetails.setSubtitle(jsonObject.getString("text"));
                notificationDetails.setBody(jsonObject.getString("body"));
                notificationDetailsList.add(notificationDetails);
            }
            catch (JSONException e)
            {
            }
            return notificationDetailsList;
        }


        /**
         * Each record needs id, level, image and link; a missing key ends the list at that record.
         */
        public ArrayList<AdverInfo> parseAdvers(String jsonResponse)
        {
            ArrayList<AdverInfo> adverInfos = new ArrayList<>();
            try
            {
                JSONArray mainJsonArray = new JSONArray(jsonResponse);

                for (int i = 0; i < mainJsonArray.length(); i++)
                {
                    JSONObject jsonObject = mainJsonArray.getJSONObject(i);
                    AdverInfo adverInfo = new AdverInfo(jsonObject.getString("id"));
                    adverInfo.setLevel(jsonObject.getString("level"));
                    adverInfo.setImageAddress(jsonObject.getString("image"));
                    adverInfo.setLink(jsonObject.getString("link"));
                    adverInfos.add(adverInfo);
                }
            }
            catch (JSONException e)
            {
            }
            return adverInfos;
        }

        /**
         * adsCount must be an integer or numeric string for the record to parse; the first bad
         * record ends the list.
         */
        public ArrayList<CarShowInfo> parseCarShows(String jsonResponse)
        {
            ArrayList<CarShowInfo> carShowInfos = new ArrayList<>();
            try
            {
                JSONArray mainJsonArray = new JSONArray(jsonResponse);

                for (int i = 0; i < mainJsonArray.length(); i++)
                {
                    JSONObject jsonObject = mainJsonArray.getJSONObject(i);
                    CarShowInfo carShowInfo = new CarShowInfo(jsonObject.getString("id"));
                    carShowInfo.setTitle(jsonObject.getString("dealerName"));
                    carShowInfo.setImageAddress(jsonObject.getString("logoPath"));
                    carShowInfo.setModeratorName(jsonObject.getString("moderatorName"));
                    carShowInfo.setOwnerName(jsonObject.getString("ownerName"));
                    carShowInfo.setAddress(jsonObject.getString("adress"));
                    carShowInfo.setContacts(jsonObject.getString("tels"));
                    carShowInfo.setInfo(jsonObject.getString("info"));
                    carShowInfo.setCity(jsonObject.getString("province"));
                    carShowInfo.setAdsCount(jsonObject.getInt("adsCount"));
                    carShowInfos.add(carShowInfo);
                }
            }
            catch (JSONException e)
            {
            }
            return carShowInfos;
        }

        /**
         * Uses CarShowInfo objects holding only id and title, exposed as SimpleItem.
         */
        public ArrayList<SimpleItem> parseCarShowTypes(String jsonResponse)
        {
            ArrayList<SimpleItem> carShowTypes = new ArrayList<>();
            try
            {
                JSONArray mainJsonArray = new JSONArray(jsonResponse);

                for (int i = 0; i < mainJsonArray.length(); i++)
                {
                    JSONObject jsonObject = mainJsonArray.getJSONObject(i);
                    SimpleItem item = new CarShowInfo(jsonObject.getString("id"));
                    item.setTitle(jsonObject.getString("title"));
                    carShowTypes.add(item);
                }
            }
            catch (JSONException e)
            {
            }
            return carShowTypes;
        }
    }


    /**
     * Every path sets status before returning. ONLINE mode fetches targetUrl. Any other mode reads
     * the cached file at filePath, but only when writeToFile is true; otherwise it gives FAIL and
     * "". An error status (not found, server error) gives FAIL and "". A timeout gives
     * SLOW_CONNECTION, and any other exception gives FAIL; in both cases the text read so far
     * (possibly "") is returned.
     */
    private String downloadText(String targetUrl, String filePath, boolean writeToFile)
    {
        InputStream inputStream = null;
        String stringResult = "";
        try
        {
            if (downloadType == InternetManager.EDownloadType.ONLINE)
            {
                // A new client is built per call with 30 s connect and 60 s read timeouts and no
                // response cache, so each call reaches the server.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder = builder.connectTimeout(30, TimeUnit.SECONDS);
                builder = builder.readTimeout(60, TimeUnit.SECONDS);
                builder.cache(null);
                OkHttpClient okHttpClient = builder.build();

                Request.Builder builderNew = new Request.Builder();
                builderNew.url(targetUrl);

                Request request = builderNew.build();
                okhttp3.Call call = okHttpClient.newCall(request);
                okhttp3.Response response = call.execute();
                // The body stream is taken before the success check so that the finally block
                // closes it on error replies too.
                inputStream = response.body().byteStream();
                if (!response.isSuccessful())
                {
                    status = InternetManager.EResultStatus.FAIL;
                    return "";
                }
            }
            else if (writeToFile)
                inputStream = new FileInputStream(new File(filePath));
            else
            {
                status = InternetManager.EResultStatus.FAIL;
                return "";
            }

            // Lines are joined without separators, so a reply of a, newline, b becomes ab, which
            // JSON and number parsing tolerate.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String tempStr;
            StringBuffer buffer = new StringBuffer();
            while ((tempStr = bufferedReader.readLine()) != null)
            {
                buffer.append(tempStr);
                // Cancellation is checked only between lines, so a blocked connect or read is not
                // interrupted.
                if (cancelled)
                    break;
            }
            stringResult = buffer.toString();
            bufferedReader.close();

            // A cancelled read reports FAIL and returns the partial text, and the cache file is
            // not rewritten.
            if (cancelled)
            {
                status = InternetManager.EResultStatus.FAIL;
                return stringResult;
            }

            // The cache is overwritten only after a complete read; in offline mode this writes the
            // file's own contents back to it.
            if (writeToFile)
            {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(filePath), false));
                bufferedWriter.write(stringResult);
                bufferedWriter.flush();
                bufferedWriter.close();
            }

            status = InternetManager.EResultStatus.SUCCESS;
            return stringResult;
        }
        catch (SocketTimeoutException e)
        {
            status = InternetManager.EResultStatus.SLOW_CONNECTION;
            return stringResult;
        }
        catch (Exception e)
        {
            status = InternetManager.EResultStatus.FAIL;
            return stringResult;
        }
        finally
        {
            // inputStream is still null if the failure came before it was assigned; the empty
            // catch absorbs that case.
            try
            {
                inputStream.close();
            }
            catch (Exception e)
            {
            }
        }
    }


    /**
     * Same status, cancellation and caching rules as downloadText, but ONLINE requests can carry a
     * multipart form. Pairs in inputList become text fields and pairs in imagesList become file
     * parts, with the second value as the local path. With no form body it sends a plain GET.
     */
    private String requestText(String targetUrl, String filePath, List<Pair<String, String>> inputList, boolean writeToFile, List<Pair<String, String>> imagesList)
    {
        // Images make read and write timeouts 200 s instead of 60 s.
        boolean uploadImages = imagesList != null && imagesList.size() > 0;

        InputStream inputStream = null;
        String stringResult = "";
        try
        {
            if (downloadType == InternetManager.EDownloadType.ONLINE)
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder = builder.connectTimeout(40, TimeUnit.SECONDS);
                builder = builder.readTimeout(uploadImages ? 200 : 60, TimeUnit.SECONDS);
                builder = builder.writeTimeout(uploadImages ? 200 : 60, TimeUnit.SECONDS);
                builder.cache(null);
                OkHttpClient okHttpClient = builder.build();

                MultipartBody requestBody = null;
                // Images are attached only inside this block, so they are sent only when inputList
                // is non-null.
                if (inputList != null)
                {
                    MultipartBody.Builder builderRequestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (int i = 0; i < inputList.size(); i++)
                        builderRequestBody.addFormDataPart(inputList.get(i).first, inputList.get(i).second);
                    if (uploadImages)
                    {
                        // Every file is labelled image/png whatever its real type, with the file
                        // name taken from its path.
                        MediaType fileType = MediaType.parse("image/png");
                        for (int i = 0; i < imagesList.size(); i++)
                        {
                            File file = new File(imagesList.get(i).second);
                            builderRequestBody.addFormDataPart(imagesList.get(i).first, file.getName(), RequestBody.create(fileType, file));
                        }
                    }
                    // OkHttp refuses to build a multipart body with no parts, so an empty field
                    // list leaves requestBody null; an unfiltered fetchFiltered thus goes out as a
                    // GET.
                    try
                    {
                        requestBody = builderRequestBody.build();
                    }
                    catch (Exception e)
                    {
                    }
                }

                Request.Builder builderNew = new Request.Builder();
                builderNew.url(targetUrl);
                // POST when a form body was built, GET otherwise.
                Request request = requestBody == null ? builderNew.build() : builderNew.post(requestBody).build();
                okhttp3.Call call = okHttpClient.newCall(request);

                okhttp3.Response response = call.execute();
                // Taken before the success check so that finally closes the stream on error
                // replies as well.
                inputStream = response.body().byteStream();
                if (!response.isSuccessful())
                {
                    status = InternetManager.EResultStatus.FAIL;
                    return "";
                }
            }
            else if (writeToFile)
                inputStream = new FileInputStream(new File(filePath));
            else
            {
                status = InternetManager.EResultStatus.FAIL;
                return "";
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String tempStr;
            StringBuffer buffer = new StringBuffer();
            // Lines are concatenated without separators, and the cancel flag is polled after each
            // line.
            while ((tempStr = bufferedReader.readLine()) != null)
            {
                buffer.append(tempStr);
                if (cancelled)
                    break;
            }
            stringResult = buffer.toString();
            bufferedReader.close();

            // Partial text from a cancelled read is returned with FAIL and is never written to the
            // cache.
            if (cancelled)
            {
                status = InternetManager.EResultStatus.FAIL;
                return stringResult;
            }

            // Overwrites the cache file; the finally block closes the writer even if writing
            // throws.
            if (writeToFile)
            {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(filePath), false));
                try
                {
                    bufferedWriter.write(stringResult);
                    bufferedWriter.flush();
                }
                finally
                {
                    bufferedWriter.close();
                }
            }

            status = InternetManager.EResultStatus.SUCCESS;
            return stringResult;
        }
        catch (SocketTimeoutException e)
        {
            status = InternetManager.EResultStatus.SLOW_CONNECTION;
            return stringResult;
        }
        catch (Exception e)
        {
            status = InternetManager.EResultStatus.FAIL;
            return stringResult;
        }
        finally
        {
            // inputStream may still be null when an exception occurred before it was set; the
            // catch absorbs it.
            try
            {
                inputStream.close();
            }
            catch (Exception e)
            {
            }
        }
    }


    /**
     * Sends the request and returns the response text. Filters go as form
     * fields, not in the URL. A null filter, or one with noFilter set, sends an empty field list.
     */
    private String fetchFiltered(String targetUrl)
    {
        List<Pair<String, String>> inputs = new ArrayList<>();
        // A non-null filter with noFilter set sends no fields, the same as no filter.
        if (filter != null && !filter.noFilter)
        {
            if (!TextUtils.isEmpty(filter.cityId))
                inputs.add(new Pair<>("province", filter.cityId));
            if (!TextUtils.isEmpty(filter.subCityId))
                inputs.add(new Pair<>("neighborhood", filter.subCityId));
            // Flag-style fields: their presence marks the option, and the value fake is sent only
            // because a form part needs some value.
            if (filter.hasImage)
                inputs.add(new Pair<>("withPic", "fake"));
            if (filter.isAghsati)
                inputs.add(new Pair<>("installment", "fake"));
            if (!TextUtils.isEmpty(filter.brandId))
                inputs.add(new Pair<>("brand", filter.brandId));
            if (!TextUtils.isEmpty(filter.modelId))
                inputs.add(new Pair<>("model", filter.modelId));
            if (!TextUtils.isEmpty(filter.fromYear))
                inputs.add(new Pair<>("fromYear", filter.fromYear));
            if (!TextUtils.isEmpty(filter.toYear))
                inputs.add(new Pair<>("toYear", filter.toYear));
            // A price of 0 means no bound, so for example a fromPrice of 0 with a toPrice of 500
            // sends only toPrice.
            if (!filter.fromPrice.equals("0"))
                inputs.add(new Pair<>("fromPrice", filter.fromPrice));
            if (!filter.toPrice.equals("0"))
                inputs.add(new Pair<>("toPrice", filter.toPrice));

            // SEFR sends firstHand and any other non-KARKARDE type sends draft, matching what
            // parseAdEdit reads back.
            if (filter.usageType != DynamicListUsageType.EUsageType.KARKARDE)
                inputs.add(new Pair<>("usageType", filter.usageType == DynamicListUsageType.EUsageType.SEFR ? "firstHand" : "draft"));
            else
            {
                // KARKARDE sends secondHand only when a usage bound is set. For example fromUsage
                // 0 and toUsage 50000 sends toUsage plus secondHand, while both at 0 sends no
                // usageType at all.
                boolean hasKarkardeFilters = false;
                if (!filter.fromUsage.equals("0"))
                {
                    inputs.add(new Pair<>("fromUsage", filter.fromUsage));
                    hasKarkardeFilters = true;
                }
                if (!filter.toUsage.equals("0"))
                {
                    inputs.add(new Pair<>("toUsage", filter.toUsage));
                    hasKarkardeFilters = true;
                }
                if (hasKarkardeFilters)
                    inputs.add(new Pair<>("usageType", "secondHand"));
            }

            if (!TextUtils.isEmpty(filter.chassisId))
                inputs.add(new Pair<>("chassisType", filter.chassisId));
            if (!TextUtils.isEmpty(filter.gearBoxId))
                inputs.add(new Pair<>("griboxType", filter.gearBoxId));
            if (!TextUtils.isEmpty(filter.fuelTypeId))
                inputs.add(new Pair<>("fuelType", filter.fuelTypeId));

            // Always sent when a filter applies, as the enum position plus one, so the first
            // plateType constant is sent as 1.
            inputs.add(new Pair<>("plateType", String.valueOf(filter.plateType.ordinal() + 1)));

            if (!TextUtils.isEmpty(filter.bodyStatusId))
                inputs.add(new Pair<>("bodyType", filter.bodyStatusId));
            if (!TextUtils.isEmpty(filter.bodyColorId))
                inputs.add(new Pair<>("bodyColor", filter.bodyColorId));
        }
        // Empty path and no cache write, so filtered results are never cached and a non-ONLINE
        // download type gives FAIL.
        return requestText(targetUrl, "", inputs, false, null);
    }


    /**
     * Builds base link/page/size, for example base/2/20 for page 2 of 20, then posts the filter
     * fields.
     */
    private String fetchAdsList(String pageNo, String pageLimit)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_ads_list));
        urlLink = String.format(Locale.ENGLISH, "%s/%s/%s", urlLink, pageNo, pageLimit);
        return fetchFiltered(urlLink);
    }


    /**
     * Uses the list link with page 0, size Integer.MAX_VALUE (2147483647) and a fixed 1, adding
     * /mobile only when a user is logged in with a non-empty mobile. fetchData expects the reply
     * to be a bare integer.
     */
    private String fetchAdsCount()
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_ads_list));
        UserSession userSession = new UserSession(context);
        userSession.loadPreferences();
        urlLink = String.format(Locale.ENGLISH, "%s/0/%d/1%s", urlLink, Integer.MAX_VALUE, userSession.isLoggedIn() && !userSession.getMobile().isEmpty() ? "/" + userSession.getMobile() : "");
        return fetchFiltered(urlLink);
    }


    /**
     * Plain uncached GET of base/adId; the reply is one JSON object for parseAdEdit.
     */
    private String fetchAdDetails(String adId)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_ads_details));
        urlLink = String.format(Locale.ENGLISH, "%s/%s", urlLink, adId);
        return downloadText(urlLink, "", false);
    }


    /**
     * An empty id selects the new-ad link; otherwise the edit link with /id appended is passed
     * through buildLink. Fields come from params and images from extraParams, as set by setParams.
     */
    private String submitAd(String adId)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_ads_new));
        if (!TextUtils.isEmpty(adId))
            urlLink = FileManager.buildLink(context, String.format(Locale.ENGLISH, "%s/%s", context.getString(R.string.links_ads_edit), adId));
        return requestText(urlLink, "", params, false, extraParams);
    }


    /**
     * Posts mobile and password and caches the reply in the profile file userAds, so a non-ONLINE
     * download type reads the last saved list instead of the network.
     */
    private String fetchUserAds(String userPhone, String md5Password)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_user_ads_list));
        String filePath = FileManager.getFilePath(context, "userAds", FileManager.EFolderType.PROFILE, false);
        List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("mobile", userPhone));
        parameters.add(new Pair<>("password", md5Password));
        return requestText(urlLink, filePath, parameters, true, null);
    }


    /**
     * The URL puts the ad type before the ad id, opposite to the argument order; for example id 7
     * and type x give base/x/7.
     */
    private String fetchAdLevels(String adId, String adType)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_user_ad_levels));
        urlLink = String.format(Locale.ENGLISH, "%s/%s/%s", urlLink, adType, adId);
        return downloadText(urlLink, "", false);
    }


    /**
     * Posts only the mobile as a form field; uncached, so a non-ONLINE download type gives FAIL.
     */
    private String fetchUserLevels(String userPhone)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_user_user_levels));
        List<Pair<String, String>> inputs = new ArrayList<>();
        inputs.add(new Pair<>("mobile", userPhone));
        return requestText(urlLink, "", inputs, false , null);
    }


    /**
     * Its reply is parsed with parseAdsList, so the status fields that parseAdsWithStatus reads
     * for user ads are not read here.
     */
    private String fetchUserParking(String userPhone, String md5Password)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_user_parking));
        // Same caching as fetchUserAds, using the file "userParking".
        String filePath = FileManager.getFilePath(context, "userParking", FileManager.EFolderType.PROFILE, false);
        List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("mobile", userPhone));
        parameters.add(new Pair<>("password", md5Password));
        return requestText(urlLink, filePath, parameters, true, null);
    }


    /**
     * Plain uncached GET of the notifications list, parsed by parseNotifications.
     */
    private String fetchNotifications()
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_notifications_list));
        return downloadText(urlLink, "", false);
    }


    /**
     * GET of base/notificationId; the reply is a single JSON object.
     */
    private String fetchNotificationDetails(String notificationId)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_notifications_details));
        urlLink = String.format(Locale.ENGLISH, "%s/%s", urlLink, notificationId);
        return downloadText(urlLink, "", false);
    }


    /**
     * Plain uncached GET; each returned record needs id, level, image and link.
     */
    private String fetchAdvers()
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_advers_list));
        return downloadText(urlLink, "", false);
    }

    /**
     * Plain uncached GET of all car shows, parsed by parseCarShows.
     */
    private String fetchCarShows()
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_car_shows_list));
        return downloadText(urlLink, "", false);
    }

    /**
     * GET of base/siteId; the reply uses the same ad record format as the main ads list.
     */
    private String fetchCarShowAds(String siteId)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_car_show_ads_list));
        urlLink = String.format(Locale.ENGLISH, "%s/%s", urlLink, siteId);
        return downloadText(urlLink, "", false);
    }

    /**
     * Plain uncached GET; records need only id and title.
     */
    private String fetchCarShowTypes()
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_car_show_types));
        return downloadText(urlLink, "", false);
    }

    /**
     * Field names differ from argument names: subject is sent as title and mobile as tel. The
     * reply is read with parseInt.
     */
    private String sendContactUs(String fullName, String email, String mobile, String subject, String message)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_contact_us));
        List<Pair<String, String>> inputs = new ArrayList<>();
        inputs.add(new Pair<>("fullName", fullName));
        inputs.add(new Pair<>("title", subject));
        inputs.add(new Pair<>("email", email));
        inputs.add(new Pair<>("tel", mobile));
        inputs.add(new Pair<>("message", message));
        return requestText(urlLink, "", inputs, false, null);
    }

    /**
     * adId is added only when payType is exactly ads; levelTitle goes out as level and
     * paymentOption as paymentId.
     */
    private String buildPayByAppRequest(String userPhone, String payType, String adId, String levelTitle, String paymentOption)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_pay_by_app));
        List<Pair<String, String>> inputs = new ArrayList<>();
        inputs.add(new Pair<>("mobile", userPhone));
        inputs.add(new Pair<>("type", payType));
        if (payType.equals("ads"))
            inputs.add(new Pair<>("adId", adId));
        inputs.add(new Pair<>("level", levelTitle));
        inputs.add(new Pair<>("paymentId", paymentOption));
        return requestText(urlLink, "", inputs, false, null);
    }

    /**
     * The logo is uploaded as a file part only when a path is given; an empty path leaves the file
     * list empty, so the short 60 s timeouts apply.
     */
    private String sendCarShowRegister(String type, String title, String adminName, String address, String contacts, String info, String logoFile, String mobile)
    {
        String urlLink = FileManager.buildLink(context, context.getString(R.string.links_car_show_register));
        List<Pair<String, String>> inputs = new ArrayList<>();
        inputs.add(new Pair<>("type", type));
        inputs.add(new Pair<>("dealerName", title));
        inputs.add(new Pair<>("moderatorName", adminName));
        inputs.add(new Pair<>("adress", address));
        inputs.add(new Pair<>("tels", contacts));
        inputs.add(new Pair<>("info", info));
        inputs.add(new Pair<>("mobile", mobile));
        List<Pair<String, String>> files = new ArrayList<>();
        if (!TextUtils.isEmpty(logoFile))
            files.add(new Pair<>("logo", logoFile));
        return requestText(urlLink, "", inputs, false, files);
    }


    /**
     * Set by cancelDownload, cleared in onPreExecute, and polled by the read loops in downloadText
     * and requestText.
     */
    private boolean cancelled = false;

    /**
     * Does not cancel the AsyncTask itself, so onPostExecute still runs and the listener gets FAIL
     * with whatever was parsed from the partial text.
     */
    public void cancelDownload()
    {
        cancelled = true;
    }
}
