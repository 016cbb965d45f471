package com.galtero;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.galtero.db.AuxDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of Amazon IAP operations. Local user purchases.
 * All operations with store exactly one flow w/o mixing with other operations.
 * As soon as one operation completed next will be performed.
 */
public class AmazonIAPListener implements PurchasingListener {
	/* Debug options */
	private static final boolean DEBUG = true; 
	private static final String TAG = "AmazonIAPListener";
	
	/**
	 * User data and purchases request state.
	 */
	private UserData mUserData;
	/**
	 * Actions queue, bulk operations. Execute operations 
	 * in the same order and in exactly one state at same time.
	 */
	private BlockingQueue<IAmazonIAPAction> mActionsQueue;
	/**
	 * Null means the queue is idle; the next addToQueue call then runs its action immediately
	 * instead of queueing it.
	 */
	private IAmazonIAPAction mCurrentAction;//action in progress 
    /**
     * List of previous purchases fot the current user.
     */
    private List<Receipt> mPreviousPurchases;
    /**
     * List of cancelled purchases. Req. to save that to remove
     * from local DB after sync.
     */
    private List<Receipt> mCancelledPurchases;

    //////////////////////////////////////////////////////////////
    /// Pending requests, keyed by request id
    private HashMap<RequestId, AmazonProductDataAction> mActiveProductDataRequests;
    private HashMap<RequestId, AmazonPurchaseAction> mActivePurchaseRequests;
    ////////////////////////////////////////////////////////////
    
    private boolean mIsPurchasesBlocked = true;
    /**
     * Set while a failed purchase updates request is asked again.
     */
    private boolean mIsUpdatesRepeated;
	
    public AmazonIAPListener(){
    	mActionsQueue = new LinkedBlockingQueue<IAmazonIAPAction>();
    }
    
    public void reset(){
    	mUserData = null;
    	mPreviousPurchases = null;
    	mCancelledPurchases = null;
    }
    public boolean isReset(){
    	return mUserData == null;
    }
    
    /**
     * Callback for the user data request result.
     */
    public interface IOnUserDataListener{
    	public void onAmazonUserDataReceived(UserData userData);
    	public void onAmazonUserDataFailed();
    }
    /**
     * Get user data.
     * @param callback 
     */
    public void initializeIAP(IOnUserDataListener callback){
   	 	if(DEBUG)Log.v(TAG, "initializeIAP()");
   	 	
		// A user data request is skipped only while one is already the action in progress.
		if(mCurrentAction == null || !mCurrentAction.isInit() ){
			AmazonGetUserDataAction initAction = new AmazonGetUserDataAction( callback);
			addToQueue( initAction);
		}    	
    }
    /*************** IAPs managment ******************/
    public interface IOnProductDataListener{
    	public void onAmazonProductDataAvailable(Set<String> requestedSkus, ProductDataResponse response);
    	public void onAmazonProductDataRequestFailed(Set<String> requestedSkus);
    }
    /**
     * Queued product data request.
     */
    private class AmazonProductDataAction implements IAmazonIAPAction{
    	private Set<String> mSkus;
    	private IOnProductDataListener mCallback;
    	/**
    	 * @param skus requested SKUs
    	 * @param callback result callback
    	 */
    	public AmazonProductDataAction( Set<String> skus, IOnProductDataListener callback){
    		mSkus = skus;
    		mCallback = callback;
    	}
    	public boolean isInit(){ return false;}
    	public void doAmazonIAPAction(){
    		/* Ask all product data including prices */
    		RequestId requestId = PurchasingService.getProductData( mSkus);
    		// A non-null request id keeps this action current until onProductDataResponse arrives;
    		// a null id fails at once and advances the queue.
    		if (DEBUG) Log.v(TAG, "getProductData(...): requestId '"+requestId+"'");
    		if (requestId != null){
    			if (mActiveProductDataRequests == null) mActiveProductDataRequests = new HashMap<RequestId, AmazonProductDataAction>();
    			mActiveProductDataRequests.put(requestId, this);
    		} else {
   		    	Log.e(TAG, "getProductData(...): return null.");
   		    	mCallback.onAmazonProductDataRequestFailed(mSkus);
   		    	nextQueuedAction();
    		}
    	}
    }
    ////////////////
    /**
     * Initialize start product prices snapshot.
     * Exec. data request on store.
     * @param skus requested SKUs
     * @param productDataListener result callback
     */
    public IAmazonIAPAction getProductData(Set<String> skus, IOnProductDataListener productDataListener){
    	IAmazonIAPAction getProductDataAction = new AmazonProductDataAction(skus, productDataListener);
    	addToQueue(getProductDataAction);
    	return getProductDataAction;
    }
    public interface IOnPurchaseListener{
    	/**
    	 * Purchase completed callback.
    	 * @param sku
    	 * @param response
    	 */
    	public void onAmazonPurchaseCompleted(String sku, PurchaseResponse response);
    	public void onAmazonPurchaseFailed(String sku);
    }
    private class AmazonPurchaseAction implements IAmazonIAPAction{
    	private String mSku;
    	private IOnPurchaseListener mCallback;

