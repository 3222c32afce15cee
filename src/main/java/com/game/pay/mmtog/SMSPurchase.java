/*
 * Stands in for an SMS purchase API: callers order with long paycodes, and the class maps each one
 * to a short code for the GameInterface billing library. smsOrder runs billing on the UI thread,
 * sends a success or failure message to a Handler for a toast and reports a result code plus an
 * info map to the listener. The same Handler runs the delayed exit requests from asynexit and
 * asynexitAll, with isHandling keeping more than one from being queued. Other static helpers store
 * fixed sound-related values in SharedPreferences, chosen by the library's music flag.
 */
package com.game.pay.mmtog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import java.util.HashMap;
import java.util.Map;

public class SMSPurchase {

	private static final String TAG = "com.game.pay.mmtog.Purchase";
	private static final int MSG_BILLING_SUCCESS = 1;
	private static final int MSG_BILLING_FAIL = 2;
	private static final int MSG_BILLING_EXIT = 3;
	private static final int MSG_BILLING_EXIT_CALL = 4;
	/**
	 * Message codes used only by the Handler built in the constructor, which shows toasts for
	 * codes 1 and 2, ends the process for 3 and opens the exit dialogs for 4 and 5.
	 */
	private static final int MSG_BILLING_EXITALL_CALL = 5;

	private static SMSPurchase mInstance = null;
	private static Activity mActivity = null;
	/**
	 * Created by the constructor, so smsOrder callbacks, exitAll and the asyn methods need
	 * getInstance to have run first.
	 */
	private static Handler mHandler = null;
	/**
	 * True while an exit request is queued or its dialog is open; it is cleared by exit callbacks,
	 * by MSG_BILLING_EXIT and by every getInstance call.
	 */
	private static boolean isHandling = false;


	private OnSMSPurchaseListener mListener = null;

	private String mMMPayCode = null;
	private String mGPayCode = null;

	/**
	 * Maps 22 paycodes to three-digit billing codes; an unlisted paycode makes smsOrder return
	 * without billing.
	 */
	private static Map<String, String> mCodeInfo = null;

