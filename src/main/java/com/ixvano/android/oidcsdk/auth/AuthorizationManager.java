/*
 * Holds one process-wide AuthorizationManager, created lazily by getInstance, along with nested
 * types for authorization parameters, account event kinds and an empty callback interface.
 * getInstance builds the manager from the application context and publishes it through the
 * AtomicReference instance. The constructor writes that context into the static appContext field,
 * which every caller shares.
 */
package com.ixvano.android.oidcsdk.auth;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

public class AuthorizationManager {

    /**
     * Immutable holder of a major.minor.patch version triple, set once in the constructor.
     */
    public static final class AuthParams {

        /** バージョンコードMajor */
        public final int versionMajor;

        /** バージョンコードMinor */
        public final int versionMinor;

        /** バージョンコードPatch */
        public final int versionPatch;

        /**
         * コンストラクタ
         *
         * @param majorVersionCode   バージョンコードMajor
         * @param minorVersionCode   バージョンコードMinor
         * @param patchVersionCode   バージョンコードPatch
         * @param autoLogin          自動ログイン
         * @param serviceLineId      サービス回線ID
         * @param timeOut            タイムアウト
         */
        public AuthParams(final int majorVersionCode, final int minorVersionCode, final int patchVersionCode,
                          final int autoLogin, final String serviceLineId, final long timeOut) {
            this.versionMajor = majorVersionCode;
            this.versionMinor = minorVersionCode;
            this.versionPatch = patchVersionCode;
        }

    }

    /**
     * dアカウントアプリからのイベント種別
     */
    public enum IdEventType {
        /** dアカウント認証成功 */
        DOCOMOID_AUTHENTICATED,
        /** dアカウント登録解除成功 */
        DOCOMOID_REMOVED,
        /** dアカウント無効化 */
        DOCOMOID_INVALIDATE,
        /** dアカウントデフォルト更新 */
        DOCOMOID_SET_DEFAULT,
        /** サービスアプリ登録解除 */
        SERVICEAPP_REMOVED,
        DOCOMOID_LINKED_LINE
    }

    public interface AuthCallback {
    }

    public AuthorizationManager(Context context) {
        appContext = context;
    }

    public static final AtomicReference<AuthorizationManager> instance = new AtomicReference<>();

    /**
     * Returns the manager held in instance and builds one only while the reference is still null.
     * On that first call the context must be non-null, because getApplicationContext is invoked on
     * it.
     */
    public static AuthorizationManager getInstance(Context context) {
        AuthorizationManager manager = instance.get();
        if (manager == null) {
            manager = new AuthorizationManager(context.getApplicationContext());
            // A manager that another thread set first is the one everyone holds.
            if (!instance.compareAndSet(null, manager)) {
                manager = instance.get();
            }
        }
        return manager;
    }

    /**
     * Static and written by every constructor call, so it holds the context of the most recently
     * constructed manager, not only the one held in instance.
     */
    public static Context appContext;
}
