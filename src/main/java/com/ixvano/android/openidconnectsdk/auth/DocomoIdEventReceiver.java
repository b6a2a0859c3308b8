/*
 * Receives broadcasts and logs each action name. The four recognized account-event actions lead to
 * no further processing, and any other action is likewise only logged.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvano.AppLogger;

/**
 * dアカウントブロードキャスト受信レシーバ
 */
public class DocomoIdEventReceiver extends BroadcastReceiver {

    /**
     * dアカウントアプリからのイベント種別
     */
    public enum IdEventType {
        /** dアカウント認証成功*/
        DOCOMOID_AUTHENTICATED,
        /** dアカウント登録解除成功*/
        DOCOMOID_REMOVED,
        /** dアカウント無効化 */
        DOCOMOID_INVALIDATE,
        /** dアカウントデフォルト設定済み*/
        DOCOMOID_SET_DEFAULT
    }

    /** 受信時の処理 */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        AppLogger.log("DocomoIdEventReceiver onReceive:" + action);
        // The constant sits on the left of equals, so an intent without an action gives false
        // instead of a NullPointerException.
        if ("com.ixvano.android.idmanager.action.DOCOMOID_AUTHENTICATED".equals(action)
                || "com.ixvano.android.idmanager.action.DOCOMOID_REMOVED".equals(action)
                || "com.ixvano.android.idmanager.action.DOCOMOID_INVALIDATE".equals(action)
                || "com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT".equals(action)) {
            // サービスアプリではdアカウントアプリからの通知を受信しても何もしない
        }
    }

}
