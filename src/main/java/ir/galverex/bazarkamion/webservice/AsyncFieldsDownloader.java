/*
 * Downloads or reads from cache a JSON list of lookup items (brands, colors, cities, reasons and
 * so on) and hands it to a FieldsListener. Each call runs through buildItems, which picks a link
 * tail and a cache file name from the EDataType. readResponse then gets the JSON either online
 * (saving it to the cache file) or from that cache file, and ItemParser turns it into SimpleItem
 * or ModelYear objects. Results go through deliverResult together with the status left by
 * readResponse and the caller's key. As an AsyncTask the work runs in the background, while
 * loadFields does it on the calling thread.
 */
package ir.galverex.bazarkamion.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.ad_new.ModelYear;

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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first String parameter is the parent id. The Object result is the item list passed on by
 * onPostExecute.
 */
public class AsyncFieldsDownloader extends AsyncTask<String, Void, Object>
{
    public interface FieldsListener
    {
        /**
         * key is the value given to setKey, passed back unchanged; data is empty after a download
         * or parse failure and null for ALL.
         */
        void onFieldsLoaded(String key, EDataType type, InternetManager.EResultStatus status, ArrayList<SimpleItem> data);
    }
    public enum EDataType
    {
        ALL,
        BODY_TYPES,
        BRANDS,
        CHASSIS_TYPES,
        COLORS,
        FUEL_TYPES,
        GEARBOX_TYPES,
        MODELS_YEARS,
        USAGE_TYPES,
        CITIES,
        SUB_CITIES,
        DELETE_REASONS,
        REPORT_REASONS,
    }
    /**
     * Indexed by EDataType ordinal, so the order must match the enum exactly, with ALL at index 0
     * mapping to "".
     */
    public static final String FIELD_NAMES[] = {
            "",
            "bodyTypes",
            "brands",
            "chassisTypes",
            "colors",
            "fuelTypes",
            "gearBoxTypes",
            "modelsYears",
            "usageTypes",
            "cities",
            "subCities",
            "deleteReasons",
            "reportReasons",
    };
    final EDataType type;
    final Context context;
    /**
     * Written by readResponse or buildItems during the fetch and read later by deliverResult, so
     * it belongs to the last fetch.
     */
    InternetManager.EResultStatus status;
    InternetManager.EDownloadType downloadType;
    FieldsListener listener = null;
    /**
     * Checked after each line read; once set, reading ends, status becomes FAIL and the cache is
     * not written.
     */
    boolean stopped = false;
    String key;
    @Override
    protected Object doInBackground(String... params)
    {
        // Runs on the worker thread; onPostExecute then delivers the list on the main thread.
        return fetchItems(params);
    }
    @Override
    protected void onPostExecute(Object result)
    {
        deliverResult((List) result);
    }
    public AsyncFieldsDownloader(Context context, EDataType type, InternetManager.EDownloadType downloadTYpe, FieldsListener listener)
    {
        this.context = context;
        this.type = type;
        this.downloadType = downloadTYpe;
        this.listener = listener;
        this.key = "";
    }
    /**
     * Does the whole fetch, including any network call, synchronously on the calling thread and
     * delivers the result there.
     */
    public void loadFields(String parentId)
    {
        deliverResult(buildItems(type, parentId));
    }
    protected List<? extends SimpleItem> fetchItems(String... items)
    {
        // With no parameters the parent id is "".
        return buildItems(type, items.length > 0 ? items[0] : "");
    }
    public void setKey(String key)
    {
        this.key = key;
    }
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Cleared before each execute so a previous stop does not cut the new read short.
        stopped = false;
    }
    protected void deliverResult(List<? extends SimpleItem> items)
    {
        // The cast holds because both parsers return ArrayLists and ModelYear is a SimpleItem;
        // null for ALL is passed through as null.
        if (listener != null)
            listener.onFieldsLoaded(key, type, status, (ArrayList<SimpleItem>) items);
    }
    /**
     * Returns the raw JSON text, or "" on failure, and always sets status to SUCCESS, FAIL or
     * SLOW_CONNECTION.
     */
    private String readResponse(String urlAddress, String cacheAddress, boolean cacheEnabled)
    {
        InputStream is = null;
        String jsonString = "";
        try
        {
            if (downloadType == InternetManager.EDownloadType.ONLINE)
            {
                // client with 30 and 60 second timeouts
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30L, TimeUnit.SECONDS)
                        .readTimeout(60L, TimeUnit.SECONDS)
                        .cache(null)
                        .build();
                Request request = new Request.Builder().url(urlAddress).build();
                // A blocking call, so readResponse must not run on the main thread when
                // downloadType is ONLINE.
                Response response = client.newCall(request).execute();
                is = response.body().byteStream();
                // An error status fails and leaves the cache as it was.
                if (!response.isSuccessful())
                {
                    status = InternetManager.EResultStatus.FAIL;
                    return "";
                }
            }
            else
            {
                // Offline mode needs a cache, so uncached types (CITIES, SUB_CITIES) fail at once.
                if (!cacheEnabled)
                {
                    status = InternetManager.EResultStatus.FAIL;
                    return "";
                }
                is = new FileInputStream(new File(cacheAddress));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines are joined without newlines, which does not affect the JSON parse.
                sb.append(line);
                if (stopped)
                    break;
            }
            jsonString = sb.toString();
            reader.close();
            if (stopped)
            {
                status = InternetManager.EResultStatus.FAIL;
            }
            else
            {
                // The cache is overwritten, not appended, and only after a complete online read.
                if (cacheEnabled && downloadType == InternetManager.EDownloadType.ONLINE)
                {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(cacheAddress), false));
                    try
                    {
                        bw.write(jsonString);
                        bw.flush();
                    }
                    finally
                    {
                        bw.close();
                    }
                }
                status = InternetManager.EResultStatus.SUCCESS;
            }
        }
        catch (SocketTimeoutException e)
        {
            // A connect or read timeout gives SLOW_CONNECTION, and jsonString stays "" because it
            // is assigned only after the loop.
            status = InternetManager.EResultStatus.SLOW_CONNECTION;
        }
        catch (Exception e)
        {
            status = InternetManager.EResultStatus.FAIL;
        }
        finally
        {
            try
            {
                // is may still be null if the request failed early; the resulting exception is
                // swallowed along with any close error.
                is.close();
            }
            catch (Exception e)
            {
            }
        }
        return jsonString;
    }
    private List<? extends SimpleItem> buildItems(EDataType type, String parentId)
    {
        ItemParser parser = new ItemParser();
        String linkTail = "";
        String cacheName = "";
        // The cache name is the field name plus the parent id. For example, BRANDS with "" caches as
        // "brands", and MODELS_YEARS with "12" caches as "modelsYears12" and fetches "<models
        // link>/12".
        boolean cacheEnabled = true;
        // For example, BRANDS with parent "" caches as "brands"; SUB_CITIES with "5" fetches "<sub
        // cities link>/5" without caching.
        switch (type)
        {
            // ALL has no link, so the empty check below makes it fail with a null list.
            case ALL:
                linkTail = "";
                cacheName = "";
                break;
            case BODY_TYPES:
                linkTail = context.getString(R.string.links_body_types);
                cacheName = FIELD_NAMES[EDataType.BODY_TYPES.ordinal()] + parentId;
                break;
            case BRANDS:
                linkTail = context.getString(R.string.links_brands);
                cacheName = FIELD_NAMES[EDataType.BRANDS.ordinal()] + parentId;
                break;
            case CHASSIS_TYPES:
                linkTail = context.getString(R.string.links_chassis_types);
                cacheName = FIELD_NAMES[EDataType.CHASSIS_TYPES.ordinal()] + parentId;
                break;
            case COLORS:
                linkTail = context.getString(R.string.links_colors);
                cacheName = FIELD_NAMES[EDataType.COLORS.ordinal()] + parentId;
                break;
            case FUEL_TYPES:
                linkTail = context.getString(R.string.links_fuel_types);
                cacheName = FIELD_NAMES[EDataType.FUEL_TYPES.ordinal()] + parentId;
                break;
            case GEARBOX_TYPES:
                linkTail = context.getString(R.string.links_gearbox_types);
                cacheName = FIELD_NAMES[EDataType.GEARBOX_TYPES.ordinal()] + parentId;
                break;
            case MODELS_YEARS:
                linkTail = String.format(Locale.ENGLISH, "%s/%s", context.getString(R.string.links_models), parentId);
                cacheName = FIELD_NAMES[EDataType.MODELS_YEARS.ordinal()] + parentId;
                break;
            case USAGE_TYPES:
                linkTail = context.getString(R.string.links_usage_types);
                cacheName = FIELD_NAMES[EDataType.USAGE_TYPES.ordinal()] + parentId;
                break;
            case CITIES:
                linkTail = context.getString(R.string.links_cities_list);
                cacheName = FIELD_NAMES[EDataType.CITIES.ordinal()] + parentId;
                // CITIES is always fetched fresh and never written to disk.
                cacheEnabled = false;
                break;
            case SUB_CITIES:
                linkTail = String.format(Locale.ENGLISH, "%s/%s", context.getString(R.string.links_sub_cities_list), parentId);
                cacheName = FIELD_NAMES[EDataType.SUB_CITIES.ordinal()] + parentId;
                cacheEnabled = false;
                break;
            case DELETE_REASONS:
                linkTail = context.getString(R.string.links_delete_reasons);
                cacheName = FIELD_NAMES[EDataType.DELETE_REASONS.ordinal()] + parentId;
                break;
            case REPORT_REASONS:
                linkTail = context.getString(R.string.links_ads_report_reasons);
                cacheName = FIELD_NAMES[EDataType.REPORT_REASONS.ordinal()] + parentId;
                break;
        }
        if (TextUtils.isEmpty(linkTail))
        {
            status = InternetManager.EResultStatus.FAIL;
            return null;
        }
        // The full URL is built from the link tail, and the cache path from the cache name in the
        // FIELDS folder.
        String urlAddress = FileManager.buildLink(context, linkTail);
        String cachePath = FileManager.getFilePath(context, cacheName,  FileManager.EFolderType.FIELDS, true);
        // Chooses the parser by this.type; both callers pass that same field, so it matches the
        // switch above.
        return this.type == EDataType.MODELS_YEARS ? parser.parseModelYears(readResponse(urlAddress, cachePath, cacheEnabled)) : parser.parseItems(readResponse(urlAddress, cachePath, cacheEnabled));
    }
    private class ItemParser
    {
        /**
         * Each item needs "id" and either "name" or "title"; "icon" is optional.
         */
        public ArrayList<SimpleItem> parseItems(String jsonString)
        {
            ArrayList<SimpleItem> result = new ArrayList<>();
            SimpleItem item;
            try
            {
                JSONArray jsonArray = new JSONArray(jsonString);
                JSONObject jsonObject;
                for (int index = 0; index < jsonArray.length(); index++)
                {
                    jsonObject = jsonArray.getJSONObject(index);
                    item = new SimpleItem(jsonObject.getString("id"));
                    try
                    {
                        item.setTitle(jsonObject.getString("name"));
                    }
                    catch (Exception e)
                    {
                        // Used only when "name" is missing; if "title" is missing too, the outer
                        // catch ends the whole parse.
                        item.setTitle(jsonObject.getString("title"));
                    }
                    try
                    {
                        item.setImageAddress(jsonObject.getString("icon"));
                    }
                    catch (Exception e){}
                    result.add(item);
                }
            }
            catch (JSONException e) {}
            return result;
        }
        /**
         * Each entry needs "id", "name" and integer "from" and "to"; the first entry missing any
         * of them ends parsing with the earlier items kept.
         */
        public ArrayList<ModelYear> parseModelYears(String jsonString)
        {
            ArrayList<ModelYear> result = new ArrayList<>();
            ModelYear item;
            try
            {
                JSONArray jsonArray = new JSONArray(jsonString);
                JSONObject jsonObject;
                for (int index = 0; index < jsonArray.length(); index++)
                {

                    jsonObject = jsonArray.getJSONObject(index);
                    item = new ModelYear(jsonObject.getString("id"));
                    item.setTitle(jsonObject.getString("name"));
                    item.setFrom(jsonObject.getInt("from"));
                    item.setTo(jsonObject.getInt("to"));
                result.add(item);
                }
            }
            catch (JSONException e) {}
            return result;
        }
    }
}
