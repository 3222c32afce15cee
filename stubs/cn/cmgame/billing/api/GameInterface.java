/*
 * Stand-in for the carrier billing SDK, which is a billing service and is not rebuilt here. It
 * charges nothing: every purchase answers unpaid unless a test's own call sets it to answer paid.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class GameInterface {

	private static final String TAG = "GameInterface stand-in";
	private static boolean mPaid = false;
	private static boolean mMusicEnabled = true;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();
		void onCancelExit();
	}

	/** For tests only: makes doBilling answer paid (result 1) or unpaid (result 2). */
	public static void setPaidForTest(boolean paid) {
		mPaid = paid;
	}

	/** For tests only: the music setting that isMusicEnabled gives; on by default. */
	public static void setMusicEnabledForTest(boolean enabled) {
		mMusicEnabled = enabled;
	}

	public static void initializeApp(Activity activity) {
		Log.d(TAG, "initializeApp " + activity);
	}

	public static void doBilling(Activity activity, boolean useSms, boolean isRepeated, String billingIndex, String cpParam, IPayCallback callback) {
		Log.d(TAG, "doBilling " + billingIndex);
		callback.onResult(mPaid ? 1 : 2, billingIndex, null);
	}

	public static void exit(Activity activity, final GameExitCallback callback) {
		new AlertDialog.Builder(activity)
				.setMessage("Exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				})
				.show();
	}

	public static boolean isMusicEnabled() {
		return mMusicEnabled;
	}
}
