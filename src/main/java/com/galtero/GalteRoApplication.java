/*
 * Holds the app-wide singletons. On startup it sets the static instance, builds the database
 * helper, the downloaders, the stats collector, the wishlist flags and both purchase handlers, and
 * registers the Amazon listener with PurchasingService. Other classes reach these objects through
 * getInstance or the static getters, so none of them may be called before onCreate. The installer
 * package decides which store's purchases apply. ManagedActivity reports the last resumed activity
 * back here, and a per-install UUID is kept in the package's shared preferences.
 */
package com.galtero;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingService;
import com.galtero.db.AuxDB;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.origin.ParallelDownloader;
import com.galtero.stats.StatsCollector;

import java.util.UUID;

/**
 * Application object: owns the database, the downloaders and the purchase handlers.
 */
public class GalteRoApplication extends Application {
	private static final String AMAZON_APPSTORE = "com.amazon.venezia";
	private static final String GOOGLE_PLAY = "com.android.vending";
	private static final String APPLICATION_UUID = "applicationUUID";

	private static GalteRoApplication instance;

	private AuxDB mDatabaseHelper;
	private ParallelDownloader mParallelDownloader;
	private StatsCollector mStatsCollector;
	private IssueListPartialDownloader mIssueListPartialDownloader;
	private IssueWishlistFlags mIssueWishlistFlags;
	private AmazonIAPListener mAmazonPurchasesObserver;
	private GoogleIAPHandler mGoogleInAppPurchaseHandler;
	private Activity mLastActivityOnStack;

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is set before anything is built because the constructors below reach the
		// application through it; IssueListPartialDownloader, for one, reads its URL string
		// through getInstance.
		instance = this;
		LocalPreferences.getInstance().init(this);
		mDatabaseHelper = new AuxDB(this);
		// The parallel downloader must exist before IssueListPartialDownloader is built, since
		// that constructor fetches it through getParallelDownloaderInstance and starts the
		// issue-list download at once.
		mParallelDownloader = new ParallelDownloader();
		mStatsCollector = new StatsCollector();
		mIssueListPartialDownloader = new IssueListPartialDownloader();
		mIssueWishlistFlags = new IssueWishlistFlags();
		mAmazonPurchasesObserver = new AmazonIAPListener();
		PurchasingService.registerListener(this, mAmazonPurchasesObserver);
		mGoogleInAppPurchaseHandler = new GoogleIAPHandler(this);
	}

	public static GalteRoApplication getInstance() {
		return instance;
	}

	public static StatsCollector getStatsCollectorInstance() {
		return instance.mStatsCollector;
	}

	public static ParallelDownloader getParallelDownloaderInstance() {
		return instance.mParallelDownloader;
	}

	public AuxDB getDatabaseHelper() {
		return mDatabaseHelper;
	}

	public IssueWishlistFlags getIssueWishlistFlags() {
		return mIssueWishlistFlags;
	}

	public IssueListPartialDownloader getIssueListPartialDownloader() {
		return mIssueListPartialDownloader;
	}

	/**
	 * When no installer is recorded, getInstallerPackageName gives null, and both this method and
	 * isGooglePlayIAPEnabled return false.
	 */
	public boolean isAmazonIAPEnabled() {
		return AMAZON_APPSTORE.equals(getInstallerPackageName());
	}

	public boolean isGooglePlayIAPEnabled() {
		return GOOGLE_PLAY.equals(getInstallerPackageName());
	}

	private String getInstallerPackageName() {
		return getPackageManager().getInstallerPackageName(getPackageName());
	}

	public AmazonIAPListener getAmazonPurchasesObserver() {
		return mAmazonPurchasesObserver;
	}

	public GoogleIAPHandler getGoogleInAppPurchaseHandler() {
		return mGoogleInAppPurchaseHandler;
	}

	public Activity getLastActivityOnStack() {
		return mLastActivityOnStack;
	}

	/**
	 * Called from ManagedActivity.onResume and never cleared here, so the field keeps the most
	 * recently resumed managed activity even after that activity pauses.
	 */
	void setLastActivityOnStack(Activity activity) {
		mLastActivityOnStack = activity;
	}

	/**
	 * Made once and kept in the preferences.
	 */
	public String getApplicationUUID() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String uuid = prefs.getString(APPLICATION_UUID, null);
		// Only the first call on an install finds no value; it makes a random UUID and commits it
		// synchronously, so later calls return the same string.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(APPLICATION_UUID, uuid).commit();
		}
		return uuid;
	}
}
