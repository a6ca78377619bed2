/*
 * Contract by which VerifyThread hands a purchase and its verification code back to
 * BillingManager.
 */
package com.raldanex.dh.billing;

interface VerifyFinishedListener {
	/**
	 * Called when the server verification of a purchase has completed.
	 * @param code  result returned by LuaJavaBridge.verifyPayment
	 */
    abstract void onVerifyFinished(Purchase p,int code);
}
