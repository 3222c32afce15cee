/*
 * Checks CmgameStaticPay against the shown GameInterface, whose doBilling calls back at once with
 * 1 or 2, and against a Cocos2dxActivity subclass that counts GL-thread tasks. Each test reads the
 * outcome from toasts, log lines under TAG, dialogs, or a UserDefault.xml file on disk. Tests that
 * change GameInterface's static paid or music flags set them back to unpaid and music on before
 * asserting, because those flags outlive a single test.
 */
package com.game.pay.mmtog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CmgameStaticPayTest {

	/**
	 * Tag under which the expected mParam lines are looked up; it is the adapter's fully qualified
	 * class name.
	 */
	private static final String TAG = "com.game.pay.mmtog.CmgameStaticPay";

	/** The game's activity: counts the results it is handed on its GL thread. */
	public static class GameActivity extends Cocos2dxActivity {
		/**
		 * Counts the results handed to runOnGLThread; the task still runs at once through the
		 * superclass.
		 */
		int glTasks = 0;

		@Override
		public void runOnGLThread(Runnable runnable) {
			glTasks++;
			super.runOnGLThread(runnable);
		}
	}

	private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

	/**
	 * Matches the whole message exactly, so "mParam:3" does not match "200+mParam:212".
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void orderReportsParamWhenPaidAndParamPlus200Otherwise() {
		GameInterface.setPaidForTest(true);
		assertNull(CmgameStaticPay.getInstance().order(activity, "p", 3));
		// Reset right after the paid order: doBilling answers before order returns, so the paid
		// result has already been delivered.
		GameInterface.setPaidForTest(false);
		assertTrue(ShadowToast.showedToast("购买道具：[004] 成功！"));
		assertTrue(logged(TAG, "mParam:3"));

		assertNull(CmgameStaticPay.getInstance().order(activity, "p", 12));
		assertEquals("购买道具：[012] 失败！", ShadowToast.getTextOfLatestToast());
		// For the unpaid order, param 12 is logged as 212 while the toast still shows [012]; the
		// paid order with param 3 showed [004].
		assertTrue(logged(TAG, "200+mParam:212"));
		// One GL task per order, and two orders were placed.
		assertEquals(2, activity.glTasks);
	}

	@Test
	public void unmappedParamReturnsErrorAndBillsNothing() {
		// Param 10 is expected to be unmapped: order returns "error", and the absence of any toast
		// shows nothing was billed.
		assertEquals("error", CmgameStaticPay.getInstance().order(activity, "p", 10));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void testCallOrderUsesTheActivityGivenToInit() {
		CmgameStaticPay.init(activity);
		// Expects the unpaid toast path, with index 0 shown as [001], run on the activity handed
		// to init.
		CmgameStaticPay.testCallOrder(0);
		assertEquals("购买道具：[001] 失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, activity.glTasks);
	}

	@Test
	public void cancelledExitLeavesTheGameRunning() {
		CmgameStaticPay.init(activity);
		CmgameStaticPay.exit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel reaches GameInterface's onCancelExit; after idling, the dialog must be closed and
		// the activity not finishing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sdkCompatibleCalls() {
		assertEquals("1", CmgameStaticPay.getInstance().getSDKVersion(activity));
		assertEquals("成功", CmgameStaticPay.getReason(5));
		assertTrue(CmgameStaticPay.isMusicEnabled());
	}

	/**
	 * Writes the given content first unless it is null, then runs the reset under the chosen music
	 * setting. It restores music to on and returns what the file now holds.
	 */
	private static String resetSound(File file, String before, boolean music) throws Exception {
		if (before != null) {
			Files.write(file.toPath(), before.getBytes("UTF-8"));
		}
		GameInterface.setMusicEnabledForTest(music);
		CmgameStaticPay.resetGameSoundSetting();
		GameInterface.setMusicEnabledForTest(true);
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void resetGameSoundSettingMatchesTheMusicSetting() throws Exception {
		File dir = new File("/data/data/com.sjkj.game.sniper");
		// Walks up to the highest missing ancestor of dir, so cleanup removes only directories
		// this test creates; if dir's parent exists, made stays dir.
		File made = dir;
		while (!made.getParentFile().exists()) {
			made = made.getParentFile();
		}
		boolean madeDir = dir.mkdirs();
		File file = new File(dir, "UserDefault.xml");
		try {
			// Starts without a file, so the first case checks creation from nothing.
			file.delete();
			assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<userDefaultRoot><isbgmusicon>false</isbgmusicon><issoundon>false</issoundon></userDefaultRoot>",
					resetSound(file, null, false));
			// opposite tag replaced, missing one inserted; then both kept as they match
			String on = "<userDefaultRoot><isbgmusicon>true</isbgmusicon><issoundon>true</issoundon></userDefaultRoot>";
			assertEquals(on, resetSound(file, "<userDefaultRoot><isbgmusicon>false</isbgmusicon></userDefaultRoot>", true));
			assertEquals(on, resetSound(file, on, true));
			// With music off and only issoundon present as true, issoundon becomes false and
			// isbgmusicon is added after it, before the closing root tag.
			assertEquals("<userDefaultRoot><issoundon>false</issoundon><isbgmusicon>false</isbgmusicon></userDefaultRoot>",
					resetSound(file, "<userDefaultRoot><issoundon>true</issoundon></userDefaultRoot>", false));
		} finally {
			file.delete();
			if (madeDir) {
				// Deletes dir and each created parent up to made, stopping at made's parent. For
				// example, if only /data exists, it removes com.sjkj.game.sniper, then /data/data.
				for (File f = dir; !f.equals(made.getParentFile()); f = f.getParentFile()) {
					f.delete();
				}
			}
		}
	}
}
