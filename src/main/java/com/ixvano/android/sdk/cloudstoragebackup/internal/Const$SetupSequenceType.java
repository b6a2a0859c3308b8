package com.ixvano.android.sdk.cloudstoragebackup.internal;

/**
 * セットアップシーケンスの種別
 */
public enum Const$SetupSequenceType {
	/** デフォルト */
	SETUP_SEQUENCE_TYPE_DEFAULT,
	/** 通常 */
	SETUP_SEQUENCE_TYPE_NORMAL,
	/** 認証 */
	SETUP_SEQUENCE_TYPE_AUTH,
	/** 未定義 */
	SETUP_SEQUENCE_TYPE_UNKNOWN,
}
