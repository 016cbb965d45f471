/*
 * Drives the subscription purchase flow for an issue or a whole magazine: it loads subscription
 * offers, builds a view of buy buttons and optional questionnaire dialogs, runs an Amazon or
 * Google Play in-app purchase, and then posts an XML subscription_import request to a server to
 * turn the purchase into stored reader credentials. The first constructor starts from offer
 * loading, while the other two go straight to the import step to restore a purchase token or
 * resend prepared XML. Store results arrive through nested listener classes that chain into each
 * other, and the network import runs as a Runnable on a private HandlerThread. Outcomes reach the
 * caller through ISubscriptionCallback, posted to the main looper except for the first parameters
 * check, and the outcomes that end the flow also quit the background thread.
 */
package com.galtero.downloader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.solvilor.hotelmanagement.R;
import com.galtero.AmazonIAPListener.IOnProductDataListener;
import com.galtero.AmazonIAPListener.IOnPurchaseListener;
import com.galtero.AmazonIAPListener.IOnUserDataListener;
import com.galtero.GoogleIAPHandler;
import com.galtero.GoogleIAPHandler.BuyingSubscriptionResult;
import com.galtero.GoogleIAPHandler.SKUDetails;
import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB.AmazonIAPDBHelper;
import com.galtero.db.AuxDB.GoogleIAPDBHelper;
import com.galtero.downloader.CountryXMLHandler.Country;
import com.galtero.downloader.StateXMLHanlder.State;
import com.galtero.downloader.SubscriptionsDownloader.CountrySelField;
import com.galtero.downloader.SubscriptionsDownloader.Field;
import com.galtero.downloader.SubscriptionsDownloader.Item;
import com.galtero.downloader.SubscriptionsDownloader.StateSelField;
import com.galtero.downloader.SubscriptionsDownloader.Subscription;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;
import com.galtero.ui.DialogFrameDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class used to obtain subscription data (subscription options and fields
 * necessary to subscribe), and make actual IAP request.
 */
public class SubscriptionQuestionnaireAndBuyProcessor implements IOnDownloadToMemoryCompleteListener {
	private static final boolean DEBUG = true;
	private static final String  TAG   = "SubscriptionQuestionnaireAndBuyProcessor";
	/**
	 * Group ids compared with each DownloadMemoryInfo.groupId in the two download listener
	 * methods; the first constructor sets both to -1.
	 */
	private int                              mIssueId, mSelGroupId, mMainGroupId;
	/**
	 * Receiver of every outcome; it is cleared after an error or a vetoed parameters callback, so
	 * later posts find null and do nothing.
	 */
	private ISubscriptionCallback            mCallback;
	/**
	 * Only the first constructor sets this, which is why the callback helpers test it for null
	 * before unregistering.
	 */
	private ParallelDownloader               mPD;
	/**
	 * Background looper that runs SubscriptionImportIOThread; mBkHandler posts to it and
	 * mUIHandler posts to the main looper.
	 */
	private HandlerThread                    mBkThread;
	private Handler                          mBkHandler, mUIHandler;
	private GalteRoApplication          mApp;
	private Resources                        mAppResources;
	/**
	 * Activity used to inflate the offer view, measure the screen and host the questionnaire
	 * dialogs; set only by the first constructor.
	 */
	private Activity                         mParentActivity;
	private SubscriptionsDownloader          mSubLoader;
	/**
	 * Google purchase state kept between makeGoogleInAppPurchaseRequest and
	 * OnPurchaseCompleteListener, so one processor handles one Google purchase at a time; starting
	 * another overwrites these before the first completes.
	 */
	private Subscription                     mGoogleSubscription;
	private Item                             mGoogleSubscriptionItem;
	private HashMap<String, String>          mGoogleSubscriptionFormValues;
	
	/**
	 * Enum that shows what exactly reason (there are several possible reasons) of IAP request fail.
	 */
	public enum UnsuccessfulPurchaseReason {
		/**
		 * INVALID_SKUID is reported for store user-data or product-data failures and Google codes
		 * 2 and 4; FAILED covers the other store failures.
		 */
		UNKNOWN, FAILED, INVALID_SKUID, ALREADY_PURCHASED
	};
	
	/**
	 * Callback interface, can be used to present dialog to user, in case of
	 * repeated IAP purchase request.
	 */
	public interface ISubscriptionCallback {
		/**
		 * Called after subscription information is successfully downloaded.
		 * 
		 * @param issueId ID of issue for which downloading is performed.
		 * @param subscriptions Retrieved list of subscriptions.
		 * @return False to prevent subscription window to show, if user is already subscribed or watched for free.
		 */
		public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId, List<Subscription> subscriptions);
		
