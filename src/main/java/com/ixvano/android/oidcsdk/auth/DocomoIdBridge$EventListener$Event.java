package com.ixvano.android.oidcsdk.auth;

/**
 * dアカウントアプリのイベント種別
 */
public enum DocomoIdBridge$EventListener$Event {
    /** dアカウント認証*/
    SUCCEEDED,
    /** dアカウント登録解除 */
    REMOVED,
    /** dアカウント無効化 */
    INVALIDATED,
    /** dアカウント設定済み */
    SETDEFAULT
}
