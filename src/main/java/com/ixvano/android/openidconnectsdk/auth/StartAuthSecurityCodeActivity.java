/*
 * Launches a security-code screen in a separately installed app, passes it a service key, an ID
 * and an optional lock option, and turns its reply into a result for the caller. onCreate loads
 * these values from the launching intent, or from the saved bundle after recreation, and rejects
 * an empty key or an option other than "0" or "1". onResume starts the external screen once,
 * guarded by requestStarted, and onActivityResult maps the returned code and finishes. Every
 * outcome, failures included, is returned with RESULT_OK, so callers must read the returned intent
 * rather than the result code.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvano.DebugLog;
import com.ixvano.ActivityHelper;
import com.ixvano.ResultIntent;

import java.util.HashMap;
import java.util.Map;

/**
 * サービスキーを用いたセキュリティコード画面表示Activity.
 */
public class StartAuthSecurityCodeActivity extends Activity {

	/**
	 * The same key reads the caller's extra, writes the extra sent to the external screen and
	 * stores the value in saved state.
	 */
	private static final String ID_SECURITY_CODE_SERVICE_KEY = "SERVICE_KEY";
	private static final String ID_SECURITY_CODE_OPTION = "OPTION";

	// security code result values
	private static final int ID_SECURITY_CODE_RESULT_E_NETWORK = -2;
	private static final int ID_SECURITY_CODE_RESULT_E_SECURITYCODE_DISABLE = -3;
	private static final int ID_SECURITY_CODE_RESULT_E_SUBSCRIBER_ERROR = -4;
	private static final int ID_SECURITY_CODE_RESULT_E_CANCEL = -5;
	private static final int ID_SECURITY_CODE_RESULT_E_IDNOTFOUND = -10;
	private static final int ID_SECURITY_CODE_RESULT_E_ACCOUNTLOCKED = -11;
	private static final int ID_SECURITY_CODE_RESULT_E_OLD_SUBSCRIBERINFO = -12;
	private static final int ID_SECURITY_CODE_RESULT_E_AUTHORITYNOTFOUND = -14;

	// private fixed value
	private static final int ID_SECURITY_CODE_DEFAULT_REQUEST_CODE = 0;
	private static final String REQUEST_STARTED_KEY = "REQUEST_STARTED";

	// option values
	private static final int ID_SECURITY_OPTION_CHECK_LOCK = 0;
	private static final int ID_SECURITY_OPTION_RESET_LOCK = 1;


	public int requestCode;
	public String securityCodeId;
	public String serviceKey;
	public String option;
	/**
	 * This is set before launching and saved with the instance state, so the external screen is
	 * started at most once, even across recreation.
	 */
	public boolean requestStarted = false;

	/**
	 * セキュリティコード画面で発生したエラー情報のクアリファイヤhashmap.
	 */
	private static final Map<Integer, Integer> ID_SECURITY_CODE_RESULT_ERROR_MAP = init();

	/**
	 * セキュリティコード画面で発生したエラー情報のクアリファイヤhashmap初期化.
	 *
	 * @return hashmap.
	 */
	private static Map<Integer, Integer> init() {
		// Example: a returned -11 is looked up here and reported as -10011. Codes missing from the
		// map never reach the lookup, because the switch in onActivityResult filters them out
		// first.
		Map<Integer, Integer> map = new HashMap();
		map.put(ID_SECURITY_CODE_RESULT_E_NETWORK, -10002);
		map.put(ID_SECURITY_CODE_RESULT_E_SECURITYCODE_DISABLE, -10003);
		map.put(ID_SECURITY_CODE_RESULT_E_SUBSCRIBER_ERROR, -10004);
		map.put(ID_SECURITY_CODE_RESULT_E_CANCEL, -10005);
		map.put(ID_SECURITY_CODE_RESULT_E_IDNOTFOUND, -10010);
		map.put(ID_SECURITY_CODE_RESULT_E_ACCOUNTLOCKED, -10011);
		map.put(ID_SECURITY_CODE_RESULT_E_OLD_SUBSCRIBERINFO, -10012);
		map.put(ID_SECURITY_CODE_RESULT_E_AUTHORITYNOTFOUND, -10014);
		return map;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.onActivityCreated(this);

		// A null bundle means a fresh launch. Otherwise the values and requestStarted come from
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			//
			// initialize from intent
			//
			final Intent activityIntent = getIntent();
			requestCode = activityIntent.getIntExtra("REQUEST_CODE",
					ID_SECURITY_CODE_DEFAULT_REQUEST_CODE);
			securityCodeId = activityIntent.getStringExtra("ID");
			serviceKey = activityIntent.getStringExtra(ID_SECURITY_CODE_SERVICE_KEY);
			option = activityIntent.getStringExtra(ID_SECURITY_CODE_OPTION);
		} else {
			//
			// initialize from saved bundle
			//
			requestCode = savedInstanceState.getInt("REQUEST_CODE",
					ID_SECURITY_CODE_DEFAULT_REQUEST_CODE);
			securityCodeId = savedInstanceState.getString("ID", null);
			serviceKey = savedInstanceState.getString(ID_SECURITY_CODE_SERVICE_KEY, null);
			option = savedInstanceState.getString(ID_SECURITY_CODE_OPTION, null);
			requestStarted = savedInstanceState.getBoolean(REQUEST_STARTED_KEY, false);
		}

