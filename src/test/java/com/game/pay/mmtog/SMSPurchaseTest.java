/*
 * Checks SMSPurchase's listener calls, toasts, exit dialogs and sound preferences on a plain
 * Cocos2dxActivity. The listener records each callback in calls as "init CODE" or "billing CODE",
 * and each pay info map in payInfos, in arrival order, so one assertion checks both codes and
 * their sequence. Order results are read only after idling the main looper, while smsInit is
 * checked straight after the call. GameInterface's static paid and music flags are set back to
 * unpaid and on before asserting.
 */
package com.game.pay.mmtog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import cn.cmgame.billing.api.GameInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SMSPurchaseTest {

	private final Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
	private final List<String> calls = new ArrayList<String>();
	private final List<HashMap<String, String>> payInfos = new ArrayList<HashMap<String, String>>();

	private final OnSMSPurchaseListener listener = new OnSMSPurchaseListener() {
		@Override
		public void onInitFinish(int code) {
			calls.add("init " + code);
		}

		@Override
		public void onBillingFinish(int code, HashMap<String, String> payInfo) {
			calls.add("billing " + code);
			payInfos.add(payInfo);
		}
	};

	/**
	 * Runs the tasks on the main looper that are due now; delayed tasks stay queued.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses Cancel on the newest dialog, lets its handlers run, and checks that it closed.
	 */
	private static void cancelLatestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void smsInitReportsInitFinished() {
		SMSPurchase.getInstance().smsInit(activity, listener);
		// There is no idle before this check, so the listener is expected to be called before
		// smsInit returns.
		assertEquals("[init 1000]", calls.toString());
		assertEquals("初始化完成", SMSPurchase.getReason(1000));
		// Code 1001, the paid billing code, has a single space as its reason.
		assertEquals(" ", SMSPurchase.getReason(1001));
	}

	@Test
	public void smsOrderReportsPaidAndUnpaidWithPayInfo() {
		GameInterface.setPaidForTest(true);
		SMSPurchase.getInstance().smsOrder(activity, "30000830476505", listener);
		GameInterface.setPaidForTest(false);
		// Lets any posted toast or callback run before checking.
		idle();
		assertTrue(ShadowToast.showedToast("购买成功！"));

		SMSPurchase.getInstance().smsOrder(activity, "30000830476522", listener, "x");
		idle();
		assertEquals("购买失败！", ShadowToast.getTextOfLatestToast());
		// Paid gives 1001 and unpaid gives 0, not GameInterface's raw 1 and 2.
		assertEquals("[billing 1001, billing 0]", calls.toString());
		assertEquals("30000830476505", payInfos.get(0).get(SMSPurchase.PAYCODE));
		// In both orders the expected order id is the paycode's last three digits: ...505 gives
		// "005" and ...522 gives "022".
		assertEquals("005", payInfos.get(0).get(SMSPurchase.ORDERID));
		assertEquals("022", payInfos.get(1).get(SMSPurchase.ORDERID));
		// Checked only for the four-argument order, which passed "x" as its extra argument.
		assertEquals("1", payInfos.get(1).get(SMSPurchase.ORDERTYPE));
	}

	@Test
	public void unknownPaycodeCallsNoListener() {
		// This paycode is expected to be unmapped, producing neither a callback nor a toast.
		SMSPurchase.getInstance().smsOrder(activity, "30000830476523", listener);
		idle();
		assertTrue(calls.isEmpty());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void cancelledExitsLeaveTheGameRunningUntilExitAllsDelayedExit() {
		SMSPurchase.getInstance();
		SMSPurchase.init(activity);
		SMSPurchase.exit();
		cancelLatestDialog();
		// Cancelling a plain exit shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());

		SMSPurchase.exitAll();
		cancelLatestDialog();
		assertEquals("正在为您退出....", ShadowToast.getTextOfLatestToast());
		// Cancelling exitAll still leaves a task due more than 1900 ms later, which idle() does
		// not run, so the activity keeps running.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1900);
	}

	@Test
	public void asynexitQueuesOneExitAndDropsRepeats() {
		SMSPurchase.getInstance();
		SMSPurchase.init(activity);
		// Both calls are made before the looper runs, yet only one dialog is expected to appear.
		SMSPurchase.asynexit();
		SMSPurchase.asynexitAll();
		// 100 ms of looper time lets the queued exit run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		cancelLatestDialog();
		assertEquals(0, ShadowToast.shownToastCount());

		SMSPurchase.asynexit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Shown dialogs accumulate, so a count of 2 means a new asynexit, made after the first
		// dialog was cancelled, shows another.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		cancelLatestDialog();
	}

	/**
	 * Sets music, calls the three setters and restores music to on. It then reads the game's
	 * "Cocos2dxPrefsFile" and the separate file that holds EXTERCISE_FLOAT.
	 */
	private void assertSoundPrefs(boolean music, String v1, String v3, String v4, float volume) {
		GameInterface.setMusicEnabledForTest(music);
		SMSPurchase.setMusicToSharedPrefs(activity);
		SMSPurchase.setBoolMusicToSharedPrefs(activity);
		SMSPurchase.setFloatMusicToSharedPrefs(activity);
		GameInterface.setMusicEnabledForTest(true);
		SharedPreferences game = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		assertEquals(v1, game.getString(SMSPurchase.EXTERCISE_KEY_1, null));
		assertEquals(v1, game.getString(SMSPurchase.EXTERCISE_KEY_2, null));
		assertEquals(v3, game.getString(SMSPurchase.EXTERCISE_KEY_3, null));
		assertEquals(v4, game.getString(SMSPurchase.EXTERCISE_KEY_4, null));
		// The default is the opposite of music, so a missing key fails instead of passing.
		assertEquals(music, game.getBoolean(SMSPurchase.EXTERCISE_BOOL_1, !music));
		// A delta of 0 means the volume must be exactly 0 or 1.
		assertEquals(volume, activity.getSharedPreferences("com.pjkjyxgs.tk", Context.MODE_PRIVATE)
				.getFloat(SMSPurchase.EXTERCISE_FLOAT, -1f), 0f);
	}

	@Test
	public void soundPreferencesFollowTheMusicSetting() {
		// Music off expects the *_0x values and volume 0; music on expects the *_1x values and
		// volume 1. KEY_1 and KEY_2 share one value in both cases.
		assertSoundPrefs(false, SMSPurchase.EXTERCISE_VALUE_01, SMSPurchase.EXTERCISE_VALUE_03, SMSPurchase.EXTERCISE_VALUE_04, 0f);
		assertSoundPrefs(true, SMSPurchase.EXTERCISE_VALUE_11, SMSPurchase.EXTERCISE_VALUE_13, SMSPurchase.EXTERCISE_VALUE_14, 1f);
	}

	@Test
	public void sdkCompatibleCalls() {
		GameInterface.setMusicEnabledForTest(false);
		assertFalse(SMSPurchase.isMusicEnabled());
		GameInterface.setMusicEnabledForTest(true);
		assertEquals("no", SMSPurchase.getDescription(1));
	}
}