    	/**
    	 * @param sku purchased SKU
    	 * @param callback result callback
    	 */
    	public AmazonPurchaseAction( String sku, IOnPurchaseListener callback){
    		mSku = sku;
    		mCallback = callback;
    	}
    	public boolean isInit(){ return false;}    	
    	public void doAmazonIAPAction(){
			/**
			 * Start a purchase request. Add request to sync. cache
			 * to handle PurchaseResponse.
			 */
			final RequestId requestId = PurchasingService.purchase( mSku);
		    if(DEBUG)Log.v(TAG, "purchase('"+mSku+"'): requestId '"+requestId+"'");
			// The action stays current until onPurchaseResponse matches this request id, so later
			// actions wait behind it.
			if (requestId != null){
    			if (mActivePurchaseRequests == null) mActivePurchaseRequests = new HashMap<RequestId, AmazonPurchaseAction>();
    			mActivePurchaseRequests.put(requestId, this);
			} else {
				Log.e(TAG, "purchase('\"+mSku+\"'): return null.");
				mCallback.onAmazonPurchaseFailed(mSku);	    	
				nextQueuedAction();	    	
			}    		
    	}
    }
    ///////////////
    /**
     * User purchase start request.
     * @param sku
     * @param callback
     */
    public IAmazonIAPAction purchase(String sku, IOnPurchaseListener callback){
    	IAmazonIAPAction purchaseAction = new AmazonPurchaseAction(sku, callback);
    	addToQueue(purchaseAction);
    	return purchaseAction;
    }
    /**
     * Run the action at once if nothing is in progress, otherwise queue it.
     * @param action
     */
    private void addToQueue(IAmazonIAPAction action){
		 // Only one store request is outstanding at a time; every completion path must call
		 // nextQueuedAction or the queue stalls.
		 if (mCurrentAction == null){
			 mCurrentAction = action;
			 action.doAmazonIAPAction();
		 }else{
			 mActionsQueue.add(action);
		 }
    }
    /**
     * Takes the next queued action in insertion order, or marks the queue idle when empty.
     */
    private void nextQueuedAction(){
		 if (mActionsQueue.size() > 0){ 
			 mCurrentAction = mActionsQueue.remove();
			 mCurrentAction.doAmazonIAPAction();
		 }else{
			 mCurrentAction = null;
		 }
    }

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {
		
	    if(DEBUG)Log.v(TAG, "onUserDataResponse(...)");
        
		if ( userDataResponse == null){
			Log.e(TAG, "onUserDataResponse(...): null response, nothing to process");
			return;
		}
		
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        // A null or unsupported status reports the failure and advances the queue.
        if ( status == null || status.equals(UserDataResponse.RequestStatus.NOT_SUPPORTED) ){
        	Log.e(TAG, "onUserDataResponse(...) with incorrect status. Amaszon In-App Purchasing may not work.");
            AmazonGetUserDataAction action = (AmazonGetUserDataAction)mCurrentAction;
            action.mCallback.onAmazonUserDataFailed();
            
            nextQueuedAction();
        }else
        if( status.equals(UserDataResponse.RequestStatus.FAILED)) {
        	Log.e(TAG, "onUserDataResponse(...) with FAILED status. Requesting user data again.");
            mUserData = null;
            
            // Assumes the current action is the user data request; any other action type here
            // throws ClassCastException.
            AmazonGetUserDataAction action = (AmazonGetUserDataAction)mCurrentAction;
            action.mCallback.onAmazonUserDataFailed();
            
            nextQueuedAction();
        } else if( status.equals(UserDataResponse.RequestStatus.SUCCESSFUL)) {
	        if(DEBUG)Log.v(TAG, "onUserDataResponse(...): success, get purchase updates");
        	
            /**
             * Now ask purchase updates
             */
            mUserData = userDataResponse.getUserData();
            // On success the user data action stays current until onPurchaseUpdatesResponse
            // advances the queue.
            mIsUpdatesRepeated = false;
            PurchasingService.getPurchaseUpdates(true);
  	        if(DEBUG)Log.v(TAG, "onUserDataResponse(...): purchase updates requested");
        }
	}