		// Both an empty service key and an unrecognised option end the activity with -10998 before
		// anything is launched.
		if (TextUtils.isEmpty(serviceKey)) {
			finishWithError(-10998);
		}
		if (!TextUtils.isEmpty(option)) {
			if (!(option.equals(String.valueOf(ID_SECURITY_OPTION_CHECK_LOCK))
					|| option.equals(String.valueOf(ID_SECURITY_OPTION_RESET_LOCK)))) {
				finishWithError(-10998);
			}
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Does nothing if the activity is already finishing, which leaves any result already set
		// in place.
		if (!this.isFinishing()) {
			// The ID is echoed from the external screen's reply, and it is null when no data
			// intent came back.
			final String id = data != null ? data.getStringExtra("ID") : null;

			DebugLog.log();

			int result;
			Intent intent = null;
			// Every branch answers with RESULT_OK and puts the outcome in the "result" extra. A 0
			// passes through, listed error codes are mapped, and anything else, such as a positive
			// code, becomes -10001.
			switch (resultCode) {
				case ID_SECURITY_CODE_RESULT_E_NETWORK:
				case ID_SECURITY_CODE_RESULT_E_SECURITYCODE_DISABLE:
				case ID_SECURITY_CODE_RESULT_E_SUBSCRIBER_ERROR:
				case ID_SECURITY_CODE_RESULT_E_CANCEL:
				case ID_SECURITY_CODE_RESULT_E_IDNOTFOUND:
				case ID_SECURITY_CODE_RESULT_E_ACCOUNTLOCKED:
				case ID_SECURITY_CODE_RESULT_E_OLD_SUBSCRIBERINFO:
				case ID_SECURITY_CODE_RESULT_E_AUTHORITYNOTFOUND:
					result = ID_SECURITY_CODE_RESULT_ERROR_MAP.get(resultCode);
					intent = new ResultIntent();
					intent.putExtra("result", result);
					intent.putExtra("id", id);
					setResult(RESULT_OK, intent);
					break;
				case 0:
					result = 0;
					intent = new ResultIntent();
					intent.putExtra("result", result);
					intent.putExtra("id", id);
					setResult(RESULT_OK, intent);
					break;
				default:
					result = -10001;
					intent = new ResultIntent();
					intent.putExtra("result", result);
					intent.putExtra("id", id);
					setResult(RESULT_OK, intent);
					break;
			}
			finish();
		}
	}

	/**
	 * バックボタンのイベント.
	 */
	@Override
	public final void onBackPressed() {
		// イベントを無視する.
	}

	@Override
	public final void onResume() {
		super.onResume();

		// onResume also runs when the user returns from the external screen, so this check stops a
		// second launch.
		if (!requestStarted) {
			requestStarted = true;
			// start activity
			final IdAppUtil.IdAppInstallState idAppInstallState =
					IdAppUtil.getIdAppType(this) == IdAppUtil.IdAppType.NOT_INSTALLED ?
							IdAppUtil.IdAppInstallState.NOT_INSTALLED : IdAppUtil.IdAppInstallState.INSTALLED;
			// When the ID app type is NOT_INSTALLED, the activity finishes with -10997 instead of
			// launching.
			if (idAppInstallState == IdAppUtil.IdAppInstallState.INSTALLED) {
				DebugLog.log();
				try {
					final Intent intent = new ResultIntent();
					intent.putExtra(ID_SECURITY_CODE_SERVICE_KEY, serviceKey);
					intent.putExtra("ID", securityCodeId);
					intent.setClassName("com.ixvano.android.idmanager",
							"com.ixvano.android.idmanager.activity.SecurityCodeAuthActivity");
					// An option that passed onCreate's check is "0" or "1". A parse failure, or a
					// failure to start the explicit component, is caught and reported as -10999.
					if (!TextUtils.isEmpty(option)) {
						intent.putExtra(ID_SECURITY_CODE_OPTION, Integer.parseInt(option));
					}
					// requestCode comes from the caller's REQUEST_CODE extra, defaults to 0, and
					// is passed on unchanged.
					startActivityForResult(intent, requestCode);
				} catch (final Exception ex) {
					DebugLog.logError();
					finishWithError(-10999);
				}
			} else {
				finishWithError(-10997);
			}
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		ActivityHelper.onActivityDestroyed(this);
	}

	/**
	 * finish this activity with error result, logging an error message.
	 *
	 * @param result セキュリティコード画面のエラーコード
	 */
	public final void finishWithError(final int result) {
		DebugLog.log();

		// The error code goes to ResultIntent's constructor along with a second argument of 5,
		// while the activity result code stays RESULT_OK.
		final Intent intent = new ResultIntent(result, 5);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every value read in onCreate's restore branch is written here under the same key,
		// requestStarted included.
		outState.putInt("REQUEST_CODE", requestCode);
		outState.putString("ID", securityCodeId);
		outState.putString(ID_SECURITY_CODE_SERVICE_KEY, serviceKey);
		outState.putString(ID_SECURITY_CODE_OPTION, option);
		outState.putBoolean(REQUEST_STARTED_KEY, requestStarted);
	}
}
