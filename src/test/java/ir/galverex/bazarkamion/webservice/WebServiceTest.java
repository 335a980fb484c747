/*
 * Drives each of the app's downloaders against StandInServer and checks what their listeners
 * receive. The class is itself the InvocationHandler behind every listener: listener builds a
 * proxy, invoke records each call as {method name, arguments...} in calls, and answer pumps the
 * main looper until a call is present and removes the oldest. run executes a task and awaits its
 * answer, while data, user and fields build the downloaders from the current context field.
 * register and send make the users and ads the tests work on. Requests are awaited one at a time,
 * so each answer belongs to the request just made.
 */
package ir.galverex.bazarkamion.webservice;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.util.Pair;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.download.UpdateChecker;
import ir.galverex.bazarkamion.download.VersionInfo;
import ir.galverex.bazarkamion.sharedstructures.AdDetail;
import ir.galverex.bazarkamion.sharedstructures.AdEditDetail;
import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.userinterface.ad_filter.Filter;
import ir.galverex.bazarkamion.userinterface.ad_new.ModelYear;
import ir.galverex.bazarkamion.userinterface.session.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import standin.StandInServer;

import static ir.galverex.bazarkamion.tools.InternetManager.EDownloadType.OFFLINE;
import static ir.galverex.bazarkamion.tools.InternetManager.EDownloadType.ONLINE;
import static ir.galverex.bazarkamion.tools.InternetManager.EResultStatus.FAIL;
import static ir.galverex.bazarkamion.tools.InternetManager.EResultStatus.SUCCESS;
import static ir.galverex.bazarkamion.webservice.AsyncDataDownloader.EDataType.*;
import static ir.galverex.bazarkamion.webservice.AsyncUserDownloader.EDataType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each kind of request through the app's downloaders against the stand-in server (stubs/server): a recording
 * listener keeps each call it gets as {method name, arguments...}.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest implements InvocationHandler {
    /**
     * Not final because aDeadPortOrAnErrorStatusGivesFail swaps in a wrapper; the helpers read
     * this field each time they build a downloader, and JUnit gives every test a fresh instance.
     */
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by invoke, which adds, and answer, which polls and removes; the synchronized list
     * keeps each add and remove whole across threads.
     */
    final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    @Before
    public void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    @Test
    public void onlyTheSentCodeValidatesAndTheUserIsKept() throws Exception {
        String[] user = register();
        // Each expected array is the listener method name followed by its arguments.
        assertArrayEquals(new Object[]{"onEditResult", SUCCESS, true}, user(EDIT_USER_INFO, user[0], user[1], "رضا", "r@example.com", "2"));
        // The third entry of the recorded call is the UserSession handed to the listener.
        UserSession session = (UserSession) user(GET_USER_INFO, user[0], user[1])[2];
        assertEquals(asList(user[0], "رضا", "r@example.com", "2", 1, "3", false), asList(session.getMobile(), session.getFullName(),
                session.getUserEmail(), session.getCityId(), session.getLevel(), session.getRemainedAds(), session.isDealer()));
        // a wrong password reads no user
        assertEquals("", ((UserSession) user(GET_USER_INFO, user[0], "0" + user[1])[2]).getMobile());
    }

    @Test
    public void levelChangesAnswerDoneOrAPayPage() throws Exception {
        String[] user = register();
        // The first change reports true, false and an empty link; the second reports false, true
        // and a link under the server address's pay/ path.
        assertArrayEquals(new Object[]{"onLevelChanged", SUCCESS, true, false, ""}, user(USER_LEVEL_CHANGE, user[0], "1", "1"));
        Object[] pay = user(USER_LEVEL_CHANGE, user[0], "2", "3");
        assertEquals(asList("onLevelChanged", SUCCESS, false, true), asList(pay).subList(0, 4));
        // The link is the assertion message, so a failure shows what came back.
        assertTrue((String) pay[4], ((String) pay[4]).startsWith(context.getString(R.string.links_server_address) + "pay/"));
        assertArrayEquals(new Object[]{"onInstallCounter", SUCCESS, true}, user(INSTALL_COUNTER, "5.0"));
        assertArrayEquals(new Object[]{"onFirebaseToken", SUCCESS, true}, user(USER_FIREBASE_TOKEN, user[0], "token-" + user[1]));
    }

    @Test
    public void postedAdIsListedCountedDetailedAndFiltered() throws Exception {
        String[] owner = register();
        File photo = new File(context.getCacheDir(), "photo.png");
        // Known bytes let the downloaded image be compared with what was uploaded.
        Files.write(photo.toPath(), "photo bytes".getBytes());
        String id = send(owner, photo, null, "NQR");

        // With no filter, the newly sent ad is expected first in the list.
        assertEquals(id, ids(data(ADS_LIST, null, "0", "20")).get(0));
        Filter filter = new Filter();
        // reset is called before brand, model and year are set, so fields left from the
        // constructor do not narrow the search.
        filter.reset();
        filter.brandId = "7";
        filter.modelId = "702";
        filter.fromYear = "1399";
        Object[] filtered = data(ADS_LIST, filter, "0", "20");
        assertEquals(id, ids(filtered).get(0));
        assertEquals("NQR", ((AdDetail) ((List) filtered[2]).get(0)).getModelName());
        // At least one rather than exactly one, because ads sent by other tests share the same
        // brand, model and year.
        assertTrue((int) data(ADS_COUNT, filter)[2] >= 1);
        // A lower year bound of 1400 is above the 1399 the ad was sent with, so the count drops to
        // 0.
        filter.fromYear = "1400";
        assertArrayEquals(new Object[]{"onCountResult", SUCCESS, 0}, data(ADS_COUNT, filter));

        AdEditDetail details = (AdEditDetail) data(AD_DETAILS, null, id)[2];
        // These match what send posted (brand 7, model 702, neighborhood 401, plateType 1); isPaid
        // is true after the free level send gives a new ad.
        assertEquals(asList(id, "7", "702", "401", "1", true, true), asList(details.getId(), details.getBrandId(), details.getModelId(),
                details.getSubCityId(), details.getPlateId(), details.isNaghdi(), details.isPaid()));
        // the uploaded photo comes back from the image base under the name the details give
        new ImageDownloader(context, ONLINE, ImageDownloader.EImageType.NORMAL, listener(ImageDownloader.ImageCallback.class),
                FileManager.EFolderType.ADS, "slide").execute(details.getImageAddress(0));
        // The image callback gets the method name, success, the saved file path and the tag given
        // at construction.
        Object[] image = answer();
        assertEquals(asList("onImageLoaded", true, "slide"), asList(image[0], image[1], image[3]));
        assertEquals("photo bytes", new String(Files.readAllBytes(new File((String) image[2]).toPath())));
        // a name the server has no image for fails
        new ImageDownloader(context, ONLINE, ImageDownloader.EImageType.NORMAL, listener(ImageDownloader.ImageCallback.class),
                FileManager.EFolderType.ADS, "slide").execute("missing.png");
        assertArrayEquals(new Object[]{"onImageLoaded", false, null, "slide"}, answer());
    }

    @Test
    public void profileListsAreReadBackOffline() throws Exception {
        String[] owner = register();
        String id = send(owner, null, null, "NQR");
        // An edit answers the same id it was given.
        assertEquals(id, send(owner, null, id, "ویرایش شده"));
        // The park state reads false, PARK_CHANGE answers 1, and the state then reads true; a
        // later PARK_CHANGE answers 2.
        assertArrayEquals(new Object[]{"onParkCheck", SUCCESS, false}, user(PARK_CHECK, owner[0], owner[1], id));
        assertArrayEquals(new Object[]{"onParkChange", SUCCESS, 1}, user(PARK_CHANGE, owner[0], owner[1], id));
        assertArrayEquals(new Object[]{"onParkCheck", SUCCESS, true}, user(PARK_CHECK, owner[0], owner[1], id));
        for (AsyncDataDownloader.EDataType list : new AsyncDataDownloader.EDataType[]{USER_ADS_LIST, USER_PARKING}) {
            // Both lists are first read ONLINE, then read again OFFLINE with an empty password,
            // and the offline read must give the same single id.
            Object[] online = data(list, null, owner[0], owner[1]);
            assertEquals(list.name(), asList(id), ids(online));
            assertEquals("ویرایش شده", ((AdDetail) ((List) online[2]).get(0)).getDescription());
            // A fresh OFFLINE downloader of the same kind is used, so its answer can only come
            // from what the online read left behind.
            AsyncDataDownloader offline = new AsyncDataDownloader(context, list, OFFLINE, listener(AsyncDataDownloader.ResultListener.class));
            assertEquals(list.name(), asList(id), ids(run(offline, owner[0], "")));
        }
        assertArrayEquals(new Object[]{"onParkChange", SUCCESS, 2}, user(PARK_CHANGE, owner[0], owner[1], id));
        assertArrayEquals(new Object[]{"onAdUpdated", SUCCESS, 1}, user(UPDATE_USER_AD, owner[0], owner[1], id));
        assertArrayEquals(new Object[]{"onAdReported", SUCCESS, true}, user(USER_AD_REPORT, "1", id));
        assertArrayEquals(new Object[]{"onAdDeleted", SUCCESS, true}, user(DELETE_USER_AD, owner[0], owner[1], "1", id));
    }

    @Test
    public void seededListsAndFormsAreAnswered() throws Exception {
        // Each seeded list is checked by the ids of its items, which ids reads from the call's
        // last argument.
        assertEquals(asList("2", "3"), ids(data(AD_LEVELS, null, "1", "old")));
        assertEquals(asList("1", "2", "3"), ids(data(USER_LEVELS, null, "09120000001")));
        assertEquals(asList("1", "2", "3"), ids(data(NOTS_LIST, null)));
        assertEquals("تا پایان ماه", ((NotificationDetails) data(NOT_DETAILS, null, "2")[2]).getSubtitle());
        assertEquals(asList("1", "2", "3", "4"), ids(data(ADVERS_LIST, null)));
        assertEquals(asList("1", "2", "3"), ids(data(CAR_SHOW_TYPES, null)));
        assertEquals("1", ids(data(CAR_SHOWS_LIST, null)).get(0));
        assertEquals(2, ids(data(CAR_SHOW_ADS_LIST, null, "1")).size());
        assertTrue((int) data(CONTACT_US, null, "رضا", "r@example.com", "09120000001", "سلام", "پیام")[2] > 0);
        String mobile = newMobile();
        // The same mobile is registered twice: the first time gives a positive id, and the repeat
        // gives -1.
        Object[] show = data(CAR_SHOW_REGISTER, null, "1", "نمایشگاه", "مدیر", "نشانی", "021", "", "", mobile);
        assertTrue((int) show[2] > 0);
        assertArrayEquals(new Object[]{"onCarShowRegisterResult", SUCCESS, -1}, data(CAR_SHOW_REGISTER, null, "1", "نمایشگاه", "مدیر", "نشانی", "021", "", "", mobile));
        assertArrayEquals(new Object[]{"onPayResult", SUCCESS, false}, data(PAY_BY_APP, null, mobile, "user", "", "2", "purchase"));
    }

    @Test
    public void aNewerVersionIsOfferedByItsNumber() throws Exception {
        // 10.0 against the app's 5.0: newer as a number, though it sorts first as text
        StandInServer.setVersion("10.0");
        // The finally block sets the version back to "5.1" even when an assertion fails, so other
        // tests keep seeing that value.
        try {
            new UpdateChecker(context, listener(UpdateChecker.OnResultListener.class)).execute();
            Object[] result = answer();
            VersionInfo info = (VersionInfo) result[2];
            assertEquals(asList("onResult", SUCCESS, true, "10.0"), asList(result[0], result[1], info.isUpdateAvailable(), info.getLatestVersion()));
        } finally {
            StandInServer.setVersion("5.1");
        }
    }

    @Test
    public void citiesComeOnlineAndShippedListsOffline() throws Exception {
        // The fields listener gets the method name, a string, the type, the status and the list,
        // in that order.
        Object[] cities = run(fields(AsyncFieldsDownloader.EDataType.CITIES, ONLINE));
        assertEquals(asList("onFieldsLoaded", "", AsyncFieldsDownloader.EDataType.CITIES, SUCCESS, "تهران"),
                asList(cities[0], cities[1], cities[2], cities[3], ((SimpleItem) ((List) cities[4]).get(0)).getTitle()));
        assertEquals(asList("401", "402"), ids(run(fields(AsyncFieldsDownloader.EDataType.SUB_CITIES, ONLINE), "4")));
        // cities are never cached, so OFFLINE they fail; the shipped lists are read from the FIELDS folder
        fields(AsyncFieldsDownloader.EDataType.CITIES, OFFLINE).loadFields("");
        // Entries 3 and 4 are the status and the list: FAIL with an empty list.
        assertEquals(asList(FAIL, Collections.emptyList()), asList(answer()).subList(3, 5));
        // Temp files are cleared first, so the models list that follows is not read from anything
        // an earlier step left there.
        FileManager.deleteTempFiles(context);
        fields(AsyncFieldsDownloader.EDataType.MODELS_YEARS, OFFLINE).loadFields("7");
        ModelYear model = (ModelYear) ((List) answer()[4]).get(0);
        // A ModelYear carries its id, title and a first and last year as ints.
        assertEquals(asList("701", "NPR", 1385, 1405), asList(model.getId(), model.getTitle(), model.getFrom(), model.getTo()));
    }

    @Test
    public void aDeadPortOrAnErrorStatusGivesFail() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves an address where nothing
        // listens.
        ServerSocket socket = new ServerSocket(0);
        String deadPort = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        final Context app = context;
        // the stand-in answers 404 (not found) to any address under missing/
        for (final String address : asList(deadPort, context.getString(R.string.links_server_address) + "missing/")) {
            // Only the server address string is replaced; every other string still comes from the
            // real resources.
            final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.links_server_address ? address : super.getString(id);
                }
            };
            // Each pass wraps the original app context, not the previous wrapper, so the two
            // addresses do not stack.
            context = new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            };
            // Lists fail with an empty list, and user info fails with a session whose mobile is
            // empty, rather than throwing.
            assertEquals(asList("onAdsListResult", FAIL, Collections.emptyList()), asList(data(ADS_LIST, null, "0", "20")));
            Object[] info = user(GET_USER_INFO, "09120000001", "1111");
            assertEquals(asList("onUserInfoFetched", FAIL, ""), asList(info[0], info[1], ((UserSession) info[2]).getMobile()));
            assertEquals(asList(FAIL, Collections.emptyList()), asList(run(fields(AsyncFieldsDownloader.EDataType.CITIES, ONLINE))).subList(3, 5));
        }
    }

    /**
     * A new user: a code is sent to a new mobile, a wrong code is refused and the sent one accepted. {mobile, password}
     */
    String[] register() throws Exception {
        String mobile = newMobile();
        // A new mobile gets one code; the server's code table is read directly to learn it.
        assertArrayEquals(new Object[]{"onCodeSent", SUCCESS, 1}, user(SEND_CODE_TO_MOBILE, mobile));
        String code = StandInServer.codes.get(mobile);
        // A "0"-prefixed code is a wrong code and is answered 0; the real code is answered 1.
        assertArrayEquals(new Object[]{"onMobileValidated", SUCCESS, 0}, user(VALIDATE_MOBILE, "0" + code, mobile));
        assertArrayEquals(new Object[]{"onMobileValidated", SUCCESS, 1}, user(VALIDATE_MOBILE, code, mobile));
        return new String[]{mobile, code};
    }

    static String newMobile() {
        // "0935" followed by seven zero-padded random digits; for example, 42 gives "09350000042".
        return String.format(Locale.ENGLISH, "0935%07d", new Random().nextInt(10000000));
    }

    /**
     * Sends an ad as NewAdActivity does (AD_NEW, or AD_EDIT of editId) and returns the id answered; a new ad then
     * gets the free level, as UpgradeAdActivity gives it.
     */
    String send(String[] owner, File photo, String editId, String info) throws Exception {
        ArrayList<Pair<String, String>> fields = new ArrayList<>(), images = new ArrayList<>();
        // A flat list of name and value pairs; it must have an even length, because the loop below
        // steps by two.
        String[] values = {"mobile", owner[0], "password", owner[1], "brand", "7", "model", "702", "yearOfBirth", "1399", "usageType", "secondHand",
                "usageKm", "1000", "griboxType", "1", "fuelType", "1", "bodyType", "1", "bodyColor", "2", "innerColor", "", "price", "5000000000",
                "installmentSale", "false", "plateType", "1", "otherInfo", info, "province", "4", "neighborhood", "401", "mobileAppVersion", "5.0_playStore"};
        for (int i = 0; i < values.length; i += 2)
            fields.add(new Pair<>(values[i], values[i + 1]));
        // With no photo, no image pair is sent.
        if (photo != null)
            images.add(new Pair<>("img0", photo.getPath()));
        AsyncDataDownloader downloader = new AsyncDataDownloader(context, editId == null ? AD_NEW : AD_EDIT, ONLINE, listener(AsyncDataDownloader.ResultListener.class));
        downloader.setParams(fields, images);
        // For a new ad the one parameter passed is null; for an edit it is the id being edited.
        Object[] saved = run(downloader, editId);
        assertEquals(asList("onAdSaved", SUCCESS), asList(saved).subList(0, 2));
        assertTrue((int) saved[2] > 0);
        String id = String.valueOf(saved[2]);
        // Only a new ad is moved to level "1", which the server answers as done with no pay link.
        if (editId == null)
            assertArrayEquals(new Object[]{"onLevelChanged", SUCCESS, true, false, ""}, user(AD_LEVEL_CHANGE, owner[0], id, "1"));
        return id;
    }

    Object[] data(AsyncDataDownloader.EDataType type, Filter filter, String... params) throws Exception {
        AsyncDataDownloader downloader = new AsyncDataDownloader(context, type, ONLINE, listener(AsyncDataDownloader.ResultListener.class));
        // A null filter asks for the unfiltered request.
        downloader.setFilter(filter);
        return run(downloader, params);
    }

    Object[] user(AsyncUserDownloader.EDataType type, String... params) throws Exception {
        return run(new AsyncUserDownloader(context, type, ONLINE, listener(AsyncUserDownloader.ResultCallback.class)), params);
    }

    AsyncFieldsDownloader fields(AsyncFieldsDownloader.EDataType type, InternetManager.EDownloadType mode) {
        return new AsyncFieldsDownloader(context, type, mode, listener(AsyncFieldsDownloader.FieldsListener.class));
    }

    Object[] run(AsyncTask<String, ?, ?> task, String... params) throws Exception {
        // answer takes the oldest recorded call, so this relies on no earlier call being left
        // unread.
        task.execute(params);
        return answer();
    }

    /**
     * The ids of the list a call handed over (its last argument).
     */
    static List<String> ids(Object[] call) {
        List<String> ids = new ArrayList<>();
        // The list is taken as the call's last argument, and each item is read as a SimpleItem.
        for (Object item : (List) call[call.length - 1])
            ids.add(((SimpleItem) item).getId());
        return ids;
    }

    <T> T listener(Class<T> type) {
        // Every proxy shares this one handler, so calls from all listeners land in the same queue.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        List<Object> call = new ArrayList<>(Collections.<Object>singletonList(method.getName()));
        call.addAll(asList(args));
        calls.add(call.toArray());
        return null;
    }

    /**
     * The next call the listeners got; the background work of the task is waited for, and what it posts to the
     * main thread is run.
     */
    Object[] answer() throws InterruptedException {
        // Polls every 10 ms for up to 30 seconds; each pass idles the main looper so results that
        // tasks post to the main thread run and reach the listeners.
        for (long end = System.currentTimeMillis() + 30000; calls.isEmpty(); Thread.sleep(10)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The oldest call is removed, so calls are answered in the order they arrived.
        return calls.remove(0);
    }
}