	/**
	 * Clears isHandling on every call, outside the lock, before the singleton check.
	 */
	public static SMSPurchase getInstance() {
		isHandling = false;
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new SMSPurchase();
			}
			return mInstance;
		}
	}

	public static void init(Activity activity) {
		try {
			mActivity = activity;
			GameInterface.initializeApp(mActivity);
		} catch (Exception e) {
			Log.d(TAG, "init error");
			e.printStackTrace();
		}
	}

	public void setAppInfo(String appid, String appkey) {
		Log.d(TAG, "setAppInfo call");
	}

	public void setAppInfo(String appid, String appkey, int orientation) {
		Log.d(TAG, "setAppInfo call 1");
	}

	/**
	 * Code 1000, the value smsInit reports, yields the init text; any other code yields a single
	 * space.
	 */
	public static String getReason(int code) {
		Log.d(TAG, "getReason call");
		String msg = " ";

		switch (code) {
		case 1000:
			msg = "初始化完成";
			break;
		}
		return msg;
	}

	/**
	 * Does not start the library, which is init's job; it only stores the activity and listener
	 * and reports 1000 to the listener at once on the calling thread.
	 */
	public void smsInit(Context context, OnSMSPurchaseListener listener) {
		mActivity = (Activity)context;
		mListener = listener;

		Log.d(TAG, "init call");

		if (mListener != null) {
			Log.d(TAG, "init call onInitFinish");
			mListener.onInitFinish(1000);
		}
	}

	public void smsOrder(Context context, String paycode, OnSMSPurchaseListener listener) {
		Log.d(TAG, "order");
		smsOrder(context, paycode, listener, null);
	}

	/**
	 * With an unmapped or null paycode, it logs and returns without calling the listener, though
	 * the listener and activity are already replaced.
	 */
	public void smsOrder(Context context, String paycode, OnSMSPurchaseListener listener, String billingIndex) {

		Log.d(TAG, "order4");

		mActivity = (Activity)context;
		mMMPayCode = paycode;
		mGPayCode = mCodeInfo.get(mMMPayCode);
		mListener = listener;

		Log.d(TAG, "order mGPayCode:" + mGPayCode + " mMMPayCode:" + mMMPayCode);

		if(mMMPayCode == null || mGPayCode == null){
			Log.d(TAG, "param error!!!!!! mMMPayCode:" + mMMPayCode);
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameInterface.doBilling(mActivity, true, true, mGPayCode, null, new GameInterface.IPayCallback() {
					@Override
					public void onResult(int resultCode, String billingIndex, Object obj) {

						String result = null;
						Log.d(TAG, "GameInterface.doBilling onResult:" + resultCode + billingIndex + " mMMPayCode:" + mMMPayCode);

						// A new map is built for every result: TradeID is the current time in
						// milliseconds, Paycode is the caller's code, OrderId the mapped billing
						// code and OrderType always 1.
						HashMap<String, String> payInfo = new HashMap<String, String>();
						payInfo.put(SMSPurchase.TRADEID, String.valueOf(System.currentTimeMillis()));
						payInfo.put(SMSPurchase.PAYCODE, mMMPayCode);
						payInfo.put(SMSPurchase.ORDERID, mGPayCode);
						payInfo.put(SMSPurchase.ORDERTYPE, String.valueOf(SMSPurchase.ORDER_TYPE_MONTH));

						// Stays 0 on failure; success sets 1001, and the listener gets the same
						// map in both cases.
						int mmResultCode = 0;
						// The toast goes through mHandler, while the listener is called directly
						// on the billing callback's thread.
						Message msg = mHandler.obtainMessage();

						switch (resultCode) {
							case 1:
								result = "购买道具：[" + billingIndex + "] 成功！";
								mmResultCode = 1001;

								msg.obj = resultCode;
								msg.what = MSG_BILLING_SUCCESS;
								mHandler.sendMessage(msg);
								break;

							default:
								result = "购买道具：[" + billingIndex + "] 失败！";
								msg.obj = resultCode;
								msg.what = MSG_BILLING_FAIL;
								mHandler.sendMessage(msg);
								break;
						}

						if (mListener != null) {
							Log.d(TAG, "onBillingFinish:" + mmResultCode + " mMMPayCode:" + mMMPayCode + " result:" + result);
							mListener.onBillingFinish(mmResultCode, payInfo);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns "no" for every code.
	 */
	public static String getDescription(int code) {
		return "no";
	}

	/**
	 * Both dialog outcomes clear isHandling so a later asynexit can queue again; confirming also
	 * ends the process.
	 */
	public static void exit() {
		Log.d(TAG, "exit");
		GameInterface.exit(mActivity,new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				isHandling = false;
				System.exit(0);
			}
			@Override
			public void onCancelExit() {
				isHandling = false;
			}
		} );

	}

	/**
	 * Cancelling still leads to exit: a toast is shown and MSG_BILLING_EXIT is queued for 2000 ms
	 * later, which ends the process.
	 */
	public static void exitAll() {
		Log.d(TAG, "exitAll");
		GameInterface.exit(mActivity,new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				isHandling = false;
				System.exit(0);
			}

			@Override
			public void onCancelExit() {

				Toast.makeText(mActivity, "正在为您退出....", Toast.LENGTH_SHORT).show();
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_BILLING_EXIT;
				mHandler.sendMessageDelayed(msg, 2000);
			}
		} );
	}

	/**
	 * Queues the exit dialog 100 ms later and sets isHandling, so repeated calls are ignored until
	 * a dialog callback or getInstance clears the flag.
	 */
	public static void asynexit() {
		if(isHandling) {
			return;
		}
		Log.d(TAG, "asynexit");
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_BILLING_EXIT_CALL;
		mHandler.sendMessageDelayed(msg, 100);
		isHandling = true;
	}

	/**
	 * Same guard and delay as asynexit, but it queues the exitAll path.
	 */
	public static void asynexitAll() {
		if(isHandling) {
			return;
		}
		Log.d(TAG, "asynexitAll");
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_BILLING_EXITALL_CALL;
		mHandler.sendMessageDelayed(msg, 100);
		isHandling = true;
	}

	public static boolean isMusicEnabled(){
		Log.d(TAG, "isMusicEnabled");
		return GameInterface.isMusicEnabled();
	}

	/**
	 * commit writes at once and synchronously into the preferences file named by
	 * GAME_LOCALVAL_SETTING_KEY, replacing any earlier value for the key.
	 */
	public static void setStringForKey(Activity context, String key, String val)
	{
		SharedPreferences settings = context.getSharedPreferences(GAME_LOCALVAL_SETTING_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		editor.commit();
	}
	/**
	 * Writes four fixed key/value constants, choosing one value set when the library reports music
	 * enabled and another when it does not; keys 1 and 2 always get the same value.
	 */
	public static void setMusicToSharedPrefs(Activity context) {
		if (GameInterface.isMusicEnabled()) {
			setStringForKey(context, EXTERCISE_KEY_1, EXTERCISE_VALUE_11);
			setStringForKey(context, EXTERCISE_KEY_2, EXTERCISE_VALUE_11);
			setStringForKey(context, EXTERCISE_KEY_3, EXTERCISE_VALUE_13);
			setStringForKey(context, EXTERCISE_KEY_4, EXTERCISE_VALUE_14);
		} else {
			setStringForKey(context, EXTERCISE_KEY_1, EXTERCISE_VALUE_01);
			setStringForKey(context, EXTERCISE_KEY_2, EXTERCISE_VALUE_01);
			setStringForKey(context, EXTERCISE_KEY_3, EXTERCISE_VALUE_03);
			setStringForKey(context, EXTERCISE_KEY_4, EXTERCISE_VALUE_04);
		}
	}

	public static void setBoolForKey(Activity context, String key, boolean val)
	{
		SharedPreferences settings = context.getSharedPreferences(GAME_LOCALVAL_SETTING_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	/**
	 * Stores true or false under EXTERCISE_BOOL_1 to match the library's music flag.
	 */
	public static void setBoolMusicToSharedPrefs(Activity context) {
		if (GameInterface.isMusicEnabled()) {
			setBoolForKey(context, EXTERCISE_BOOL_1, true);
			setBoolForKey(context, EXTERCISE_BOOL_1, true);
		} else {
			setBoolForKey(context, EXTERCISE_BOOL_1, false);
			setBoolForKey(context, EXTERCISE_BOOL_1, false);
		}
	}

	/**
	 * Unlike the string and boolean setters, it writes to the preferences file named in its own
	 * call, not GAME_LOCALVAL_SETTING_KEY.
	 */
	public static void setFloatForKey(Activity context, String key, float val)
	{
		SharedPreferences settings = context.getSharedPreferences("com.pjkjyxgs.tk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(key, val);
		editor.commit();
	}
	/**
	 * Volume is set to 1.0 when the library reports music enabled and to 0.0 otherwise.
	 */
	public static void setFloatMusicToSharedPrefs(Activity context) {
		if (GameInterface.isMusicEnabled()) {
			setFloatForKey(context, EXTERCISE_FLOAT, 1.0f);
		} else {
			setFloatForKey(context, EXTERCISE_FLOAT, 0.0f);
		}
	}

	/**
	 * Only logs its six arguments.
	 */
	public static void payBySms(Context paramContext, int paramInt1, String paramString1, String paramString2, String paramString3, boolean paramBoolean, int paramInt2){
		Log.d(TAG, "param1 int:" + paramInt1);
		Log.d(TAG, "param2 string:" + paramString1);
		Log.d(TAG, "param3 string:" + paramString2);
		Log.d(TAG, "param4 string:" + paramString3);
		Log.d(TAG, "param5 boolean:" + paramBoolean);
		Log.d(TAG, "param6 int:" + paramInt2);
	}

	/**
	 * Each construction refills the static map and replaces the static Handler. Handler() binds to
	 * the constructing thread's Looper, so the first getInstance call must come from a thread that
	 * has one, such as the UI thread.
	 */
	public SMSPurchase() {

		mCodeInfo = new HashMap<String, String>();
		mCodeInfo.put("30000830476501", "001");
		mCodeInfo.put("30000830476502", "002");
		mCodeInfo.put("30000830476503", "003");
		mCodeInfo.put("30000830476504", "004");
		mCodeInfo.put("30000830476505", "005");
		mCodeInfo.put("30000830476506", "006");
		mCodeInfo.put("30000830476507", "007");
		mCodeInfo.put("30000830476508", "008");
		mCodeInfo.put("30000830476509", "009");
		mCodeInfo.put("30000830476510", "010");
		mCodeInfo.put("30000830476511", "011");
		mCodeInfo.put("30000830476512", "012");
		mCodeInfo.put("30000830476513", "013");
		mCodeInfo.put("30000830476514", "014");
		mCodeInfo.put("30000830476515", "015");
		mCodeInfo.put("30000830476516", "016");
		mCodeInfo.put("30000830476517", "017");
		mCodeInfo.put("30000830476518", "018");
		mCodeInfo.put("30000830476519", "019");
		mCodeInfo.put("30000830476520", "020");
		mCodeInfo.put("30000830476521", "021");
		mCodeInfo.put("30000830476522", "022");

		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Any exception thrown while handling a message is caught and dropped.
				try{
					switch (msg.what) {
						case MSG_BILLING_SUCCESS: {
							Toast.makeText(mActivity, "购买成功！", Toast.LENGTH_SHORT).show();
						}
						break;

						case MSG_BILLING_FAIL: {
							Toast.makeText(mActivity, "购买失败！", Toast.LENGTH_SHORT).show();
						}
						break;
						// Target of exitAll's delayed message: clears the flag and ends the
						// process.
						case MSG_BILLING_EXIT:{
							isHandling = false;
							System.exit(0);
						}
						break;
						case MSG_BILLING_EXIT_CALL:{
							exit();
						}
						break;
						case MSG_BILLING_EXITALL_CALL:{
							exitAll();
						}
						break;
						default:
							break;
					}
				}catch (Exception e) {
				}
			}
		};
	}

	 /**
	  * Keys of the info map that smsOrder passes to onBillingFinish.
	  */
	 public static final String TRADEID = "TradeID";
	 public static final String PAYCODE = "Paycode";
	 public static final String ORDERID = "OrderId";
	 public static final String ORDERTYPE = "OrderType";
	 public static final int ORDER_TYPE_MONTH = 1;

	 public static final String GAME_LOCALVAL_SETTING_KEY = "Cocos2dxPrefsFile";

	 /**
	  * The key and value constants below are stored exactly as written; this class never decodes
	  * or checks them.
	  */
	 public static final String EXTERCISE_KEY_1 = "TXVzaWNTdGF0ZQ==";
	 public static final String EXTERCISE_VALUE_11 = "TVE9PQ==";
	 public static final String EXTERCISE_VALUE_01 = "TUE9PQ==";

	 public static final String EXTERCISE_KEY_2 = "RWZmZWN0U3RhdGU=";
	 public static final String EXTERCISE_VALUE_13 = "DQxIMDyjrzN0QYQSseUxUqPOIDg=";
	 public static final String EXTERCISE_VALUE_03 = "grczKKB6bTYHRjU0Gm6Pq9ndCAY=";

	 public static final String EXTERCISE_KEY_3 = "VFhWemFXTlRkR0YwWlE9PS5WZXJpZnk=";
	 public static final String EXTERCISE_VALUE_14 = "nFfZZM0iNFU1x4Sv5AMWSJkTEG4=";
	 public static final String EXTERCISE_VALUE_04 = "UNEKC6ISIAnysoduC2fWJhYweE8=";

	 public static final String EXTERCISE_KEY_4 = "UldabVpXTjBVM1JoZEdVPS5WZXJpZnk=";

	 public static final String EXTERCISE_BOOL_1 = "IsSound";

	 public static final String EXTERCISE_FLOAT = "SoundVulome";
}