	@Override
	public void onProductDataResponse(
			ProductDataResponse productDataResponse) {

        if ( productDataResponse == null){
			Log.e(TAG, "onProductDataResponse(...): null response, nothing to process");
			return;
		}
		
		final RequestId originalReqId = productDataResponse.getRequestId();
		final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();		
		// The request id must have been registered by doAmazonIAPAction; an unknown id leaves
		// action null.
		AmazonProductDataAction action = mActiveProductDataRequests.get(originalReqId);
		if(DEBUG)Log.v(TAG, "onProductDataResponse(...): requestId '"+originalReqId
				+"', status '"+(status == null? "null":status.toString()));
			
    	mActiveProductDataRequests.remove(originalReqId);
	    	 	    	     	
        if ( ! status.equals(ProductDataResponse.RequestStatus.SUCCESSFUL)){
        	action.mCallback.onAmazonProductDataRequestFailed(action.mSkus);
        }else{
        	action.mCallback.onAmazonProductDataAvailable(action.mSkus, productDataResponse);
        }
        nextQueuedAction();
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

        if ( purchaseResponse == null){
			Log.e(TAG, "onPurchaseResponse(...): null response, nothing to process");
			return;
		}
		
		final RequestId originalReqId = purchaseResponse.getRequestId();
		final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
		
		AmazonPurchaseAction action = mActivePurchaseRequests.get(originalReqId);
	    if(DEBUG)Log.v(TAG, "onProductDataResponse(...): requestId '"+originalReqId
				+"', status '"+(status == null? "null":status.toString()));
			
    	mActivePurchaseRequests.remove(originalReqId);

		// Already-purchased is treated as completed, so the success callback fires; fulfillment is
		// reported for a receipt, which an already-purchased answer does not carry.
		if ( status.equals(PurchaseResponse.RequestStatus.SUCCESSFUL) || 
				status.equals(PurchaseResponse.RequestStatus.ALREADY_PURCHASED)){
				/* Purchase is completed, fulfil it */
				if (purchaseResponse.getReceipt() != null)
				PurchasingService.notifyFulfillment( purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
				action.mCallback.onAmazonPurchaseCompleted(action.mSku, purchaseResponse);
		} else {
			action.mCallback.onAmazonPurchaseFailed(action.mSku);
		}
		nextQueuedAction();
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	    if(DEBUG)Log.v(TAG, "onPurchaseUpdatesResponse(...)");
	    
		if ( purchaseUpdatesResponse == null){
			Log.e(TAG, "onPurchaseUpdatesResponse(...): null response, nothing to process");
			return;
		}
		final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
		if( status == null || status.equals( PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED) ){
			Log.e(TAG, "onPurchaseUpdatesResponse(...) with incorrect status. Amaszon In-App Purchasing may not work.");
            mUserData = null;
            
            AmazonGetUserDataAction action = (AmazonGetUserDataAction)mCurrentAction;
            action.mCallback.onAmazonUserDataFailed();
            nextQueuedAction();
			return;
		}
		if (status.equals(PurchaseUpdatesResponse.RequestStatus.FAILED)){
			/* Repeat whole purchase history request. */
			Log.e(TAG, "onPurchaseUpdatesResponse(...) with FAILED status. Requesting purchase updates again.");
			// Asked again once: the user data action stays current until that answer. A second
			// failure, or a request that cannot be made, reports user data failure and advances the queue.
			final RequestId updatesRequestId = mIsUpdatesRepeated ? null : PurchasingService.getPurchaseUpdates(true);
			mIsUpdatesRepeated = updatesRequestId != null;
			if (DEBUG)Log.v(TAG, "onPurchaseUpdatesResponse(...): Repeating purchase updates requestId '"+updatesRequestId+"'");
			if (updatesRequestId != null) return;
            mUserData = null;
            
            AmazonGetUserDataAction action = (AmazonGetUserDataAction)mCurrentAction;
            action.mCallback.onAmazonUserDataFailed();
		}else if ( status.equals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)){
			 final List<Receipt> updates = purchaseUpdatesResponse.getReceipts();
			/**
			 * Make list of previous purchases and list of cancelled without re-purchases.
			 */
			 List<Receipt> receiptsToProcess = new ArrayList<Receipt>();
			 // Subscriptions that should be marked with resubscription flag
			 mPreviousPurchases = new ArrayList<Receipt>(); 
			 // Subscription that should be deleted from local database
			 mCancelledPurchases = new ArrayList<Receipt>();
			 if ( updates != null ){
			  	 final int s = updates.size();
			  	 if ( s > 0 ){
			  		for(int i = 0; i < s; i++){
			  			Receipt nextReceipt = updates.get(i);
			  			final String skuId = nextReceipt.getSku();
			  			final ProductType nextPT = nextReceipt.getProductType();
			  			
			  			// Consumables are ignored; only entitlements and subscriptions are synced
			  			// with the local database.
			  			if ( !nextPT.equals(ProductType.CONSUMABLE)){ /* Process non-consumable purchases only */
					  		if ( nextReceipt.isCanceled()){
					  			/**
					  			 * Check there is same subscription started after revoking.
					  			 */
					  			boolean isPurchasedAgain = false;
					  			
					  			// Scans only receipts later in the list, so a cancellation is
					  			// dropped if the same SKU has a later uncancelled receipt.
					  			for(int repurch = s-1; repurch > i; repurch--){
					  				final Receipt futureReceipt = updates.get(repurch);
					  				if (skuId.equals(futureReceipt.getSku()) && !futureReceipt.isCanceled()){
					  					isPurchasedAgain = true;
					  					break;
					  				}
					  			}
					  			
					  			if (!isPurchasedAgain){
					  				mCancelledPurchases.add(nextReceipt);
					  			}
					  		}else{				  			
					  			mPreviousPurchases.add(nextReceipt);
					  		}
			  			}/* Non CONSUMABLE purchase */
			  		}/* For all items in purchases list */
					final AuxDB.AmazonIAPDBHelper dbHelper = GalteRoApplication.getInstance()
															.getDatabaseHelper().getIAPHelper();
				  	/**
				  	 * Mark sub-like purchases for subscription.
				  	 */
				  	if(mPreviousPurchases.size() > 0){
				  		/* Skip purchases already marked as completed */
				  		Iterator<Receipt> it = mPreviousPurchases.iterator();
				  		while(it.hasNext()){
				  			Receipt nextReceipt = it.next();
				  			final int nextSubscriptionId = AuxDB.AmazonIAPDBHelper.getSubscriptionIdFromSKU( nextReceipt.getSku());
				  			if ( dbHelper.isSKUMarksAsCompletedPurchase( nextSubscriptionId)){
					  			it.remove();
				  			}
				  		}
				  		
					  	dbHelper.submitForReSubscription(mPreviousPurchases);
				  	}
				  	/**
				  	 * Remove existing subscriptions that are cancelled and without resubscription related.
				  	 */
				  	if ( mCancelledPurchases.size() > 0 ){
				  		dbHelper.removeExistingSubscriptions(mCancelledPurchases);
				  	}
			  	 }//if ( s > 0 ){
			 }//if ( updates != null ){
			 // Further pages of the history are asked for; the user data action stays current until the last.
			 if (purchaseUpdatesResponse.hasMore() && PurchasingService.getPurchaseUpdates(false) != null) return;
			 // The user data request is complete once its purchase updates are in: report the user data.
			 if (mCurrentAction != null && mCurrentAction.isInit()){
				 AmazonGetUserDataAction action = (AmazonGetUserDataAction)mCurrentAction;
				 if (action.mCallback != null) action.mCallback.onAmazonUserDataReceived(mUserData);
			 }
		}//if ( status.equals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)){
		nextQueuedAction();
	}
	
