/*
 * Passes a browser deep link on to either the authentication or the authorization screen,
 * depending on the shared AuthState.status, and then closes itself.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * ブラウザからの遷移を受け、認可画面または認証画面へ引き渡すActivity.
 */
public class RedirectActivity extends Activity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 状態が1, 2の場合は認証画面、それ以外は認可画面を表示する.
		Intent intent;
		switch (AuthState.status) {
			default:
				intent = new Intent(RedirectActivity.this, AuthorizationActivity.class);
				break;
			case 1:
			case 2:
				intent = new Intent(RedirectActivity.this, AuthenticationActivity.class);
				break;
		}

		// DeepLink情報保持
		AuthSession.redirectUri = getIntent().getData();
		intent.setData(getIntent().getData());

		// 以下フラグでActivityを表示する.
		intent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
