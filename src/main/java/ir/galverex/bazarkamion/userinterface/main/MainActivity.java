/*
 * Runs the app's main screen: a paged, pull-to-refresh list of ads fetched from the web service,
 * plus a filter screen, a side drawer, notification sync, advert placement and app-update
 * installs. onCreate builds the views and starts connectivity monitoring, but no ads are requested
 * until onConnectionChanged first reports a connection. That first connection runs the one-time
 * startup work, loads page 0 and schedules the background syncs. Scrolling appends pages of 20
 * through loadAds and onAdsListResult, while pull-to-refresh prepends newer ads through
 * loadAdsPage. The methods share filter, pageIndex, snackbar, notificationCount and firstLaunch.
 */
package ir.galverex.bazarkamion.userinterface.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.database.NotificationStore;
import ir.galverex.bazarkamion.download.DownloadTask;
import ir.galverex.bazarkamion.download.UpdateChecker;
import ir.galverex.bazarkamion.download.VersionInfo;
import ir.galverex.bazarkamion.sharedstructures.AdDetail;
import ir.galverex.bazarkamion.sharedstructures.AdEditDetail;
import ir.galverex.bazarkamion.sharedstructures.AdLevelDetail;
import ir.galverex.bazarkamion.sharedstructures.AdverInfo;
import ir.galverex.bazarkamion.sharedstructures.CarShowInfo;
import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.sharedstructures.UserLevelDetail;
import ir.galverex.bazarkamion.tools.ActionBarHelper;
import ir.galverex.bazarkamion.tools.AdPlacer;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.tools.IntentUtils;
import ir.galverex.bazarkamion.userinterface.session.AppPreferences;
import ir.galverex.bazarkamion.userinterface.session.UserSession;
import ir.galverex.bazarkamion.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkamion.userinterface.ad_filter.Filter;
import ir.galverex.bazarkamion.userinterface.ad_filter.FilterActivity;
import ir.galverex.bazarkamion.userinterface.ad_filter.FilterDetails;
import ir.galverex.bazarkamion.userinterface.car_show.CarShowsListActivity;
import ir.galverex.bazarkamion.userinterface.dialog.YesNoDialog;
import ir.galverex.bazarkamion.userinterface.others.ContactUsActivity;
import ir.galverex.bazarkamion.userinterface.user.GetMobileActivity;
import ir.galverex.bazarkamion.userinterface.user.ProfileActivity;
import ir.galverex.bazarkamion.webservice.AsyncDataDownloader;
import ir.galverex.bazarkamion.webservice.AsyncUserDownloader;
import ir.galverex.bazarkamion.webservice.CallbackTask;
import ir.galverex.bazarkamion.webservice.SnackMaker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener,
		InternetManager.ConnectionListener,
		AdsListAdapter.AdDetailClickListener,
		NavigationAdapter.OnNavigationItemListener,
		AsyncDataDownloader.ResultListener,
		DownloadTask.DownloadListener
{
	/**
	 * Holds the loaded ads and the advert placement data; its item count decides which path
	 * onRefresh takes.
	 */
	AdsListAdapter adsAdapter;
	/**
	 * The single "not connected" message currently shown; every load dismisses it before trying
	 * again, and a new one replaces the reference.
	 */
	Snackbar snackbar;
	/**
	 * Calls onLoadMore when the list nears its end, which moves pageIndex forward and appends the
	 * next page.
	 */
	EndlessScrollListener endlessScrollListener;
	/**
	 * Current search filter; null means unfiltered. It goes to every ads request and to
	 * FilterActivity, and is replaced by the value FilterActivity returns.
	 */
	Filter filter;
	/**
	 * Sent to and received back from FilterActivity together with filter; the ad requests here
	 * don't read it.
	 */
	FilterDetails filterDetails;
	/**
	 * Matched in onActivityResult so that only results from FilterActivity reset the list.
	 */
	final int filterRequestCode = 654;
	NavigationAdapter navigationAdapter;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Zero-based page used by the append path; the request offset is pageIndex * 20, so page 2
	 * asks for 20 ads starting at 40. It is reset only by a new filter; pull-to-refresh tracks its
	 * own page.
	 */
	int pageIndex = 0;
	/**
	 * Unread notification count, written by the background notification tasks and shown by
	 * onCreateOptionsMenu after invalidateOptionsMenu.
	 */
	private int notificationCount = 0;
	/**
	 * True until the first connected callback, so the startup work and first load run once.
	 */
	boolean firstLaunch = true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The permission result is ignored by onRequestPermissionsResult, so nothing waits for the
		// user's answer.
		requestStoragePermission();

		// Monitoring must start before any connection callback can arrive; that callback, not
		// onCreate, triggers the first ad load.
		InternetManager.startMonitoring(this);
		setupViews();
	}

	/**
	 * Asks for external-storage write access with request code 121 only when it is not yet
	 * granted, so the prompt returns on each creation while it is denied.
	 */
	private void requestStoragePermission() {
		boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		if (!isPermissionGranted) {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 121);
		}
	}

	private void setupViews()
	{
		// Starts unfiltered, so the first load returns all ads.
		filter = null;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.fab_filter);
		floatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, FilterActivity.class);
				// The current filter and its details go to the filter screen so it can show the
				// existing choices; the answer comes back in onActivityResult under
				// filterRequestCode.
				intent.putExtra("filterDetails",filterDetails);
				intent.putExtra("filter",filter);
				MainActivity.this.startActivityForResult(intent, filterRequestCode);
			}
		});
		FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.fab_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the drawer's nav_sell path, which also closes the drawer before opening
				// the new-ad screen.
				onItemSelected(R.id.nav_sell);
			}
		});

		refreshLayout = findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(
		R.color.swipe_color1,
		R.color.swipe_color2,
		R.color.swipe_color3,
		R.color.swipe_color4);
		// The activity is passed as the click listener, so taps on an ad arrive in onDetailClick.
		adsAdapter = new AdsListAdapter(this, this);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.adsList);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager manager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(adsAdapter);

		endlessScrollListener = new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
			@Override
			public void onLoadMore()
			{
				// pageIndex must be increased before loadAds because loadAds reads it for the
				// offset: after page 0 (offset 0), scrolling requests offset 20.
				pageIndex++;
				loadAds(true);
			}
        };
		// Adds the scroll listener to RecyclerView
		recyclerView.addOnScrollListener(endlessScrollListener);
		TextView txtDrawerTitle = (TextView) findViewById(R.id.activity_main_drawer_header_title);
		DisplayTools.setFont(this,txtDrawerTitle,getString(R.string.app_font_name),Typeface.BOLD);
		ListView menuListView = (ListView) findViewById(R.id.activity_main_drawer_menu);
		navigationAdapter = new NavigationAdapter(this, this);
		menuListView.setAdapter(navigationAdapter);

		TextView textView = findViewById(R.id.activity_main_drawer_footer_title);
		// Shows the English app name followed by a fixed version string; runStartupTasks compares
		// the stored last version against that same string.
		textView.setText(String.format(Locale.ENGLISH,"%s   v%s",getString(R.string.app_name_english), "5.0"));
		DisplayTools.setFont(this,textView,getString(R.string.app_font_name),Typeface.BOLD);

		textView = findViewById(R.id.activity_main_drawer_footer_sub_title);
		DisplayTools.setFont(this,textView,getString(R.string.app_font_name),Typeface.NORMAL);

		View drawerFooter = findViewById(R.id.activity_main_drawer_footer);
		drawerFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the drawer footer opens the website in an outside app through
				// IntentUtils.
				IntentUtils.openUrl(MainActivity.this, "http://adsite.example/");
			}
		});
	}

	/**
	 * Appends one page at pageIndex; because the activity itself is the listener, the result
	 * arrives in onAdsListResult.
	 */
	private void loadAds(final boolean showRetry)
	{
		if (snackbar != null)
			snackbar.dismiss();

		// Only the ONLINE download type reported by InternetManager fetches; any other state takes
		// the retry branch.
		if (InternetManager.getDownloadType() == InternetManager.EDownloadType.ONLINE) {
			refreshLayout.setRefreshing(true);
			AsyncDataDownloader downloader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.ADS_LIST, InternetManager.EDownloadType.ONLINE, this);
			downloader.setFilter(filter);
			// The two arguments are the start offset and the page size, both passed as strings.
			downloader.execute(String.valueOf(pageIndex * 20), String.valueOf(20));
		}
		else
		{
			// With showRetry false an offline call does nothing at all and leaves the spinner as
			// it is.
			if (showRetry) {
				refreshLayout.setRefreshing(false);
				snackbar = SnackMaker.makeNotConnectedSnack((CoordinatorLayout) findViewById(R.id.coordinateLayout),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry reloads the same pageIndex, because the page number was already
						// advanced.
						loadAds(true);
					}
				});
				snackbar.show();
			}
		}
	}

	// Prepends newer ads; keeps fetching the next page while a whole page is new
	private void loadAdsPage(final boolean showRetry, final int page)
	{
		if (snackbar != null)
			snackbar.dismiss();

		// Same connection check as loadAds, but results go to the listener below, not to the
		// activity's onAdsListResult.
		if (InternetManager.getDownloadType() == InternetManager.EDownloadType.ONLINE) {
			refreshLayout.setRefreshing(true);
			AsyncDataDownloader downloader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.ADS_LIST, InternetManager.EDownloadType.ONLINE,
			new AsyncDataDownloader.ResultListener() {
				@Override
				public void onAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {
					// A failed, null or empty response ends the chain and stops the spinner.
					if(result == InternetManager.EResultStatus.SUCCESS && adsList != null && adsList.size() != 0) {
						// The fetched page is placed at position page * 20; the returned state
						// says whether all, some or none of its ads were new to the list.
						AdsListAdapter.EAddToTopState state = adsAdapter.prependNewDetails(adsList, page * 20);
						// A page that is entirely new may have more unseen ads behind it, so the
						// next page is fetched with showRetry false, which keeps a mid-chain
						// disconnect silent. With 25 new ads, page 0 is ALL_NEW, page 1 holds 5
						// new ones and returns SOME_NEW, and the chain stops.
						if (state == AdsListAdapter.EAddToTopState.ALL_NEW) {
							adsAdapter.notifyDataSetChanged();
							loadAdsPage(false, page + 1);
						} else {
							refreshLayout.setRefreshing(false);
							// When no ad was new the list is unchanged, so no redraw is needed.
							if (state == AdsListAdapter.EAddToTopState.SOME_NEW)
								adsAdapter.notifyDataSetChanged();
						}
					} else {
						refreshLayout.setRefreshing(false);
					}
				}

				// The remaining callbacks are required by the listener interface and do nothing
				// here.
				@Override
				public void onCountResult(InternetManager.EResultStatus result, int count) {

				}

				@Override
				public void onAdDetailsResult(InternetManager.EResultStatus result, AdEditDetail detail) {

				}

				@Override
				public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails details) {

				}

				@Override
				public void onPayResult(InternetManager.EResultStatus result, boolean payRes) {

				}

				@Override
				public void onAdSaved(InternetManager.EResultStatus result, int adID) {

				}

				@Override
				public void onUserAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

				}

				@Override
				public void onContactResult(InternetManager.EResultStatus result, int contactID) {

				}

				@Override
				public void onAdLevelsResult(InternetManager.EResultStatus result, ArrayList<AdLevelDetail> levelList) {

				}

				@Override
				public void onCarShowRegisterResult(InternetManager.EResultStatus result, int recordID) {

				}

				@Override
				public void onUserLevelsResult(InternetManager.EResultStatus result, ArrayList<UserLevelDetail> levelList) {

				}

				@Override
				public void onUserParkingResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

				}

				@Override
				public void onNotificationsResult(InternetManager.EResultStatus result, ArrayList<NotificationDetails> notificationList) {

				}

				@Override
				public void onAdversResult(InternetManager.EResultStatus result, ArrayList<AdverInfo> advers) {

				}

				@Override
				public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> showList) {

				}

				@Override
				public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

				}

				@Override
				public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> typeList) {

				}
			});
			downloader.setFilter(filter);
			// The offset is derived from the page argument, not from pageIndex, so refresh paging
			// leaves the append position alone.
			downloader.execute(String.valueOf(page * 20), String.valueOf(20));
		}
		else
		{
			if (showRetry) {
				refreshLayout.setRefreshing(false);
				snackbar = SnackMaker.makeNotConnectedSnack((CoordinatorLayout) findViewById(R.id.coordinateLayout), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry restarts the refresh chain from the newest page.
						loadAdsPage(true, 0);
					}
				});
				snackbar.show();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// The drawer opens from the right edge; Back closes it first and leaves the screen only
		// when it is already closed.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.RIGHT)) {
			drawer.closeDrawer(Gravity.RIGHT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Invoked again after every invalidateOptionsMenu, which is how a new notificationCount
		// reaches the action bar.
		ActionBarHelper.setupMainActionBar(this, (DrawerLayout) findViewById(R.id.drawer_layout), notificationCount);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(int itemId) {
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.RIGHT);
		// Every selection closes the drawer first, including the fab_add shortcut.
		switch (itemId)
		{
			case R.id.nav_profile:
				startActivity(new Intent(MainActivity.this, ProfileActivity.class));
				break;
			case R.id.nav_user:
			// Both items log out: the session is saved as logged out and the drawer is refreshed,
			// then the mobile-number screen opens and this activity finishes so Back does not
			// return to it.
			case R.id.nav_exit:
				UserSession session = new UserSession(this);
				session.loadPreferences();
				session.setLoggedIn(false);
				session.savePreferences();
				navigationAdapter.refreshLoginState();
				navigationAdapter.notifyDataSetChanged();
				startActivity(new Intent(MainActivity.this, GetMobileActivity.class));
				finish();
				break;
			case R.id.nav_car_show:
				startActivity(new Intent(this,CarShowsListActivity.class));
				break;
			case R.id.nav_sell:
				// Opens the profile screen with openNewAdd set, so it starts straight into adding
				// a new ad.
				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("openNewAdd", true);
				startActivity(intent);
				break;
			case R.id.nav_contact_us:
				Intent conIntent = new Intent(this, ContactUsActivity.class);
				startActivity(conIntent);
				break;
		}
	}

	@Override
	public void onAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {
		// Result of loadAds; the spinner stops whatever the outcome, and a failed page leaves both
		// the list and pageIndex as they are.
		refreshLayout.setRefreshing(false);
		if(result == InternetManager.EResultStatus.SUCCESS && adsList != null) {
			// Appends to the end, matching the offset-based paging of loadAds.
			adsAdapter.addDetails(adsList);
			adsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only the ads list is ever requested with the activity as listener, so these callbacks are
	 * left empty.
	 */
	@Override
	public void onCountResult(InternetManager.EResultStatus result, int count) {
	}

	@Override
	public void onAdDetailsResult(InternetManager.EResultStatus result, AdEditDetail detail) {

	}

	@Override
	public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails details) {

	}

	@Override
	public void onPayResult(InternetManager.EResultStatus result, boolean payRes) {

	}

	@Override
	public void onAdSaved(InternetManager.EResultStatus result, int adID) {

	}

	@Override
	public void onUserAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

	}

	@Override
	public void onContactResult(InternetManager.EResultStatus result, int contactID) {

	}

	@Override
	public void onAdLevelsResult(InternetManager.EResultStatus result, ArrayList<AdLevelDetail> levelList) {

	}

	@Override
	public void onCarShowRegisterResult(InternetManager.EResultStatus result, int recordID) {

	}

	@Override
	public void onUserLevelsResult(InternetManager.EResultStatus result, ArrayList<UserLevelDetail> levelList) {

	}

	@Override
	public void onUserParkingResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

	}

	@Override
	public void onNotificationsResult(InternetManager.EResultStatus result, ArrayList<NotificationDetails> notificationList) {

	}

	@Override
	protected void onStop() {
		// Unregisters the connectivity receiver registered in onResume; any exception, such as one
		// for a receiver that isn't registered, is swallowed.
		super.onStop();
		try{
			unregisterReceiver(InternetManager.getReceiver());
		}catch (Exception ex){
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so that connectivity changes are only received while the
		// screen is active.
		registerReceiver(InternetManager.getReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The login state may have changed on another screen, so the drawer is rebuilt and the
		// unread count reloaded.
		navigationAdapter.refreshLoginState();
		navigationAdapter.notifyDataSetChanged();
		refreshNotificationCount();
	}

	@Override
	public void onAdversResult(InternetManager.EResultStatus result, ArrayList<AdverInfo> advers) {

	}

	@Override
	public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> showList) {

	}

	@Override
	public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

	}

	@Override
	public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> typeList) {

	}

	@Override
	public void onConnectionChanged(boolean isConnected) {
		// Only the first launch acts on connectivity changes; after that, changes are ignored
		// here.
		if (firstLaunch) {
			if (!isConnected) {
				refreshLayout.setRefreshing(false);
				snackbar = SnackMaker.makeNotConnectedSnack((CoordinatorLayout) findViewById(R.id.coordinateLayout), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While firstLaunch is still true the retry button does nothing; the first
						// load then starts from a later connected callback.
						if (firstLaunch)
							return;
						loadAds(true);
					}
				});
				snackbar.show();
				return;
			}
			// First connection: run startup work and schedule the background syncs
			runStartupTasks();
			// Cleared before loading, so later connection callbacks repeat neither the startup
			// tasks nor these scheduled jobs.
			firstLaunch = false;
			loadAds(true);
			// The background jobs are staggered after the first ad load starts: notifications and
			// the messaging token after 5 seconds, the update check after 6, adverts after 8.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					syncNotifications();
				}
			},5*1000);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					UserSession session = new UserSession(MainActivity.this);
					session.loadPreferences();
					session.refreshFirebaseToken();
				}
			},5*1000);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkForAppUpdate();
				}
			},6*1000);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAdverts();
				}
			},8*1000);
		}
	}

	/**
	 * One-time work for each process start, run on the first connection.
	 */
	private void runStartupTasks()
	{
		final AppPreferences preferences = new AppPreferences(this);
		preferences.load();
		// Temp files are deleted on the first run or when the recopy flag is set; both flags are
		// cleared below.
		if (preferences.isFirstRun() || preferences.isRecopyAssets())
			deleteTempFiles();

		// When the stored last version differs from the built-in one, an install is reported to
		// the server. The stored version changes only on a successful report, so a failed report
		// is sent again next launch.
		if(!preferences.getLastVersion().equals("5.0")) {
			AsyncUserDownloader downloader = new AsyncUserDownloader(this, AsyncUserDownloader.EDataType.INSTALL_COUNTER,
			InternetManager.EDownloadType.ONLINE,
			new AsyncUserDownloader.ResultCallback() {
				@Override
				public void onInstallCounter(InternetManager.EResultStatus result, boolean success) {
					if (result == InternetManager.EResultStatus.SUCCESS && success) {
						preferences.setLastVersion("5.0");
						preferences.save();
					}
				}

				@Override
				public void onUserInfoFetched(InternetManager.EResultStatus result, UserSession userSession) {

				}

				@Override
				public void onLevelChanged(InternetManager.EResultStatus result, boolean changed, boolean needsPay, String payUrl) {

				}

				@Override
				public void onEditResult(InternetManager.EResultStatus result, boolean edited) {

				}

				@Override
				public void onParkCheck(InternetManager.EResultStatus result, boolean parked) {

				}

				@Override
				public void onParkChange(InternetManager.EResultStatus result, int parkState) {

				}

				@Override
				public void onFirebaseToken(InternetManager.EResultStatus result, boolean updated) {

				}

				@Override
				public void onAdUpdated(InternetManager.EResultStatus result, int updateState) {

				}

				@Override
				public void onAdDeleted(InternetManager.EResultStatus result, boolean deleted) {

				}

				@Override
				public void onAdReported(InternetManager.EResultStatus result, boolean reported) {

				}

				@Override
				public void onCodeSent(InternetManager.EResultStatus result, int sent) {

				}

				@Override
				public void onMobileValidated(InternetManager.EResultStatus result, int valid) {

				}
			});
			downloader.execute("5.0");
		}

		// These flags are cleared and saved whatever the install report does, so temp files are
		// deleted once only.
		preferences.setFirstRun(false);
		preferences.setRecopyAssets(false);
		preferences.save();
	}

	/**
	 * Order matters: the count is read in doWork, then onFinish invalidates the menu so
	 * onCreateOptionsMenu redraws it with the new value.
	 */
	private void refreshNotificationCount()
	{
		new CallbackTask(new CallbackTask.TaskListener() {
			@Override
			public void doWork() {
				NotificationStore notificationStore = new NotificationStore(MainActivity.this);
				notificationCount = notificationStore.countUnread();
			}

			@Override
			public void onFinish() {
				invalidateOptionsMenu();
			}

			@Override
			public void onStart() {

			}
		}).execute();
	}

	/**
	 * Makes the local store mirror the server list. Stored notifications whose id is missing from
	 * the server list are deleted, then every server notification is saved and the unread count is
	 * recomputed: with local {a,b} and server {b,c}, a is deleted and b and c are saved. A failed
	 * request leaves the store untouched.
	 */
	private void syncNotifications()
	{
		AsyncDataDownloader dataDownloader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.NOTS_LIST,
		InternetManager.EDownloadType.ONLINE,
		new AsyncDataDownloader.ResultListener() {
			@Override
			public void onNotificationsResult(InternetManager.EResultStatus result, final ArrayList<NotificationDetails> notifications) {
				if (result == InternetManager.EResultStatus.SUCCESS) {
					new CallbackTask(new CallbackTask.TaskListener() {
						@Override
						public void doWork() {
							NotificationStore notificationStore = new NotificationStore(MainActivity.this);
							// A set of server ids makes each stored-id check a constant-time
							// lookup, not a scan of the server list.
							HashSet<String> notIDs = new HashSet<>();
							for (int i = 0; i < notifications.size(); i++){
								notIDs.add(notifications.get(i).getId());
							}
							ArrayList<NotificationDetails> storeNotifications = notificationStore.getAllNotifications();
							for (int i = 0; i < storeNotifications.size(); i++){
								if (!notIDs.contains(storeNotifications.get(i).getId()))
									notificationStore.deleteNotification(storeNotifications.get(i).getId());
							}
							for (int i = 0; i < notifications.size(); i++){
								notificationStore.saveNotification(notifications.get(i));
							}
							notificationCount = notificationStore.countUnread();
						}

						@Override
						public void onFinish() {
							// Redraws the action bar with the count computed in doWork.
							invalidateOptionsMenu();
						}

						@Override
						public void onStart() {

						}
					}).execute();
				}
			}

			@Override
			public void onCountResult(InternetManager.EResultStatus result, int count) {

			}

			@Override
			public void onAdDetailsResult(InternetManager.EResultStatus result, AdEditDetail detail) {

			}

			@Override
			public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails details) {

			}

			@Override
			public void onAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

			}

			@Override
			public void onPayResult(InternetManager.EResultStatus result, boolean payRes) {

			}

			@Override
			public void onAdSaved(InternetManager.EResultStatus result, int adID) {

			}

			@Override
			public void onUserAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

			}

			@Override
			public void onContactResult(InternetManager.EResultStatus result, int contactID) {

			}

			@Override
			public void onAdLevelsResult(InternetManager.EResultStatus result, ArrayList<AdLevelDetail> levelList) {

			}

			@Override
			public void onCarShowRegisterResult(InternetManager.EResultStatus result, int recordID) {

			}

			@Override
			public void onUserLevelsResult(InternetManager.EResultStatus result, ArrayList<UserLevelDetail> levelList) {

			}

			@Override
			public void onUserParkingResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

			}

			@Override
			public void onAdversResult(InternetManager.EResultStatus result, ArrayList<AdverInfo> advers) {

			}

			@Override
			public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> showList) {

			}

			@Override
			public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

			}

			@Override
			public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> typeList) {

			}
		});
		// No arguments: the whole notifications list is requested at once.
		dataDownloader.execute();
	}

	/**
	 * Fetches advert data and lets AdPlacer spread it over slots in doWork; the result is handed
	 * to the adapter in onFinish.
	 */
	private void loadAdverts() {
		AsyncDataDownloader dataDownloader = new AsyncDataDownloader(this, AsyncDataDownloader.EDataType.ADVERS_LIST,
		InternetManager.EDownloadType.ONLINE,
		new AsyncDataDownloader.ResultListener() {
			@Override
			public void onAdversResult(InternetManager.EResultStatus result, final ArrayList<AdverInfo> adverList) {
				if (result == InternetManager.EResultStatus.SUCCESS) {
					new CallbackTask(new CallbackTask.TaskListener() {
						AdPlacer placer;
						@Override
						public void doWork() {
							placer = new AdPlacer();
							placer.distributeAds(adverList);
						}

						@Override
						public void onFinish() {
							// With no slots the adapter keeps its previous advert data, possibly
							// none, and onDetailClick then attaches no advert.
							if (placer.getSlotCount() > 0)
								adsAdapter.setAdsData(placer);
						}

						@Override
						public void onStart() {

						}
					}).execute();
				}
			}

			@Override
			public void onCountResult(InternetManager.EResultStatus result, int count) {

			}

			@Override
			public void onAdDetailsResult(InternetManager.EResultStatus result, AdEditDetail detail) {

			}

			@Override
			public void onNotificationDetailsResult(InternetManager.EResultStatus result, NotificationDetails details) {

			}

			@Override
			public void onAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

			}

			@Override
			public void onPayResult(InternetManager.EResultStatus result, boolean payRes) {

			}

			@Override
			public void onAdSaved(InternetManager.EResultStatus result, int adID) {

			}

			@Override
			public void onUserAdsListResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

			}

			@Override
			public void onContactResult(InternetManager.EResultStatus result, int contactID) {

			}

			@Override
			public void onAdLevelsResult(InternetManager.EResultStatus result, ArrayList<AdLevelDetail> levelList) {

			}

			@Override
			public void onCarShowRegisterResult(InternetManager.EResultStatus result, int recordID) {

			}

			@Override
			public void onUserLevelsResult(InternetManager.EResultStatus result, ArrayList<UserLevelDetail> levelList) {

			}

			@Override
			public void onUserParkingResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

			}

			@Override
			public void onNotificationsResult(InternetManager.EResultStatus result, ArrayList<NotificationDetails> notificationList) {

			}

			@Override
			public void onCarShowsResult(InternetManager.EResultStatus result, ArrayList<CarShowInfo> showList) {

			}

			@Override
			public void onCarShowAdsResult(InternetManager.EResultStatus result, ArrayList<AdDetail> adsList) {

			}

			@Override
			public void onCarShowTypesResult(InternetManager.EResultStatus result, ArrayList<SimpleItem> typeList) {

			}
		});
		dataDownloader.execute();
	}

	/**
	 * Checks the server for a newer version; a forced update downloads at once, otherwise a yes/no
	 * dialog asks first.
	 */
	private void checkForAppUpdate()
	{
		new UpdateChecker(this,
		new UpdateChecker.OnResultListener() {
			@Override
			public void onResult(InternetManager.EResultStatus result, final VersionInfo versionInfo) {
				if (result == InternetManager.EResultStatus.SUCCESS) {
					if (versionInfo != null && versionInfo.isUpdateAvailable()) {
						// The result may arrive after the activity started closing, and a dialog
						// or download must not start then.
						if(isFinishing())
							return;
						if(versionInfo.isForceDownload()){
							// The activity is the download listener, so a finished download
							// continues in onDownloadComplete.
							new DownloadTask(MainActivity.this, MainActivity.this).execute(versionInfo.getDownloadLink());
						}
						else{
							new YesNoDialog(MainActivity.this, MainActivity.this.getString(R.string.dialog_title_update_app), MainActivity.this.getString(R.string.dialog_body_update_app),
							new YesNoDialog.Callback() {
								@Override
								public void onConfirm() {
									new DownloadTask(MainActivity.this, MainActivity.this).execute(versionInfo.getDownloadLink());
								}

								@Override
								public void onCancel() {

								}
							}).show();
						}
					}
				}
			}
		}).execute();
	}

	@Override
	public void onRefresh() {
		// With an empty list there is nothing to prepend to, so the append path loads pageIndex;
		// otherwise newer ads are prepended starting from page 0.
		if (adsAdapter.getItemCount() == 0)
			loadAds(true);
		else
			loadAdsPage(true,0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public void onDetailClick(AdsListAdapter adapter, AdDetail detail) {
		// Taps are ignored unless online, since the details screen needs the network.
		if (InternetManager.getDownloadType() == InternetManager.EDownloadType.ONLINE) {
			Intent intent = new Intent(MainActivity.this, AdDetailsActivity.class);
			intent.putExtra("ad", detail);
			if (adsAdapter.getAdsData() != null) {
				// A random gold advert is attached only once loadAdverts has stored placement
				// data.
				intent.putExtra("adver", adsAdapter.getAdsData().pickRandomGoldAd());
			}
			startActivity(intent);
		}
	}

	private void deleteTempFiles()
	{
		// An IOException is ignored so that the startup tasks continue.
		try {
			FileManager.deleteTempFiles(this);
		} catch (IOException e) {
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled filter screen keeps the current filter and list unchanged.
		if(resultCode==RESULT_OK && requestCode==filterRequestCode)
		{
			filter = (Filter)data.getSerializableExtra("filter");
			filterDetails = (FilterDetails)data.getSerializableExtra("filterDetails");
			// The page is reset and the list cleared before loading, so ads from the old filter
			// never mix with the new results.
			pageIndex = 0;
			adsAdapter.clearDetails();
			adsAdapter.notifyDataSetChanged();
			loadAds(true);
		}
	}

	@Override
	public void onDownloadComplete() {
		// Called by DownloadTask when it finishes; if the update file is missing, nothing happens.
		File file = new File(FileManager.getUpdateFilePath());
		if (file.exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				Uri apkURI = FileProvider.getUriForFile(this, "ir.bazar.bazarkamion.provider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
				startActivity(intent);
			} else {
				// Older versions accept a plain file URI; NEW_TASK starts the installer as its own
				// task.
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}
}