		/**
		 * Called in case of different errors.
		 * 
		 * @param issueId ID of issue for which downloading is performed.
		 */
		public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId);
		
		/**
		 * Posted on the main thread with the inflated list of offer rows, one per subscription
		 * item, after the processor stops listening to downloads.
		 */
		public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId, View v);
		
		/**
		 * Posted when no offers come back, no ordinary login is required and the issue is not
		 * free; the background thread is quit afterwards.
		 */
		public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId);
		
		/**
		 * Posted when no offers come back and the loader marked the issue free; the background
		 * thread is quit afterwards.
		 */
		public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId);
		
		/**
		 * Posted when a buy button passes validation, just before the Amazon or Google purchase
		 * request starts.
		 */
		public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId);
		
		/**
		 * Posted after the import server returned usable credentials or a receipt id and they were
		 * stored; the background thread is quit afterwards.
		 */
		public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId);
		
		public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId, boolean isMagazineLevelRequest, int subId);
		
		/**
		 * Posted with the mapped store failure; the background thread keeps running.
		 */
		public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId, UnsuccessfulPurchaseReason reason);
		
		/**
		 * Posted when no offers come back and the loader asked for ordinary login; this check is
		 * made before the free and web cases.
		 */
		public void onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId); 
	}
	
	/**
	 * Starts the normal purchase flow: registers for downloads, starts the background thread and
	 * creates a SubscriptionsDownloader whose listener picks the next step. Results arrive later
	 * through the callback.
	 */
	public SubscriptionQuestionnaireAndBuyProcessor(final int _issueId, Activity _caller, ISubscriptionCallback _cb) {
		mIssueId      = _issueId;
		mApp          = GalteRoApplication.getInstance();
		mAppResources = mApp.getResources();
		mPD           = GalteRoApplication.getParallelDownloaderInstance();
		// Registered here and unregistered by the outcome helpers once offers, an empty result or
		// an error arrive.
		mPD.addMemoryDownloadListener(this);
		mSelGroupId   = -1;
		mMainGroupId  = -1;
		mCallback     = _cb;
		mParentActivity = _caller;
		
		// Each processor owns its own HandlerThread, which the terminal outcome helpers quit.
		mBkThread = new HandlerThread(TAG);
		mBkThread.start();
		mBkHandler = new Handler(mBkThread.getLooper());
		mUIHandler = new Handler(mApp.getMainLooper());
		
		mSubLoader = new SubscriptionsDownloader(_issueId, new SubscriptionsDownloader.IOnSubscriptionsLoadListener() {
			@Override public void onSubscriptionsFailed() {
	    		callOnReceiveErrorCallback();
	    	}

	    	// A veto has already unregistered the processor, cleared the callback and scheduled
	    	// the thread quit, so returning is all that is left.
	    	@Override public void onSubscriptionsLoad(List<Subscription> result, boolean _isFreeSubscription, boolean _isOrdinaryLoginRequired) {
	    		if (!callOnSubscriptionParametersReceivedCallback(result))
	    			return; // Already subscribed, do nothing
	    		
	    		// With no offers the flags choose one outcome: ordinary login first, then web
	    		// subscription when not free, else free access. Example: empty list, login flag
	    		// false, free flag true gives onFreeAccess.
	    		if ((result == null) || (result.size() == 0)) {
	    			if (_isOrdinaryLoginRequired) {
	    				SubscriptionQuestionnaireAndBuyProcessor.this.callOnOrdinaryLoginRequired();
	    			} else if (!_isFreeSubscription) {
	    				SubscriptionQuestionnaireAndBuyProcessor.this.callOnWebSubscriptionRequired();
	    			} else {
	    				SubscriptionQuestionnaireAndBuyProcessor.this.callOnFreeAccessCallback();
	    			}
	    		} else {
	    			// Building views touches widgets, so it is posted to the main looper instead
	    			// of running on the loader's thread.
	    			mUIHandler.post(new DoViewEvent(result));
	    		}
	    	}
		});
	}
	
	/**
	 * Restores an existing purchase token without showing offers. On Amazon the user id must be
	 * fetched first, so AmazonUserDataHandler finishes the restore asynchronously; on Google the
	 * e-mail-shaped Google account is used at once. With neither store enabled nothing is started.
	 */
	public SubscriptionQuestionnaireAndBuyProcessor(int _issueId, int _subscriptionId, String _purchaseToken, ISubscriptionCallback _cb) {
		mIssueId   = _issueId;
		mCallback  = _cb;
		
		mApp = GalteRoApplication.getInstance();
		mAppResources = mApp.getResources();
		
		mBkThread = new HandlerThread(TAG);
		mBkThread.start();
		mBkHandler = new Handler(mBkThread.getLooper());
		mUIHandler = new Handler(mApp.getMainLooper());
		
		if (mApp.isAmazonIAPEnabled()) {
	        mApp.getAmazonPurchasesObserver().initializeIAP(new AmazonUserDataHandler(_subscriptionId, _purchaseToken, _issueId));
	    } else if (mApp.isGooglePlayIAPEnabled()){
	    	SubscriptionImportRequestGenerator reqGenerator = new GoogleSubscriptionImportRequestGenerator();
			// Null when no Google account name matches the e-mail pattern.
			String userId = getMainGoogleAccountEmail();
			continueSubscriptionRestore(reqGenerator, _subscriptionId, _purchaseToken, userId, _issueId);
	    }
	}
	
	/**
	 * Builds the import XML with login and password both set to the application UUID and posts it
	 * to the background thread. An issue id of -1 marks the restore as magazine-wide, and since no
	 * Subscription is passed, SubscriptionImportIOThread looks it up before sending.
	 */
	private void continueSubscriptionRestore(SubscriptionImportRequestGenerator reqGenerator, int _subscriptionId, String _purchaseToken, String userId, int _issueId) {
		reqGenerator.setIssueId(mIssueId);
		reqGenerator.setSubscriptionId(_subscriptionId);
		reqGenerator.setPurchaseToken(_purchaseToken);
		reqGenerator.addUserQuestionnaireField("login", mApp.getApplicationUUID());
		reqGenerator.addUserQuestionnaireField("password", mApp.getApplicationUUID());
		String subImportXml = reqGenerator.getXML();
		// Post request:
		mBkHandler.post(new SubscriptionImportIOThread(userId, _subscriptionId, null, subImportXml, (_issueId == -1)));
	}
	
	/**
	 * Resends import XML built elsewhere, using the Google account e-mail as user id when Google
	 * Play is enabled and the given Amazon user id otherwise. No callback is stored here, so
	 * outcomes reach no listener; the terminal helpers still quit the background thread.
	 */
	public SubscriptionQuestionnaireAndBuyProcessor(int _issueId, int _subscriptionId, String amazonUserId, String requestId, String xmlToPost) {
		mIssueId   = _issueId;
		
		mApp = GalteRoApplication.getInstance();
		mAppResources = mApp.getResources();
		
		mBkThread = new HandlerThread(TAG);
		mBkThread.start();
		mBkHandler = new Handler(mBkThread.getLooper());
		mUIHandler = new Handler(mApp.getMainLooper());
		
		String s = null;
		if (mApp.isGooglePlayIAPEnabled())
			s = getMainGoogleAccountEmail();
		else
			s = amazonUserId;
		
		mBkHandler.post(new SubscriptionImportIOThread(s, _subscriptionId, null, xmlToPost, (_issueId == -1)));
	}

	/**
	 * Builds the offer list on the main thread: one row per item of each subscription, every row
	 * of a subscription sharing its description and price. Subscriptions with no items add no
	 * rows.
	 */
	private class DoViewEvent implements Runnable {
		private List<Subscription> mSubscriptions;
		public DoViewEvent(List<Subscription> subscriptions) {
			mSubscriptions = subscriptions;
		}
		@Override public void run() {
			LayoutInflater li = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mainView = li.inflate(R.layout.subscriptions, null);
			LinearLayout mainLayout = (LinearLayout) mainView.findViewById(R.id.subscriptions_container);
			
			for (int i=0; i<mSubscriptions.size(); i++) {
				Subscription s = mSubscriptions.get(i);
				if (s.getItemListSize() > 0) {
					for (int j = 0; j < s.getItemListSize(); ++j) {
						Item item = s.getItemAt(j);
						View singleSubView = li.inflate(R.layout.subscriptions_btnlayout, null);
						TextView subName = (TextView) singleSubView.findViewById(R.id.subscription_btnlayout_issuename);
						TextView subDescription = (TextView) singleSubView.findViewById(R.id.subscription_btnlayout_description);
						Button subButton = (Button) singleSubView.findViewById(R.id.subscription_btnlayout_subscribe);
						
						subDescription.setText(s.getDescription());
						subName.setText(item.getPublicationName() + " - " + item.getIssueName());
						// The price text is a literal dollar sign followed by whatever getPrice
						// returns.
						subButton.setText("$" + s.getPrice());
						
						// Offers with fields open a Questionnaire dialog; others buy at once with
						// no dialog, so the purchase falls back to the UUID login and password.
						if (s.getFieldListSize() > 0) { // Show questionnaire
							subButton.setOnClickListener(new OpenQuestionnaireListener(s, item));
						} else { // Add subscription immediately
							subButton.setOnClickListener(new BuySubscriptionButtonListener(null, false, s, item));
						}
						mainLayout.addView(singleSubView);
					}
				}
			}
			// Reported even when no rows were added.
			SubscriptionQuestionnaireAndBuyProcessor.this.callOnQuestionnaireReceivedCallback(mainView);
		}
	}
	
	@Override public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		if ((dmi.groupId == mMainGroupId) || (dmi.groupId == mSelGroupId)) {
			if (dmi.groupId == mMainGroupId) {
			} else if (dmi.groupId == mSelGroupId) {
			}
		}
	}

	@Override public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
		if ((dmi.groupId == mMainGroupId) || (dmi.groupId == mSelGroupId)) {
			if (dmi.groupId == mMainGroupId) {
				
			} else if (dmi.groupId == mSelGroupId) {

			}
		}
	}
	
	/**
	 * Terminal error path, callable from any thread: unregisters from downloads when registered,
	 * then on the main thread reports once, clears the callback so later outcomes are silent, and
	 * quits the background thread.
	 */
	private void callOnReceiveErrorCallback() {
		if (mPD != null) mPD.removeMemoryDownloadListener(this);
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onReceiveError(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
					mCallback = null;
				}
				mBkThread.quit();
			}
		});
	}
	
	/**
	 * Runs synchronously on the loader's calling thread, unlike the other helpers, because its
	 * answer decides whether the flow goes on; with no callback it returns true. A false answer
	 * unregisters, clears the callback and quits the thread from the main looper; mPD is used
	 * unchecked because only the first constructor reaches this.
	 */
	private boolean callOnSubscriptionParametersReceivedCallback(List<Subscription> result) {
		boolean isContinue = true;
		if (mCallback != null) {
			isContinue = mCallback.onSubscriptionParametersReceived(this, mIssueId, result);
			if (!isContinue) {
				mPD.removeMemoryDownloadListener(this);
				mCallback = null;
				mUIHandler.post(new Runnable() {
					@Override public void run() {
						mBkThread.quit();
					}
				});
			}
		}
		return isContinue;
	}
	
	/**
	 * The background thread is left running because a later buy click still posts the import
	 * request to it.
	 */
	private void callOnQuestionnaireReceivedCallback(final View result) {
		if (mPD != null) mPD.removeMemoryDownloadListener(this);
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId, result);
				}
			}
		});
	}
	
	private void callOnWebSubscriptionRequired() {
		if (mPD != null) mPD.removeMemoryDownloadListener(this);
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
				}
				mBkThread.quit();
			}
		});
	}
	
	private void callOnFreeAccessCallback() {
		if (mPD != null) mPD.removeMemoryDownloadListener(this);
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
				}
				mBkThread.quit();
			}
		});
	}
	
	private void callOnBeforeBuyRequestCallback() {
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
				}
			}
		});
	}
	
	/**
	 * Called from the import runnable on the background thread; the quit is posted, so the looper
	 * stops once that runnable, which makes this its last call, has returned.
	 */
	private void callOnSubscriptionCompleteCallback() {
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
				}
				mBkThread.quit();
			}
		});
	}
	
	private void callOnPurchaseRequestAlreadyPlaced(final boolean isMagazineRequest, final int subId) {
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId, isMagazineRequest, subId);
				}
			}
		});
	}
	
	private void callOnPurchaseUnsuccesful(final UnsuccessfulPurchaseReason reason) {
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId, reason);
				}
			}
		});
	}
	
	/**
	 * Unlike the other no-offer outcomes, this one neither unregisters from downloads nor quits
	 * the background thread.
	 */
	private void callOnOrdinaryLoginRequired() {
		mUIHandler.post(new Runnable() {
			@Override public void run() {
				if (mCallback != null) {
					mCallback.onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId);
				}
			}
		});
	}
	
	/**
	 * First Amazon step: the user-data listener carries the subscription and form values into the
	 * product-data and purchase steps; the item is not passed on.
	 */
	private void makeAmazonInAppPurchaseRequest(Subscription subscription, Item item, HashMap<String, String> fieldValues) {
		OnUserDataListener limpl = new OnUserDataListener(subscription, fieldValues);
		mApp.getAmazonPurchasesObserver().initializeIAP(limpl);
	}

	/**
	 * Google Play SKU id for a subscription, e.g. id 42 gives "android_42". The Amazon path builds
	 * ids with "Android_", so the two stores use ids that differ in case.
	 */
	public static String generateGoogleSKUId(Subscription subscription) {
		return "android_" + subscription.getId();
	}

	/**
	 * Google flow: the purchase state goes into fields for OnPurchaseCompleteListener, then SKU
	 * details are requested; the purchase itself starts only when the details arrive.
	 */
	private void makeGoogleInAppPurchaseRequest(Subscription subscription, Item item, HashMap<String, String> fieldValues) {
		GoogleIAPHandler iapHelper = mApp.getGoogleInAppPurchaseHandler();
		String skuId = generateGoogleSKUId(subscription);
		mGoogleSubscription = subscription;
		mGoogleSubscriptionItem = item;
		mGoogleSubscriptionFormValues = fieldValues;
		OnSKUDetailsListener listener = new OnSKUDetailsListener(skuId);
		iapHelper.getSkuDetails(skuId, listener);
	}
	
	private class OnSKUDetailsListener implements GoogleIAPHandler.IOnGoogleIAPGetSKUDetailsListener {
		private String mSKUId;
		public OnSKUDetailsListener(String skuId) {mSKUId = skuId;}
		/**
		 * Null details are reported as INVALID_SKUID; otherwise the purchase launches from the top
		 * activity with the item type the store returned.
		 */
		@Override public void onGoogleIAPSKUDetailsReceived(SKUDetails details) {
			GoogleIAPHandler iapHelper = mApp.getGoogleInAppPurchaseHandler();
			if (details != null) {
				iapHelper.purchase(mApp.getLastActivityOnStack(), mSKUId, details.getItemType(), new OnPurchaseCompleteListener());
			} else {
				SubscriptionQuestionnaireAndBuyProcessor.this.callOnPurchaseUnsuccesful(UnsuccessfulPurchaseReason.INVALID_SKUID);
			}
		}
	}

	private class OnPurchaseCompleteListener implements GoogleIAPHandler.IOGoogleIAPSubscriptionPurchaseListener {
		/**
		 * Maps the Google purchase result: codes 0 and 7 continue to the server import, the listed
		 * failure codes delete the stored SKU row and report a reason, and any other code does
		 * nothing.
		 */
		@Override public void onGoogleIAPSubscriptionPurchased(boolean isOk, int responseCode, BuyingSubscriptionResult responseData) {
			GoogleIAPHandler.BuyingSubscriptionResult existingData;
			GoogleIAPDBHelper giapHelper = mApp.getDatabaseHelper().getGoogleIAPHelper();
			SQLiteDatabase giapDb = giapHelper.getWritableDatabase();
			String skuId = generateGoogleSKUId(mGoogleSubscription);
			switch (responseCode) {
				case 0:
				case 7: {
					SubscriptionImportRequestGenerator reqGenerator = new GoogleSubscriptionImportRequestGenerator();
					// A blank token in the response is replaced by the token stored for this SKU,
					// if any; when both are blank no token fields are added, so the XML also lacks
					// a user id element.
					String s = responseData.getPurchaseToken();
					if ((s == null) || s.trim().equals("")) {
						existingData = giapHelper.getPurchaseDataBySKUId(skuId);
						if (existingData != null)
							s = existingData.getPurchaseToken();
					}
					if ((s != null) && !s.trim().equals(""))
						reqGenerator.setPurchaseToken(s);
					reqGenerator.setIssueId(mIssueId);
					reqGenerator.setSubscriptionId(mGoogleSubscription.getId());
					// Questionnaire values become XML fields; with none, login and password both
					// default to the application UUID, which also feeds the request hash.
					if ((mGoogleSubscriptionFormValues != null) && (mGoogleSubscriptionFormValues.size() > 0)) {
						Set<String> fieldNameSet = mGoogleSubscriptionFormValues.keySet();
						Iterator<String> fieldNameSetIterator = fieldNameSet.iterator();
						while (fieldNameSetIterator.hasNext()) {
							String fieldName = fieldNameSetIterator.next();
							String fieldValue = mGoogleSubscriptionFormValues.get(fieldName);
							reqGenerator.addUserQuestionnaireField(fieldName, fieldValue);
						}
					} else {
						String uuid = GalteRoApplication.getInstance().getApplicationUUID();
						reqGenerator.addUserQuestionnaireField("login", uuid);
						reqGenerator.addUserQuestionnaireField("password", uuid);
					}
					String subImportXml = reqGenerator.getXML();
					// Post request:
					mBkHandler.post(new SubscriptionImportIOThread(getMainGoogleAccountEmail(), mGoogleSubscription.getId(), mGoogleSubscription, subImportXml, false));
				} break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 8:
				case -1: {
					giapHelper.deleteSkuInPurchasesTable(giapDb, skuId);
					// Codes 2 and 4 map to INVALID_SKUID, the rest to FAILED; e.g. code 1 gives
					// FAILED.
					UnsuccessfulPurchaseReason ownReason = ((responseCode == 4) || (responseCode == 2)) ? UnsuccessfulPurchaseReason.INVALID_SKUID : UnsuccessfulPurchaseReason.FAILED;
					SubscriptionQuestionnaireAndBuyProcessor.this.callOnPurchaseUnsuccesful(ownReason);
				} break;
			}
		}
		
	}
	
	private class OnUserDataListener implements IOnUserDataListener {
		private Subscription mSubscription;
		private HashMap<String, String> mFieldValues;
		public OnUserDataListener(Subscription subscription, HashMap<String, String> fieldValues) {mSubscription = subscription; mFieldValues = fieldValues; }
		/**
		 * Second Amazon step: records a pending request for this subscription, then fetches
		 * product data for its single SKU. The local magazine flag is false, so markRequest
		 * receives both the issue and subscription ids.
		 */
		@Override public void onAmazonUserDataReceived(UserData userDataResponse) {
			boolean isMagazineRequest = false;
			HashSet<String> skuToCheck = new HashSet<String>();
			AmazonIAPDBHelper dbHelper = mApp.getDatabaseHelper().getIAPHelper();
			dbHelper.isRequestExists();
			String SKUID = "Android_" + mSubscription.getId();
			skuToCheck.add(SKUID);
			if (isMagazineRequest) {
				dbHelper.markRequest(mSubscription.getId());
			} else {
				dbHelper.markRequest(mIssueId, mSubscription.getId());
			}
			mApp.getAmazonPurchasesObserver().getProductData(skuToCheck, new OnSingleProductDataListener(dbHelper, mSubscription, mFieldValues, isMagazineRequest));
		}
		
		/**
		 * During a purchase a user-data failure is reported as INVALID_SKUID, whereas the restore
		 * handler below reports a receive error.
		 */
		@Override public void onAmazonUserDataFailed() {
			UnsuccessfulPurchaseReason ownReason = UnsuccessfulPurchaseReason.INVALID_SKUID;
			callOnPurchaseUnsuccesful(ownReason);
		}
	}
	
	/**
	 * Amazon restore path of the second constructor: once the store user id is known it becomes
	 * both the generator's user id and the id sent with the import.
	 */
	private class AmazonUserDataHandler implements IOnUserDataListener {
		private int mSubscriptionId;
		private String mPurchaseToken;
		private int mIssueId;
		
		public AmazonUserDataHandler(int subscriptionId, String purchaseToken, int issueId) {
			mSubscriptionId = subscriptionId;
			mPurchaseToken = purchaseToken;
			mIssueId = issueId;
		}
		
		@Override public void onAmazonUserDataReceived(UserData userDataResponse) {
			String userId = userDataResponse.getUserId();
			SubscriptionImportRequestGenerator reqGenerator = new AmazonSubscriptionImportRequestGenerator(userId);
			continueSubscriptionRestore(reqGenerator, mSubscriptionId, mPurchaseToken, userId, mIssueId);
		}
		
		@Override public void onAmazonUserDataFailed() {
			callOnReceiveErrorCallback();
		}
	}
	
	/**
	 * Third Amazon step: on product data the SKU is bought; on failure the pending request
	 * recorded in the second step is deleted.
	 */
	private class OnSingleProductDataListener implements IOnProductDataListener {
		private AmazonIAPDBHelper mDbHelper;
		private Subscription mSubscription;
		private HashMap<String, String> mFieldValues;
		private boolean mIsMagazineRequest;
		
		public OnSingleProductDataListener(AmazonIAPDBHelper dbHelper, Subscription subscription, HashMap<String, String> fieldValues, boolean isMagazineRequest) {
			mDbHelper = dbHelper;
			mSubscription = subscription;
			mFieldValues = fieldValues;
		}
		
		@Override public void onAmazonProductDataRequestFailed(Set<String> skus) {
			UnsuccessfulPurchaseReason ownReason = UnsuccessfulPurchaseReason.INVALID_SKUID;
			mDbHelper.deleteRequestId(mSubscription.getId());
			callOnPurchaseUnsuccesful(ownReason);
		}

		@Override public void onAmazonProductDataAvailable(Set<String> skus, ProductDataResponse response) {
			Iterator<String> skuIt = skus.iterator();
			// Only one SKU was requested, so the first element of the set is the one bought.
			String singleSku = skuIt.next();
			mApp.getAmazonPurchasesObserver().purchase(singleSku, new OnSingleProductPurchaseListener(mDbHelper, mSubscription, mFieldValues, mIsMagazineRequest, singleSku));
		}
	}
	
	private class OnSingleProductPurchaseListener implements IOnPurchaseListener {
		private AmazonIAPDBHelper mDbHelper;
		private Subscription mSubscription;
		private HashMap<String, String> mFieldValues;
		private boolean mIsMagazineRequest;
		private String mSku;
		
		public OnSingleProductPurchaseListener(AmazonIAPDBHelper dbHelper, Subscription subscription, HashMap<String, String> fieldValues, boolean isMagazineRequest, String singleSku) {
			mDbHelper = dbHelper;
			mSubscription = subscription;
			mFieldValues = fieldValues;
			mIsMagazineRequest = isMagazineRequest;
			mSku = singleSku;
		}
		
		/**
		 * Fourth Amazon step: builds the import XML from the purchase and posts it with the
		 * subscription object, so the import runnable needs no lookup.
		 */
		@Override public void onAmazonPurchaseCompleted(String sku, PurchaseResponse response) {
			Receipt receipt = response.getReceipt();
			SubscriptionImportRequestGenerator reqGenerator = new AmazonSubscriptionImportRequestGenerator(response.getUserData().getUserId()); // Amazon User Id used as user data
			
			if (receipt != null) {
				reqGenerator.setPurchaseToken(receipt.getReceiptId()); // Receipt id is used as subscription identification.
			} else {
				String updRespData = mDbHelper.isSubscriptionInPurchaseUpdateResponses(mSubscription.getId()); // Otherwise use stored purchase update data, if any.
				if (updRespData != null) {
					reqGenerator.setPurchaseToken(updRespData);
				}
			}
			reqGenerator.setIssueId(mIssueId);
			reqGenerator.setSubscriptionId(mSubscription.getId());
			if ((mFieldValues != null) && (mFieldValues.size() > 0)) {
				Set<String> fieldNameSet = mFieldValues.keySet();
				Iterator<String> fieldNameSetIterator = fieldNameSet.iterator();
				while (fieldNameSetIterator.hasNext()) {
					String fieldName = fieldNameSetIterator.next();
					String fieldValue = mFieldValues.get(fieldName);
					reqGenerator.addUserQuestionnaireField(fieldName, fieldValue);
				}
			} else {
				String uuid = GalteRoApplication.getInstance().getApplicationUUID();
				reqGenerator.addUserQuestionnaireField("login", uuid);
				reqGenerator.addUserQuestionnaireField("password", uuid);
			}
			String subImportXml = reqGenerator.getXML();
			// Post request:
			mBkHandler.post(new SubscriptionImportIOThread(response.getUserData().getUserId(), mSubscription.getId(), mSubscription, subImportXml, mIsMagazineRequest));
		}
		
		/**
		 * Deletes the pending request recorded in the second step before reporting FAILED.
		 */
		@Override public void onAmazonPurchaseFailed(String sku) {
			UnsuccessfulPurchaseReason ownReason = UnsuccessfulPurchaseReason.FAILED;
			mDbHelper.deleteRequestId(mSubscription.getId());
			callOnPurchaseUnsuccesful(ownReason);
		}
	}
	
	/**
	 * Background runnable that posts import XML to the server, parses the reply and stores the
	 * credentials it returns. When no Subscription is given, the constructor starts a lookup and
	 * run() blocks on mSubLatch until it ends, so it must run off the main thread.
	 */
	private class SubscriptionImportIOThread implements Runnable {
		private static final String TAG = "SubscriptionImportIOThread";
		private boolean mIsFullMagazineSubscribed;
		private int mLoadGroup;
		private String mSendData, mAmazonUserID;
		private Subscription mSubscription;
		private int mSubscriptionId;
		/**
		 * Counted down once the lookup of mSubscriptionId ends, whether found or not; null when
		 * the subscription was passed in.
		 */
		private CountDownLatch mSubLatch;
		
		public SubscriptionImportIOThread(String amazonUserId, int subscriptionId, Subscription subscription, String xmlToPost, boolean isFullMagazineSubscribed) {
			mSendData = xmlToPost;
			mIsFullMagazineSubscribed = isFullMagazineSubscribed; 
			mSubscription = subscription;
			mSubscriptionId = subscriptionId;
			mAmazonUserID = amazonUserId;
			// mSubListener is a field initializer, which Java runs before this constructor body,
			// so it is already set when the downloader is created.
			if (mSubscription == null) {
				mSubLatch = new CountDownLatch(1);
				new SubscriptionsDownloader(mSubListener);
			} else {
				mSubLatch = null;
			}
		}
		
		/**
		 * First lookup searches the list loaded without an issue id; when the id is absent it
		 * starts a second load for mIssueId instead of releasing the latch.
		 */
		private SubscriptionsDownloader.IOnSubscriptionsLoadListener mSubListener = new SubscriptionsDownloader.IOnSubscriptionsLoadListener() {
	    	@Override public void onSubscriptionsFailed() {
	    		mSubscription = null;
	    		mSubLatch.countDown();
	    		
	    	}

	    	@Override public void onSubscriptionsLoad(List<Subscription> result, boolean _isFreeSubscription, boolean _isOrdinaryLoginRequired) {
	    		if ((result == null) || (result.size() <= 0))
	    			return;
	    		
	    		mSubscription = null;
	    		for (int i=0; i<result.size(); i++) {
	    			Subscription s = result.get(i);
	    			if (s.getId() == mSubscriptionId) {
	    				mSubscription = s;
	    				break;
	    			}
				}
	    		
	    		if (mSubscription != null) {
		    		mSubLatch.countDown();
	    		} else { // Try to load subscription for ISSUE
	    			new SubscriptionsDownloader(mIssueId, mIssueSubListener);
	    		}
	    	}
		};

		/**
		 * Second lookup releases the latch in every case, leaving mSubscription null when the
		 * issue's list lacks the id.
		 */
		private SubscriptionsDownloader.IOnSubscriptionsLoadListener mIssueSubListener = new SubscriptionsDownloader.IOnSubscriptionsLoadListener() {
	    	@Override public void onSubscriptionsFailed() {
	    		mSubscription = null;
	    		mSubLatch.countDown();
	    	}

	    	@Override public void onSubscriptionsLoad(List<Subscription> result, boolean _isFreeSubscription, boolean _isOrdinaryLoginRequired) {
	    		if ((result == null) || (result.size() == 0)) {
	    			mSubscription = null;
	    			mSubLatch.countDown();
	    			return;
	    		}
	    		for (int i=0; i<result.size(); i++) {
	    			Subscription s = result.get(i);
	    			if (s.getId() == mSubscriptionId) {
	    				mSubscription = s;
	    				break;
	    			}
				}
	    		mSubLatch.countDown();
	    	}
		};

		/**
		 * Reads the stream to its end through a 1024-byte buffer, copying the buffer out each time
		 * it fills. Example: a 2500-byte reply writes two full buffers and then the last 452 bytes
		 * at end of stream. Bytes are decoded with the platform default charset.
		 */
		private String streamReadXmlFully(InputStream is) throws IOException {
	    	byte[] retBuf = new byte[1024];
	    	byte[] b;
	    	int len;
	    	final int bufSize = 1024;
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	int offset = 0;
	    	while(true) {
	    		len = is.read(retBuf, offset, bufSize - offset);
	    		if (len == -1) {
	    			if (offset > 0)
	    				bos.write(retBuf, 0, offset);
		    		break;
	    		}
	    		offset += len;
	    		if (offset == bufSize) {
	    			bos.write(retBuf);
	    			offset = 0;
	    		}
	    	}
	    	bos.flush();
	    	b = bos.toByteArray();
	    	bos.close();
	    	String result = new String(b);
	    	return result;
	    }
		
		/**
		 * Waits for the subscription lookup if one was started; an interrupt there ends the flow
		 * with a receive error.
		 */
		@Override public void run() {
			if (mSubLatch != null) {
				try {
					mSubLatch.await();
				} catch (InterruptedException e) {
					callOnReceiveErrorCallback();
		    		return;
				}
			}
			HttpURLConnection conn = null;
			OutputStream postStream = null;
			InputStream respStream = null;
			SubscriptionImportResponseXMLHanlder h = null;
			SubscriptionImportResponse result = null;
			boolean isErrorResponse = false;
			boolean isRedirectCompleted = false;
			int respCode;
			// A zero resource value selects the production import URL, any other value the test
			// URL.
			int isTestURLUsed = mAppResources.getInteger(R.integer.usetTestSubscriptionImportURL);
			String exchangeUrl = mAppResources.getString(isTestURLUsed == 0 ? R.string.SUBSCRIPTIONIMPORT_URL : R.string.SUBSCRIPTIONIMPORT_TEST_URL);
			
			try {
				// Loops only to follow 301 redirects: each pass connects to exchangeUrl, and a 301
				// replaces it with the Location header for the next pass. Any other status ends
				// the loop, with non-200 codes counted as errors.
				while (true) {
					try {
						URL url = new URL(exchangeUrl);
						conn = (HttpURLConnection) url.openConnection();
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						// Connect and read timeouts are one second each; a timeout surfaces as an
						// IOException and is handled below.
						conn.setConnectTimeout(1000);  // 1 secs
						conn.setReadTimeout(1000);  // stream timeout
						conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
						conn.connect();
						postStream = conn.getOutputStream();
						postStream.write(mSendData.getBytes());
						postStream.close();
						postStream = null;
						respCode = conn.getResponseCode();
						isRedirectCompleted = respCode != HttpURLConnection.HTTP_MOVED_PERM;
						if (!isRedirectCompleted) {
							exchangeUrl = conn.getHeaderField("Location");
							conn.disconnect();
						}
						if (isRedirectCompleted) {
							if (respCode == HttpURLConnection.HTTP_OK) { // Normal
								respStream = conn.getInputStream();	
								String responseXml = streamReadXmlFully(respStream);
								// Replies holding an error element or the malformed-request text
								// are errors without parsing; the finally block closes the stream
								// this break leaves open.
								if (responseXml.contains("<error>") || responseXml.contains("Your request was malformed")) {
									isErrorResponse = true;
									break;
								}
								h = new SubscriptionImportResponseXMLHanlder();
								// Parsing fills the handler's result; a structural violation
								// throws SAXException, which is handled as an error.
								Xml.parse(responseXml, h);
								respStream.close();
								isErrorResponse = false;
							} else {
								isErrorResponse = true;
							}
							break;
						}
					} catch (IOException ioe) {
						// A failure after the response was parsed keeps the parsed result
						if ((h == null) || isErrorResponse) {
							isErrorResponse = true;
						}
						break;
					} catch (SAXException saxe) {
						isErrorResponse = true;
						break;
					} finally {
						if (postStream != null) {
							try {
								postStream.close();
								postStream = null;
							} catch (IOException ioe) {
								// nothing
							}
						}
						if (respStream != null) {
							try {
								respStream.close();
								respStream = null;
							} catch (IOException ioe) {
								// nothing
							}
						}
						if (conn != null)
							conn.disconnect();
					}
				}
			} finally {
				if (postStream != null) {
					try {postStream.close(); } catch (IOException ioe) {}
				}
				if (respStream != null) {
					try {respStream.close(); } catch (IOException ioe) {}
				}
				if (conn != null)
					conn.disconnect();
			}

			if (!isErrorResponse && (h != null))
				result = h.getResult();
			else
				result = null;
			
			// Success needs a post string holding both reader_login= and reader_password=, or
			// receipt_id=; other strings become a receive error.
			if (!isErrorResponse && (result != null)) {
				if ((result.mAutoLoginPostString != null)
					&& (result.mAutoLoginPostString.length() > 0)
					&& ((result.mAutoLoginPostString.contains("reader_login=") && result.mAutoLoginPostString.contains("reader_password=")) || result.mAutoLoginPostString.contains("receipt_id="))) {
					String respLogin = extractParameterValue(result.mAutoLoginPostString, "reader_login=");
					String respPassword = extractParameterValue(result.mAutoLoginPostString, "reader_password=");
					String respReceiptId = extractParameterValue(result.mAutoLoginPostString, "receipt_id=");
					
					// Login and password win: when both are non-empty they are stored even if a
					// receipt id is also present.
					if ((respLogin != null) && (respLogin.length()) > 0 && (respPassword != null) && (respPassword.length() > 0)) {
						// Magazine-wide purchases store one query string for the whole magazine
						// and couple the subscription with issue -1; issue purchases store
						// credentials under mIssueId.
						if (mIsFullMagazineSubscribed) {
							AuthorizationDB2.setMagazineAuthorizationString("&reader_login=" + respLogin + "&reader_password=" + respPassword);
							AuthorizationDB2.coupleSubscriptionAndIssueAuthData(mSubscriptionId, -1);
						} else {
							AuthorizationDB2.setIssueAuthorizationString(mIssueId, respLogin, respPassword);
							AuthorizationDB2.coupleSubscriptionAndIssueAuthData(mSubscriptionId, mIssueId);
						}
						// On Amazon the pending request is marked complete with the sent XML and,
						// when the subscription has a day count, an end date.
						if (mApp.isAmazonIAPEnabled()) {
							// Mark the purchase request as completed
							AmazonIAPDBHelper dbh = mApp.getDatabaseHelper().getIAPHelper();
							Date subEndDate = null;
							if (mSubscription.getSubscriptionDays() > 0) {
								subEndDate = calcSubscriptionEndDate(mSubscription.getSubscriptionDays());
							}
							dbh.markRequestIdAsCompletedPurchase(mSubscriptionId, mIssueId, mSendData, subEndDate);
						}
						callOnSubscriptionCompleteCallback();
					} else if ((respReceiptId != null) && (respReceiptId.length()) > 0) {
						if (mApp.isAmazonIAPEnabled()) {
							// Mark the purchase request as completed
							AmazonIAPDBHelper dbh = mApp.getDatabaseHelper().getIAPHelper();
							Date subEndDate = null;
							if (mSubscription.getSubscriptionDays() > 0) {
								subEndDate = calcSubscriptionEndDate(mSubscription.getSubscriptionDays());
							}
							dbh.markRequestIdAsCompletedPurchase(mSubscriptionId, mIssueId, mSendData, subEndDate);
						}
						// The store user id and receipt id are joined by "!!"; e.g. user U1 and
						// receipt R9 give "&receipt_id=U1!!R9".
						String receiptIdAuthString = "&receipt_id=" + mAmazonUserID + "!!" + respReceiptId;
						if (mIsFullMagazineSubscribed) {
							AuthorizationDB2.setMagazineAuthorizationString(receiptIdAuthString);
							AuthorizationDB2.coupleSubscriptionAndIssueAuthData(mSubscriptionId, -1);
						} else {
							AuthorizationDB2.setIssueAuthorizationStringByReceiptID(mIssueId, mAmazonUserID + "!!" + respReceiptId);
							AuthorizationDB2.coupleSubscriptionAndIssueAuthData(mSubscriptionId, mIssueId);
						}
						if (mApp.isAmazonIAPEnabled()) {
							// Mark the purchase request as completed
							AmazonIAPDBHelper dbh = mApp.getDatabaseHelper().getIAPHelper();
							Date subEndDate = null;
							if (mSubscription.getSubscriptionDays() > 0) {
								subEndDate = calcSubscriptionEndDate(mSubscription.getSubscriptionDays());
							}
							dbh.markRequestIdAsCompletedPurchase(mSubscriptionId, mIssueId, mSendData, subEndDate);
						}
						callOnSubscriptionCompleteCallback();
					} else {
						isErrorResponse = true;
					}
				} else {
					isErrorResponse = true;
				}
			}
			
			if (isErrorResponse) {
				callOnReceiveErrorCallback();
			}
		}

		// Returns today's midnight moved forward by nDays.
		private Date calcSubscriptionEndDate(int nDays) {
			Date subEndDate;
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Example: nDays 30 gives the midnight that begins the 30th day after today, in the
			// device time zone; add rolls the month and year over as needed.
			cal.add(Calendar.DAY_OF_MONTH, nDays);
			subEndDate = cal.getTime();
			return subEndDate;
		}

		// Extracts the value of a parameter from an '&'-separated parameter string.
		private String extractParameterValue(String params, String paramName) {
			int p;
			String ret = null;
			// Example: "reader_login=abc&reader_password=xyz" with "reader_login=" gives "abc";
			// the last parameter runs to the end of the string, and an absent name gives null.
			p = params.indexOf(paramName);
			if (p >= 0) {
				p += paramName.length();
				ret = params.substring(p);
				p = ret.indexOf("&");
				if (p > 0) {
					ret = ret.substring(0, p);
				}
			}
			return ret;
		}
	}
	
	/**
	 * Returns the first Google account name matching the e-mail pattern, or null when none does.
	 */
	private String getMainGoogleAccountEmail() {
		String mainAccEmail = null;
		Account gacs[] = AccountManager.get(mApp).getAccountsByType("com.google");
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		for (Account acc:gacs) {
			if(emailPattern.matcher(acc.name).matches()) {
				mainAccEmail = acc.name;
				break;
			}
		}
		return mainAccEmail;
	}

	/**
	 * Builds the subscription_import request body. Callers set issue id, subscription id, an
	 * optional token and questionnaire fields, then call getXML; subclasses decide which user id
	 * goes with the token.
	 */
	private abstract class SubscriptionImportRequestGenerator {
		/**
		 * Appended after the login and issue id before hashing in getXML.
		 */
		private final static String CONST_FOR_SHA512 = "SHA512_SALT_PLACEHOLDER"; // Password salt
		/**
		 * Sent as the user attribute of the request element.
		 */
		private final static String USER_FOR_SUBSCRIPTION = "iOSdevice"; // User id

		protected int mIssueId;
		protected int mSubscriptionId;
		protected String mReceiptId;
		protected StringBuilder mXMLBuilder = new StringBuilder();
		/**
		 * Scratch buffer reused by every convertForXML call, so that method is not re-entrant.
		 */
		protected StringBuilder mCharsBuilder = new StringBuilder();
		/**
		 * Field name to value; HashMap order decides the element order in the XML, and a repeated
		 * name keeps only the last value.
		 */
		protected HashMap<String, String> mUserQuestionnaireData = new HashMap<String, String>();

		// Replaces &, <, >, ' and " if present to XML-valid form (&amp;, &quot; and etc.) and returns the result.
		protected String convertForXML(String original) {
			mCharsBuilder.setLength(0);
			char c;
			for (int i=0; i<original.length();++i) {
				c = original.charAt(i);
				if (c == '"') {
					mCharsBuilder.append("&quot;");
				} else if (c == '&') {
					mCharsBuilder.append("&amp;");
				} else if (c == '\'') {
					mCharsBuilder.append("&apos;");
				} else if (c == '<') {
					mCharsBuilder.append("&lt;");
				} else if (c == '>') {
					mCharsBuilder.append("&gt;");
				} else {
					mCharsBuilder.append(c);
				}
			}
			return mCharsBuilder.toString();
		}
		
		/**
		 * Returns the SHA-512 digest of the ASCII bytes as 128 lowercase hex digits, or null when
		 * the algorithm or charset is unavailable. Each byte is masked to 0 to 255 and padded to
		 * two digits: byte -1 gives "ff", byte 10 gives "0a".
		 */
		private String createSHA512(String arg) {
			String result = null;
			StringBuilder hexSHA512 = new StringBuilder();
			byte[] argBytes, digestBytes;
			MessageDigest MDSHA512;
			try {
				MDSHA512 = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException e) {
				return result;
			}
			try {
				argBytes = arg.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				return result;
			}
			MDSHA512.update(argBytes);
			digestBytes = MDSHA512.digest();
			int b;
			for (int i=0; i< digestBytes.length;i++) {
				b = digestBytes[i];
				b = b & 0xff; // Remove sign bits
			    if (b < 0x10) 
			    	hexSHA512.append('0');
			    hexSHA512.append(Integer.toHexString(b));
			}
			result = hexSHA512.toString();
			return result;
		}
		
		/**
		 * The hash input is the login (the login field, else the email field, else an empty login)
		 * plus "-", the issue id and the salt; e.g. login u and issue 5 give "u-5" followed by the
		 * salt. Field names become element names unescaped, while values are escaped; mXMLBuilder
		 * is never reset, so each generator serves one getXML call.
		 */
		public String getXML() {
			String login;
			if (mUserQuestionnaireData.containsKey("login")) {
				login = mUserQuestionnaireData.get("login");
			} else if (mUserQuestionnaireData.containsKey("email")) {
				login = mUserQuestionnaireData.get("email");
			} else {
				login = "";
			}
			String strForSHA512 = login + "-" + mIssueId + CONST_FOR_SHA512;
			mXMLBuilder.append("<subscription_import user=\"");
			mXMLBuilder.append(USER_FOR_SUBSCRIPTION);
			mXMLBuilder.append("\" pass=\"");
			mXMLBuilder.append(createSHA512(strForSHA512));
			mXMLBuilder.append("\" method=\"insert\" subscription_id=\'");
			mXMLBuilder.append(mSubscriptionId);
			mXMLBuilder.append("\' >\n");
			mXMLBuilder.append("<subscriber>\n");
			// The issue id follows a literal minus sign, so issue 5 appears as "-5" and -1 as
			// "--1".
			mXMLBuilder.append("<issue_id>-");
			mXMLBuilder.append(mIssueId);
			mXMLBuilder.append("</issue_id>\n");
			
			Set<String> qKeys = mUserQuestionnaireData.keySet();
			Iterator<String> qKeysIterator = qKeys.iterator();
			while (qKeysIterator.hasNext()) {
				String fieldName = qKeysIterator.next(); 
				String fieldValue = mUserQuestionnaireData.get(fieldName);
				mXMLBuilder.append('<');
				mXMLBuilder.append(fieldName);
				mXMLBuilder.append('>');
				mXMLBuilder.append(convertForXML(fieldValue));
				mXMLBuilder.append("</");
				mXMLBuilder.append(fieldName);
				mXMLBuilder.append(">\n");
			}
			mXMLBuilder.append("</subscriber>\n");
			mXMLBuilder.append("</subscription_import>");
			
			return mXMLBuilder.toString();
		}
		
		/**
		 * Subclasses store the token under purchase_token and receipt_id, plus their user id under
		 * amazon_client_user_id.
		 */
		public abstract void setPurchaseToken(String token);
		
		public void setSubscriptionId(int id) {
			mSubscriptionId = id;
		}
		
		public void setIssueId(int id) {
			mIssueId = id;
		}
		
		public void addUserQuestionnaireField(String fieldName, String value) {
			mUserQuestionnaireData.put(fieldName, value);
		}
		
		public SubscriptionImportRequestGenerator() {}
	}
	
	/**
	 * Google variant: the user id sent with a token is the device's Google account e-mail.
	 */
	private class GoogleSubscriptionImportRequestGenerator extends SubscriptionImportRequestGenerator {
		@Override public void setPurchaseToken(String token) {
			String xmlToken = convertForXML(token);
			mUserQuestionnaireData.put("purchase_token", xmlToken);
			mUserQuestionnaireData.put("receipt_id", xmlToken);
			mUserQuestionnaireData.put("amazon_client_user_id", convertForXML(getMainGoogleAccountEmail()));
		}
	}
	
	/**
	 * Amazon variant: the user id comes from the store's user data.
	 */
	private class AmazonSubscriptionImportRequestGenerator extends SubscriptionImportRequestGenerator {
		private String mUserId;
		
		public AmazonSubscriptionImportRequestGenerator(String amazonUserId) {
			mUserId = amazonUserId;
		}
		
		@Override public void setPurchaseToken(String token) {
			String xmlToken = convertForXML(token);
			mUserQuestionnaireData.put("purchase_token", xmlToken);
			mUserQuestionnaireData.put("receipt_id", xmlToken);
			mUserQuestionnaireData.put("amazon_client_user_id", convertForXML(mUserId));
		}
	}
	
	/**
	 * Values read from the import reply; run() reads only the auto-login post string.
	 */
	private class SubscriptionImportResponse {
		public String mEmail;
		public int mSubscriberId;
		public String mStartDate;
		public String mEndDate;
		public String mUrl;
		public String mAutoLoginUrl;
		public String mAutoLoginPostString;
		public String mEmailStatus;
		public String mImportStatus;
	}
	
	/**
	 * SAX handler that accepts child elements only inside import_response and subscriber, storing
	 * their trimmed text in a new SubscriptionImportResponse created at each subscriber element.
	 */
	private class SubscriptionImportResponseXMLHanlder extends AbstractInterruptibleXMLHandler {
		/**
		 * One exception instance is thrown for every structural violation.
		 */
		private final SAXException EX = new SAXException("subscription_import invalid response");
		
		private SubscriptionImportResponse mResult;
		private StringBuilder mBuf;
		private boolean mHasResponse;
		private boolean mHasSubscriber;

		public SubscriptionImportResponse getResult() {
			return mResult;
		}

		public SubscriptionImportResponseXMLHanlder() {
			mBuf = new StringBuilder();
		}
		
		@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			// import_response must open before subscriber, and each known child element needs both
			// flags; unknown elements pass unchecked here.
			if (localName.equals("import_response")) {
				mHasResponse = true;
			} else if (localName.equals("subscriber")) {
				if (!mHasResponse) throw EX;
				mHasSubscriber = true;
				mResult = new SubscriptionImportResponse();
			} else if (localName.equals("email")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			} else if (localName.equals("subscriber_id")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			} else if (localName.equals("start_date")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			} else if (localName.equals("end_date")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			} else if (localName.equals("url")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			} else if (localName.equals("auto_login_url")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			} else if (localName.equals("auto_login_post_string")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			} else if (localName.equals("email_status")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			} else if (localName.equals("import_status")) {
				if (!mHasResponse || !mHasSubscriber) throw EX;
			}		
		}
		
		/**
		 * Every closing tag, known or not, is rejected until both import_response and subscriber
		 * have opened. Text collected since the last closing tag is trimmed, or null if none
		 * arrived, and the buffer is cleared afterwards; e.g. "<url> x </url>" stores "x".
		 */
		@Override public void endElement(String uri, String localName, String qName) throws SAXException {
			String trimmed = null;
			
			if (mBuf.length() > 0) {
				trimmed = mBuf.toString().trim();
			}
			
			if (!mHasResponse || !mHasSubscriber)
				throw EX;

			if (localName.equals("email")) {
				mResult.mEmail = trimmed;
			} else if (localName.equals("subscriber_id")) {
				mResult.mSubscriberId = Integer.parseInt(trimmed);
			} else if (localName.equals("start_date")) {
				mResult.mStartDate = trimmed;
			} else if (localName.equals("end_date")) {
				mResult.mEndDate = trimmed;
			} else if (localName.equals("url")) {
				mResult.mUrl = trimmed;
			} else if (localName.equals("auto_login_url")) {
				mResult.mAutoLoginUrl = trimmed;
			} else if (localName.equals("auto_login_post_string")) {
				mResult.mAutoLoginPostString = trimmed;
			} else if (localName.equals("email_status")) {
				mResult.mEmailStatus = trimmed;
			} else if (localName.equals("import_status")) {
				mResult.mImportStatus = trimmed;
			}
			super.endElement(uri, localName, qName);
			mBuf.setLength(0);
		}
		
		/**
		 * SAX may deliver one text node in several pieces, so pieces are appended until the
		 * closing tag.
		 */
		@Override public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			mBuf.append(ch, start, length);
		}
	}
	
	private class BuySubscriptionButtonListener implements OnClickListener { // Starts the purchase, validating the questionnaire first if present
		private Subscription mSub;
		private Item mCurrentItem;
		private Questionnaire mParentDialog;
		private boolean mIsQuestionnairePresent;

		public BuySubscriptionButtonListener(Questionnaire parent, boolean isQuestionnairePresent, Subscription subscription, Item subItem) {
			mParentDialog = parent;
			mIsQuestionnairePresent = isQuestionnairePresent;
			mSub = subscription;
			mCurrentItem = subItem;
		}
		
		/**
		 * Skip buttons carry no questionnaire flag and buy with null values, while subscribe
		 * buttons validate first. The dialog is cancelled only after validation passes, so a
		 * failed check leaves it open.
		 */
		@Override public void onClick(View v) {
			HashMap<String, String> inputValuesMap = null;

			if (mParentDialog != null) { // From questionnaire
				if (mIsQuestionnairePresent) { // Questionnaire data verification
					LinearLayout varfields = (LinearLayout)mParentDialog.findViewById(R.id.questionnaire_variablefields);
					View inputFieldView;
					EditText textField;
					Spinner selField;
					String text;
					int nFields, i, n, selIndex;
					nFields = varfields.getChildCount();
					boolean isLoop;
					boolean allRequiredFieldsSet = true; // Cleared if at least 1 required field is not set
					boolean isStateSet = false;
					boolean isInUSA = false;
					inputValuesMap = new HashMap<String, String>();
					for (i=0;i<nFields;i++) {
						inputFieldView = varfields.getChildAt(i);
						// Each input view's tag is its index in the subscription's field list, set
						// when the dialog was built.
						n = ((Integer)inputFieldView.getTag()).intValue();
						Field f = mSub.getFieldAt(n);
						if (f.getInputType().equals("text") || f.getInputType().equals("password")) {
							textField = (EditText) inputFieldView;
							text = textField.getText().toString();
							// Optional empty text fields are still sent as empty strings; the
							// first required empty field stops the scan.
							if (text == null || (text.trim().equals("") && f.isRequiredField())) { // Check that field is set
								allRequiredFieldsSet = false;
								break;
							} else {
								inputValuesMap.put(f.getName(), text.trim());
							}
						} else if (f.getInputType().equals("select")) {
							selField = (Spinner) inputFieldView;
							selIndex = selField.getSelectedItemPosition();
							if (f.getName().equals("state")) {
								// Spinner position 0 is the prompt row, so position n maps to
								// state n-1; e.g. position 3 gives getStateAt(2).
								isStateSet = (selIndex > 0);
								if (isStateSet) {
									StateSelField ssf = (StateSelField) f;
									inputValuesMap.put(f.getName(), ssf.getStateAt(selIndex - 1).getPrintableName());
								} 
								continue; // State is checked together with the country below
							} else if (f.getName().equals("country")) {
								if (selIndex > 0) {
									Country cn = (Country) selField.getItemAtPosition(selIndex);
									// 840 - USA, 124 - Canada
									isInUSA = ((cn != null) && ((cn.getNumericCode() == 840) || (cn.getNumericCode() == 124)));
									inputValuesMap.put(f.getName(), cn.getIsoCode());
								}
							}
							// A select left on the prompt fails even when optional, while -1
							// (nothing selected) fails only when required.
							isLoop = ((selIndex == 0) || ((selIndex == -1) && f.isRequiredField())); // Index 0 is the prompt entry
							if (isLoop) {
								allRequiredFieldsSet = false;
								break;
							}
						}
					}
					// A country with numeric code 840 or 124 also needs a state. On failure each
					// empty required text or password field is cleared and given a red hint,
					// select fields are not marked, and the method returns before any purchase.
					if (!allRequiredFieldsSet || (isInUSA && !isStateSet)) {
						for (i=0;i<nFields;i++) {
							inputFieldView = varfields.getChildAt(i);
							n = ((Integer)inputFieldView.getTag()).intValue();
							Field f = mSub.getFieldAt(n);
							if (f.isRequiredField()) {
								if (f.getInputType().equals("text") || f.getInputType().equals("password")) {
									textField = (EditText) inputFieldView;
									text = textField.getText().toString();
									if (text == null || text.trim().equals("")) {
										textField.setText(null);
										textField.setHintTextColor(mAppResources.getColor(R.color.bg_red));
									}
								}
							}
						}
						return;
					}
				}
				// cancel() triggers the dialog's cancel listener, which dismisses it.
				mParentDialog.cancel();
			}
			// If neither store is enabled, the before-buy callback still fires but no purchase
			// starts.
			callOnBeforeBuyRequestCallback();
			Log.i(TAG, "Initiating buy request...");
			if (mApp.isAmazonIAPEnabled()) {
				makeAmazonInAppPurchaseRequest(mSub, mCurrentItem, inputValuesMap);
			} else if (mApp.isGooglePlayIAPEnabled()) {
				makeGoogleInAppPurchaseRequest(mSub, mCurrentItem, inputValuesMap);
			}
		}
	}
	
	/**
	 * The dialog is created once, when the offer row is built, and reused for each click, so
	 * entered values persist between openings.
	 */
	private class OpenQuestionnaireListener implements OnClickListener {
		private Item mSubscription;
		private Questionnaire mQDialog;
		public OpenQuestionnaireListener(Subscription sub, Item singleSubItem) {
			mSubscription = singleSubItem;
			mQDialog = new Questionnaire(mParentActivity, sub, mSubscription);
			mQDialog.getWindow().setBackgroundDrawable(new DialogFrameDrawable());
		}
		
		@Override public void onClick(View v) {
			// Posted to the clicked view, so the title is hidden after show() has attached the
			// dialog's window.
			v.post(mQDialog.new SetAndroidDialogHeaderInvisibleEvent());
			mQDialog.show();
		}
	}
	
	/**
	 * Dialog with one input per subscription field plus skip, subscribe and cancel buttons, the
	 * first two wired to the buy listener and the last to dismissal.
	 */
	private class Questionnaire extends Dialog {
		private LayoutInflater mLI;
		private Context        mContext;
		private ScrollView     mMainLayout;
		private Item           mSubscriptionItem;
		
		public Questionnaire(Context context, Subscription sub, Item singleSubItem) {
			super(context);
			setContentView(R.layout.subscription_questionnaire);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			Display defaultDisplay = mParentActivity.getWindowManager().getDefaultDisplay();
			DisplayMetrics defaultMetrics = new DisplayMetrics();
			mMainLayout   = (ScrollView) findViewById(R.id.questionnaire_mainLayout);
			LinearLayout varfields = (LinearLayout) findViewById(R.id.questionnaire_variablefields);
			Button skipButton = (Button) findViewById(R.id.questionnaire_skipbutton);
			Button subscribeButton = (Button) findViewById(R.id.questionnaire_subscribebutton);
			Button cancelButton = (Button) findViewById(R.id.questionnaire_cancelbutton);
			
			defaultDisplay.getMetrics(defaultMetrics);
			ViewGroup.LayoutParams mainParams = mMainLayout.getLayoutParams();
			
			// Portrait screens give the form four fifths of the width, landscape screens half;
			// e.g. 1080x1920 gives 864 pixels and 1920x1080 gives 960.
			if (defaultMetrics.widthPixels <= defaultMetrics.heightPixels) {
				mainParams.width = defaultMetrics.widthPixels * 4 / 5;
			} else {
				mainParams.width = defaultMetrics.widthPixels / 2;
			}
			
			mMainLayout.setLayoutParams(mainParams);
			mSubscriptionItem = singleSubItem;
			mContext = context;
			mLI = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each input is tagged with its field index for BuySubscriptionButtonListener, and
			// required text and password inputs get " *" in the hint; fields of other input types
			// get no view.
			for (int i=0; i<sub.getFieldListSize(); i++) {
				Field f = sub.getFieldAt(i);
				if (f.getInputType().equals("text")) {
					EditText textInputField = (EditText) li.inflate(R.layout.authdlg2text, null);
					textInputField.setHint(f.getDescription() + (f.isRequiredField() ? " *" : ""));
					textInputField.setTag(i);
					varfields.addView(textInputField);
				} else if (f.getInputType().equals("password")) {
					EditText textInputField = (EditText) li.inflate(R.layout.authdlg2pw, null);
					textInputField.setTag(i);
					textInputField.setHint(f.getDescription() + (f.isRequiredField() ? " *" : ""));
					varfields.addView(textInputField);
				} else if (f.getInputType().equals("select")) {
					Spinner selectionInputField = (Spinner) li.inflate(R.layout.authdlg2sel, null);
					selectionInputField.setTag(i);
					// Select fields that are neither state nor country fields get no adapter.
					if (f instanceof StateSelField) {
						StateSelField stateF = (StateSelField) f;
						selectionInputField.setAdapter(new StateSpinnerAdapter(stateF));
					} else if (f instanceof CountrySelField) {
						CountrySelField countryF = (CountrySelField) f;
						selectionInputField.setAdapter(new CountrySpinnerAdapter(countryF));
					}
					varfields.addView(selectionInputField);
				}
			}
			skipButton.setOnClickListener(new BuySubscriptionButtonListener(this, false, sub, mSubscriptionItem));
			subscribeButton.setOnClickListener(new BuySubscriptionButtonListener(this, true, sub, mSubscriptionItem));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Questionnaire.this.dismiss();
				}
			});
			this.setCancelable(true);
			this.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
		}
		
		/**
		 * Adapter with a prompt row at position 0 showing the field description, followed by the
		 * states; getItem(0) is null, so the count is one more than the list size.
		 */
		private class StateSpinnerAdapter extends BaseAdapter {
			private StateSelField mField;
			
			public StateSpinnerAdapter(StateSelField field) {
				mField = field;
			}
			
			@Override public int getCount() {
				return mField.getStateListSize() + 1;
			}

			@Override public State getItem(int position) {
				if (position == 0)
					return null;
				return mField.getStateAt(position - 1);
			}

			@Override public long getItemId(int position) {
				return position;
			}

			/**
			 * Reuses the recycled TextView when one is given.
			 */
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv;
				if (convertView == null) {
					tv = (TextView) mLI.inflate(android.R.layout.simple_spinner_item, null);
				} else {
					tv = (TextView) convertView;
				}
				if (position == 0) {
			    	tv.setText(mField.getDescription());
				} else {
					tv.setText(mField.getStateAt(position - 1).getPrintableName());
				}
				return tv;
			}
		}
		
		/**
		 * Same layout as the state adapter, for countries; the buy listener reads the selected
		 * Country through getItemAtPosition.
		 */
		private class CountrySpinnerAdapter extends BaseAdapter {
			private CountrySelField mField;
			
			public CountrySpinnerAdapter(CountrySelField field) {
				mField = field;
			}
			
			@Override public int getCount() {
				return mField.getCountryListSize() + 1;
			}

			@Override public Country getItem(int position) {
				if (position == 0)
					return null;
				return mField.getCountryAt(position - 1);
			}

			@Override public long getItemId(int position) {
				return position;
			}

			@Override public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv;
				if (convertView == null) {
					tv = (TextView) mLI.inflate(android.R.layout.simple_spinner_item, null);
				} else {
					tv = (TextView) convertView;
				}
				if (position == 0) {
			    	tv.setText(mField.getDescription());
				} else {
					tv.setText(mField.getCountryAt(position - 1).getPrintableName());
				}
				return tv;
			}
		}
	
		// Hides the dialog's system title view.
		public class SetAndroidDialogHeaderInvisibleEvent implements Runnable {
			/**
			 * Climbs from the scroll view's parent past FrameLayouts and single-child groups,
			 * stopping at the first other ancestor. If that ancestor is a ViewGroup with at least
			 * two children whose first child is a TextView, that child is hidden; a non-ViewGroup
			 * ancestor leaves everything visible.
			 */
			@Override public void run() {
				ViewParent v = mMainLayout.getParent();
				ViewParent dialogParentWindow;
				boolean isLoop;
				
				dialogParentWindow = v;
				while (dialogParentWindow != null) {
					isLoop = dialogParentWindow instanceof FrameLayout;
				   	if (!isLoop && (dialogParentWindow instanceof ViewGroup)) {
				   		isLoop = ((ViewGroup)dialogParentWindow).getChildCount() <= 1;
					}
		    		if (!isLoop)
		    			break;
					dialogParentWindow = dialogParentWindow.getParent();
				}
				if (dialogParentWindow != null) {
					if (dialogParentWindow instanceof ViewGroup) {
						final int checkIndex = 0;
						ViewGroup mainParentLayout = (ViewGroup) dialogParentWindow;
						if ((mainParentLayout.getChildCount() >= 2) && (mainParentLayout.getChildAt(checkIndex) != null) && (mainParentLayout.getChildAt(checkIndex) instanceof TextView)) {
							mainParentLayout.getChildAt(checkIndex).setVisibility(View.GONE);
						}
					}
				}

				if ((dialogParentWindow != null) && (dialogParentWindow instanceof FrameLayout)) {
					dialogParentWindow = dialogParentWindow.getParent();
				}
			}
		}
	}
	
}
