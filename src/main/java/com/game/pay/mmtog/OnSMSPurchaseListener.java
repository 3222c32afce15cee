package com.game.pay.mmtog;

import java.util.HashMap;

/**
 * Receives the results of SMSPurchase. The game hands in its own implementation.
 */
public interface OnSMSPurchaseListener {

	void onInitFinish(int code);

	void onBillingFinish(int code, HashMap<String, String> payInfo);
}
