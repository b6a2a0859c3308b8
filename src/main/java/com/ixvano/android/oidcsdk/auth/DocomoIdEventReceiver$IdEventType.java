package com.ixvano.android.oidcsdk.auth;

/**
 * dアカウントアプリからのイベント種別
 */
public enum DocomoIdEventReceiver$IdEventType {
    /** dアカウント認証成功 */
    DOCOMOID_AUTHENTICATED,
    /** dアカウント登録解除成功 */
    DOCOMOID_REMOVED,
    /** dアカウント無効化 */
    DOCOMOID_INVALIDATE,
    /** dアカウントデフォルト設定済み */
    DOCOMOID_SET_DEFAULT
}
