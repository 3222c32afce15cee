/*
 * Drives the billing adapter the way a host game would. Robolectric builds a game activity whose
 * onCreate initialises both CmgameStaticPay and SMSPurchase. run then places one order through
 * each, using values read from system properties, and prints what comes back. Results arrive
 * through the activity's listener, which prints each code with its reason. Each order's report
 * names a toast only if one was shown after that order started.
 */
package com.game.pay.mmtog.example;

import android.os.Bundle;
import android.os.Looper;

import com.game.pay.mmtog.CmgameStaticPay;
import com.game.pay.mmtog.OnSMSPurchaseListener;
import com.game.pay.mmtog.SMSPurchase;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: a game activity that sets up the adapter as the game does when it starts,
 * then orders once through each class. Run it with -Dparam=N -Dpaycode=MM_PAYCODE.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	public static class GameActivity extends Cocos2dxActivity {

		final OnSMSPurchaseListener listener = new OnSMSPurchaseListener() {
			@Override
			public void onInitFinish(int code) {
				System.out.println("onInitFinish: " + code + " " + SMSPurchase.getReason(code));
			}

			@Override
			public void onBillingFinish(int code, HashMap<String, String> payInfo) {
				System.out.println("onBillingFinish: " + code + " " + payInfo);
			}
		};

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This runs during setup() in run, so both adapters are initialised with this activity
			// before either order below.
			CmgameStaticPay.init(this);
			SMSPurchase.getInstance();
			SMSPurchase.init(this);
			SMSPurchase.getInstance().smsInit(this, listener);
		}
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Defaults to param 3, which CmgameStaticPayTest expects to bill as item [004].
		int param = Integer.parseInt(System.getProperty("param", "3"));
		String paycode = System.getProperty("paycode", "30000830476505");

		String returned = CmgameStaticPay.getInstance().order(activity, "paycode", param);
		System.out.println("order(" + param + ") returned: " + returned + ", toast: " + newToast(0));
		// Remembers the toast count so the smsOrder report names only a toast shown after this
		// point.
		int toasts = ShadowToast.shownToastCount();
		SMSPurchase.getInstance().smsOrder(activity, paycode, activity.listener);
		// Runs tasks queued on the main looper, so a toast that smsOrder posts there is shown
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("smsOrder(" + paycode + ") toast: " + newToast(toasts));
	}

	private static String newToast(int countBefore) {
		return ShadowToast.shownToastCount() > countBefore ? ShadowToast.getTextOfLatestToast() : "none";
	}
}
