/*
 * Runs a Google Play in-app billing flow for a game activity through IabHelper, keeping one shared
 * instance and one pending caller callback. init sets up the SKU price table and starts
 * asynchronous setup; a successful setup queries the inventory, and every owned SKU, like every
 * finished purchase, goes to VerifyThread for server verification. The verification code comes
 * back to onVerifyFinished, which on the UI thread logs a revenue event, consumes the item and
 * reports to the caller. Only one IabHelper async operation runs at a time, so each step checks
 * isAsyncInProgress and backs off.
 */
package com.raldanex.dh.billing;

import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.raldanex.dh.LuaJavaBridge.LuaJavaBridge;
import com.feimi.android.dreamcraft.AppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements IabHelper.OnIabSetupFinishedListener,IabHelper.QueryInventoryFinishedListener,IabHelper.OnIabPurchaseFinishedListener,IabHelper.OnConsumeFinishedListener,VerifyFinishedListener
{
	/**
	 * Created eagerly; all callers share this one instance and its state.
	 */
	private static BillingManager instance = new BillingManager();
	public  static BillingManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Default SKU table with USD prices as Doubles; init replaces it when given non-empty JSON.
	 */
	private BillingManager()
	{
		 skus.add("us_60");
		 mapSkusValue.put("us_60",0.99);
		 skus.add("us_300");
		 mapSkusValue.put("us_300",4.99);
		 skus.add("us_980");
		 mapSkusValue.put("us_980",15.99);
		 skus.add("us_1980");
		 mapSkusValue.put("us_1980",31.99);
		 skus.add("us_3280");
		 mapSkusValue.put("us_3280",49.99);
		 skus.add("us_6480");
		 mapSkusValue.put("us_6480",99.99);

		 skus.add("us_activity_60");
		 mapSkusValue.put("us_activity_60",0.99);
		 skus.add("us_activity_300");
		 mapSkusValue.put("us_activity_300",4.99);
		 skus.add("us_activity_980");
		 mapSkusValue.put("us_activity_980",15.99);
		 skus.add("us_activity_1980");
		 mapSkusValue.put("us_activity_1980",31.99);
		 skus.add("us_activity_3280");
		 mapSkusValue.put("us_activity_3280",49.99);
		 skus.add("us_activity_6480");
		 mapSkusValue.put("us_activity_6480",99.99);
	}
	private IabHelper mHelper;
	private boolean isBillingSupport = false;
	/**
	 * Drives the inventory query; only SKUs listed here are checked for unconsumed purchases.
	 */
	ArrayList<String> skus = new ArrayList<String>();
    /**
     * Values are Doubles from the defaults or Strings from init's JSON; readers use toString so
     * both work.
     */
    HashMap<String,Object> mapSkusValue = new HashMap<String,Object>();
	/**
	 * Passed to launchPurchaseFlow; the helper matches it when handleActivityResult forwards the
	 * activity result.
	 */
	static final int RC_REQUEST = 10001;
	AppActivity mActivity;
	/**
	 * Holds only the latest purchase caller and is set to null once a result is reported.
	 */
	PurchaseCallBack mPurchaseCallBack;
	
	/**
	 * A non-empty dataInfo must be a JSON object of SKU to price, e.g. {"us_60":"0.99"} gives skus
	 * [us_60] and price "0.99". The helper is created only once; later calls only refresh the
	 * activity and tables.
	 */
	public void init(AppActivity activity,String dataInfo)
	{
		mActivity  = activity;
		if(!dataInfo.equals(""))
		{
            // Both tables are cleared before parsing, so a parse error leaves only the entries
            // read before the failure.
            mapSkusValue.clear();
			skus.clear();
			try {
				HashMap<String ,String> m = new HashMap<String ,String >();
				  JSONObject jObject = new JSONObject(dataInfo);
				  Iterator<?> keys = jObject.keys();
				  while( keys.hasNext() ){
				       String key = (String)keys.next();
				       String value = jObject.getString(key);
                       mapSkusValue.put(key,value);
				       skus.add(key);
				   }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (mHelper==null){
			// Create the helper, passing it our context and the public key to verify signatures with
			mHelper = new IabHelper(activity, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtILiCUgorqLFc6QEbfTGg5FkOtX5R5e2srCiDR8+t9d9DMQ3SsW9CLmHElD9+uIXmNhaRazluxwBtpu7mui3O0ZhJ8UCK7L/MYQ4y0TnKV4wtsBU8BZCKhw8G8FDU5Hy1IO2EudiJLPCS+2B6cLJblwQ5ubphQKzPgdCW0dlQcLwZ4fUGTr/oXowHZ8TDBcHgZx4DKUCSWH4h1KDp7nCMd4NJk/1Ov8X45uEidakwKbTNOdB1r6P3kBL36C1C48A8pdSd5EtrB7VXpFDBK4JPpWDdrdzVO+uiJDaGM9ApQdxn6Rz2ASA0BWFgECr5xiklgmIJbiSMDrXqR64gMbd7wIDAQAB");
			try
			{
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				mHelper.startSetup(this);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onIabSetupFinished(IabResult result) {
		Log.d("v3", "Setup finished.");
		if (!result.isSuccess()){
			// Oh no, there was a problem.
			Log.d("v3", "Problem setting up in-app billing:" + result);
		}else
		// Have we been disposed of in the meantime? If so, quit.
		if (mHelper != null)
		{
			// Billing counts as supported only after a successful setup while the helper still
			// exists.
			isBillingSupport = true;
			Log.d("v3", "Setup successful. Querying inventory.");
			queryInventory();
		}
	}
	/**
	 * Skipped when another async operation is running; errors are only logged.
	 */
	private void queryInventory(){
		try {
			if(!mHelper.isAsyncInProgress()){
				if (mActivity!=null){
					mHelper.setContext(mActivity);
				}
				mHelper.queryInventoryAsync(true,skus,this);
			}
		}
		catch(Exception e){
			Log.d("v3", "queryInventory Error:"+e.getMessage());
		}
	}
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		// Have we been disposed of in the meantime? If so, quit.
		Log.d("v3", "Query inventory finished.");
		if (mHelper == null) return;

		if(result.isFailure()){
			Log.d("v3", "result isFailure");
			return;
		}
		else {
			Log.d("v3", "Query inventory was successful.");
			// Each owned SKU is sent for verification, which leads to consumption, so purchases
			// left unconsumed in earlier sessions are still granted.
			for(String sku:skus){
		       	Purchase gasPurchase =inventory.getPurchase(sku);
				if(gasPurchase != null && verifyDeveloperPayload(gasPurchase)){
		            Log.d("v3", "We have gas. Consuming it.");
		        	verify(gasPurchase);
		        }
			}

			Log.d("v3", "Initial inventory query finished; enabling main UI.");
		}
	}
	/**
	 * Checks run in order: no billing reports RESULT_UNSUPPORT_BLILING, a busy helper reports
	 * RESULT_TRYAGAIN_LATER; success arrives later through onVerifyFinished.
	 */
	public void purchase(AppActivity activity,String sku,PurchaseCallBack pcb){
		if((!isBillingSupport || mHelper == null) && pcb != null){
			pcb.onPurchaseBack(PurchaseCallBack.PurchaseResult.RESULT_UNSUPPORT_BLILING);
			return;
		}
		mPurchaseCallBack = pcb;
		if(mHelper.isAsyncInProgress() && pcb != null) {
			pcb.onPurchaseBack(PurchaseCallBack.PurchaseResult.RESULT_TRYAGAIN_LATER);
			return;
		}
		if(mHelper != null && activity != null)
		{
			mHelper.setContext(activity);
			mActivity = activity;
			String payload = "";
			try
			{
				mHelper.launchPurchaseFlow(activity,sku,RC_REQUEST,this,payload);
			}catch (Exception e){
				if(pcb != null) {
					pcb.onPurchaseBack(PurchaseCallBack.PurchaseResult.RESULT_TRYAGAIN_LATER);
				}
			}
		}
	}
    @Override
    public void onIabPurchaseFinished(final IabResult result, Purchase purchase) {

		Log.d("v3", "Purchase finished: " + result + ", purchase: " + purchase);
		// if we were disposed of in the meantime, quit.
		if (mHelper == null) return;

		if (result.isFailure()) {
			Log.d("v3","Error purchasing: " + result);
			// User cancel and unlisted codes never call the callback. An already-owned item
			// reports try-again and re-queries inventory so that item is verified and consumed,
			// letting it be bought again.
			switch(result.getResponse()){
				case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED: {//cancel
					break;
				}
				case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: {
					if(mPurchaseCallBack != null) {
						mPurchaseCallBack.onPurchaseBack(PurchaseCallBack.PurchaseResult.RESULT_TRYAGAIN_LATER);
						mPurchaseCallBack = null;
					}
					queryInventory();
					break;
				}
				case -1008: {// unknown error
					if(mPurchaseCallBack != null)
					{
						mPurchaseCallBack.onPurchaseBack(PurchaseCallBack.PurchaseResult.RESULT_UNKNOW_ERROR);
						mPurchaseCallBack = null;
					}
					break;
				}
				default:{
					break;
				}
			}
			return;
		}
		if (!verifyDeveloperPayload(purchase)) {
            Log.d("v3","Error purchasing. Authenticity verification failed.");
			return;
		}
		else{
			Log.d("v3", "Purchase successful.");
			verify(purchase);
		}
    }
    /**
     * Verification runs on a new thread, keeping verifyPayment off the calling thread.
     */
    private void verify(Purchase p) {
    	Log.d("v3", "signedData:"+p.getOriginalJson());
    	Log.d("v3", "signature: "+p.getSignature());
    	VerifyThread vt = new VerifyThread(p,this);
        vt.start();
    }

	@Override
	public void onVerifyFinished(final Purchase p ,final int code) {
		if(code == 0 || code == 1 || code ==2){
			if(mActivity != null){
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Map<String, Object> eventValue = new HashMap<String, Object>();
						eventValue.put("af_content_type", p.mItemType);
						eventValue.put("af_content_id", p.mSku);
						try
						{
                            eventValue.put("af_currency", "USD");

                            String strSku = p.mSku;
							// e.g. a Double 4.99 becomes "4.99" then 4.99f; a SKU missing from the
							// table throws here, and the event is sent without af_revenue.
							Object valueTemp = mapSkusValue.get(strSku);
                            String skuValueTemp = valueTemp.toString();
							eventValue.put("af_revenue", Float.parseFloat(skuValueTemp));

						}
						catch(Exception e){
							e.printStackTrace();
						}
						AppsFlyerLib.getInstance()
								.trackEvent(mActivity, "af_purchase", eventValue);

						consume(p);
						if(code == 0 && mPurchaseCallBack != null)
						{
							mPurchaseCallBack.onPurchaseBack(PurchaseCallBack.PurchaseResult.RESULT_OK);
							mPurchaseCallBack = null;
						}
						// Later verification results are dropped until init or purchase sets an
						// activity again.
						mActivity =null;
					}
				});
			}
		}
	}
	class VerifyThread extends Thread{
		private VerifyFinishedListener listener;
		Purchase purchase;
	    public VerifyThread(Purchase p, VerifyFinishedListener listener){
	    	this.listener = listener;
	    	purchase = p;
	    }
	    @Override
	    public void run() {
	      super.run();
			HashMap<String, String> params = new HashMap<String, String>();
			int errorCode = LuaJavaBridge.verifyPayment(purchase.getOriginalJson(), purchase.getSignature());
	      // A code of -1 ends the thread without notifying the listener.
	      if(errorCode!= -1)
		   	  try {
				mActivity.getGLSurfaceView().queueEvent(new Runnable() {
							@Override
							public void run() {
							}
						});
				  if (listener != null) {
					  listener.onVerifyFinished(purchase, errorCode);
				  }
		   	  }catch (Exception e){
		   	  	e.printStackTrace();
			  }
	    }
	}
    private void consume(final Purchase p) {
		try
		{
	    	// Skipped when the helper is busy or disposed; the purchase stays owned and the next
	    	// inventory query picks it up again.
	    	if (mHelper != null && p != null && !mHelper.isAsyncInProgress()){
	    		mHelper.consumeAsync(p,this);
	    	}
		}
		catch(Exception e){
			Log.d("v3", "consume Error: "+e.getMessage());
		}
	}
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// if we were disposed of in the meantime, quit.
		Log.d("v3", "Consumption finished. Purchase: " + purchase + ", result: " + result);
		if (mHelper == null) return;

		// A failed consumption is only logged and not retried.
		if (!result.isSuccess()) {
			Log.d("v3","Error while consuming: " + result);
		}
		Log.d("v3", "End consumption flow.");

	}
	/**
	 * Returns false when no helper exists; otherwise the helper decides whether the result belongs
	 * to its purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		Log.d("v3", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null) return false;
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	public void onDestory() {
		if (mHelper != null) try {
			mHelper.dispose();
		} catch (Exception ex) { }
		mHelper = null;
		// After this, purchase reports unsupported billing until init runs setup again.
		isBillingSupport = false;
		mActivity = null;
	}
	boolean verifyDeveloperPayload(Purchase p) {
		// The developer payload is not checked; every purchase is accepted.
		return true;
	}
	
	/**
	 * Receives the single outcome of a purchase call.
	 */
	public interface PurchaseCallBack{
		public enum PurchaseResult{
			RESULT_OK,
			RESULT_UNSUPPORT_BLILING,
			RESULT_TRYAGAIN_LATER,
			RESULT_UNKNOW_ERROR,
		}
		public void onPurchaseBack(PurchaseResult pr);
	}

}
