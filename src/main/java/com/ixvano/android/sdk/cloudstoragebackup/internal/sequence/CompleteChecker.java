/*
 * Holds a processing state in a public field that callers update directly; each new instance
 * starts at UNKNOWN.
 */
package com.ixvano.android.sdk.cloudstoragebackup.internal.sequence;

public class CompleteChecker {

    public enum State {
        UNKNOWN,   ///< 未処理状態
        RUNNING,   ///< 処理中状態
        SUCCEED,   ///< 処理完了状態
        FAILED,    ///< 処理失敗状態
    };

    public State state;

    public CompleteChecker() {
        this.state = State.UNKNOWN;
    }
}