    /**
     * Action wrappers
     */
    public interface IAmazonIAPAction{
    	public boolean isInit();
    	public void doAmazonIAPAction();
    }
    /**
     * Get user data and do callback to report received data.
     */
    private class AmazonGetUserDataAction implements IAmazonIAPAction{
    	private IOnUserDataListener mCallback;
    	/**
    	 * @param callback result callback
    	 */
    	public AmazonGetUserDataAction( IOnUserDataListener callback){
    		mCallback = callback;
    	}
    	/**
    	 * Marks this as the user data action, which initializeIAP uses to avoid queueing a
    	 * duplicate.
    	 */
    	public boolean isInit(){ return true;}
    	public void doAmazonIAPAction(){
        	RequestId requestId;
	    	if(DEBUG)Log.v(TAG, "AmazonGetUserDataAction");

	    	// Cached user data answers at once without a store request and advances the queue.
	    	if ( mUserData != null){
	    		if ( mCallback != null){
	    			mCallback.onAmazonUserDataReceived( mUserData);
	    		}
	    		// try to execute next action
	    		nextQueuedAction();
	    	}else{
	        	requestId = PurchasingService.getUserData();
	    	    if(DEBUG)Log.v(TAG, "Requesting Amazon Store userId: requestId=='"+
	    	    		(requestId == null ? "null":requestId.toString())+"'");

	    	    if ( requestId != null)
	    	    	Log.v(TAG, "initializeIAP(): requestId '"+requestId.toString()+"'");
	    	    else{
	    	    	Log.e(TAG, "PurchasingService.initializeIAP() return null. Amaszon In-App Purchasing may not work.");
	    	    	// With no callback the queue is not advanced here, leaving this action
	    	    	// current.
	    	    	if ( mCallback != null){
	    	    		mCallback.onAmazonUserDataFailed();
	    	    		// try to execute next action
	    	    		nextQueuedAction();
	    	    	}
	    	    }
	    	}		
    	}
    }
}
