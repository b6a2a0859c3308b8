/*
 * Static helpers that translate numeric codes. mapSequenceType turns a sequence type number into
 * an internal type value through a fixed switch. normalizeErrorCode reduces negative error codes
 * to fewer values using the errorCategories map, which the static initializer fills once when the
 * class loads. Because that map drives normalizeErrorCode, adding a code or moving it to another
 * category changes what callers receive.
 */
package com.ixvano.android.sdk.cloudstoragebackup.internal.sequence;

import java.util.HashMap;
import java.util.Map;

public class MessageUtils {

	/**
	 * シーケンス種別を内部の種別値に変換する
	 */
	public static int mapSequenceType(int sequenceType) {
		int intent_type;
		
		// Only the thirteen listed values map; any other value, including 0 or a negative number,
		// throws IllegalArgumentException. Examples: 1 gives 256, and 105 gives 218.
		switch (sequenceType) {
		case 1:
			intent_type = 256;
			break;
		case 2:
			intent_type = 255;
			break;
		case 3:
			intent_type = 273;
			break;
		case 111:
			intent_type = 264;
			break;
		case 112:
			intent_type = 263;
			break;
		case 11:
			intent_type = 262;
			break;
		case 12:
			intent_type = 261;
			break;
		case 13:
			intent_type = 274;
			break;
		case 101:
			intent_type = 258;
			break;
		case 102:
			intent_type = 257;
			break;
		case 103:
			intent_type = 259;
			break;
		case 104:
			intent_type = 254;
			break;
		case 105:
			intent_type = 218;
			break;
		default:
			throw new java.lang.IllegalArgumentException("Bad Sequence Type: sequenceType="+sequenceType);
		}
		return intent_type;
	}
    /** 
     * エラーカテゴリ 
     */ 
    public enum ErrorCategory {
        INDIVIDUAL,
        COMMON,
        NG,
        UNDEFINED,
    }

    /**
     * エラーコードとエラーカテゴリの対応マップ
     */
    public static final Map<Integer, ErrorCategory> errorCategories;

    static {
        // The map is a plain mutable HashMap, so any put made after class loading also changes
        // what normalizeErrorCode returns.
        errorCategories = new HashMap<>();

        // 個別エラーマッピング
        final ErrorCategory individual = ErrorCategory.INDIVIDUAL;
        // Put order does not matter: each code appears under exactly one category, so no later put
        // overwrites an earlier one.
        errorCategories.put(-1,    individual);
        errorCategories.put(-29,   individual);
        errorCategories.put(-2,    individual);
        errorCategories.put(-8,    individual);
        errorCategories.put(-16,   individual);
        errorCategories.put(-17,   individual);
        errorCategories.put(-18,   individual);
        errorCategories.put(-20,   individual);
        errorCategories.put(-27,   individual);
        errorCategories.put(-403,  individual);
        errorCategories.put(-404,  individual);
        errorCategories.put(-411,  individual);
        errorCategories.put(-414,  individual);
        errorCategories.put(-503,  individual);
        errorCategories.put(-2302, individual);
        errorCategories.put(-2301, individual);
        errorCategories.put(-32,   individual);
        errorCategories.put(-39,   individual);
        errorCategories.put(-31,   individual);
        errorCategories.put(-36,   individual);
        errorCategories.put(-37,   individual);
        errorCategories.put(-2102, individual);
        errorCategories.put(-38,   individual);
        errorCategories.put(-41,   individual);
        errorCategories.put(-42,   individual);
        errorCategories.put(-415,  individual);
        errorCategories.put(-594,  individual);
        errorCategories.put(-2403, individual);

        // 共通エラーマッピング
        final ErrorCategory common = ErrorCategory.COMMON;
        errorCategories.put(-19,   common);
        errorCategories.put(-34,   common);
        errorCategories.put(-406,  common);
        errorCategories.put(-413,  common);
        errorCategories.put(-35,   common);
        errorCategories.put(-2400, common);
        errorCategories.put(-2401, common);
        errorCategories.put(-2012, common);
        errorCategories.put(-2103, common);
        errorCategories.put(-2101, common);
        errorCategories.put(-2001, common);
        errorCategories.put(-2002, common);
        errorCategories.put(-2003, common);
        errorCategories.put(-2005, common);
        errorCategories.put(-2006, common);
        errorCategories.put(-2007, common);
        errorCategories.put(-2008, common);
        errorCategories.put(-2009, common);
        errorCategories.put(-2011, common);
        errorCategories.put(-2014, common);
        errorCategories.put(-598,  common);

        // NGエラーマッピング
        final ErrorCategory ng = ErrorCategory.NG;
        errorCategories.put(-7,  ng);
        errorCategories.put(-9,  ng);
        errorCategories.put(-14, ng);
        errorCategories.put(-28, ng);
    }
 
    public static int normalizeErrorCode(int errorCode) {
        // Zero and positive codes pass through unchanged, without a map lookup.
        if (errorCode >= 0) {
            return errorCode;
        }

        // エラーコードを対応したエラーカテゴリに変換する。
        ErrorCategory category = errorCategories.get(errorCode);
        // Codes missing from the map, such as -999, fall to UNDEFINED and so become -500.
        if (category == null) {
            category = ErrorCategory.UNDEFINED;
        }

        final int retCode;
        // Examples: -1 (INDIVIDUAL) returns -1, -34 (COMMON) returns -33, and -7 (NG) returns -2.
        switch (category) {
            case INDIVIDUAL:
                // 個別エラーの場合は、引数をそのまま返却する。
                retCode = errorCode;
                break;
            case COMMON:
                // 共通エラーの場合は、共通のエラーコードを返却する。
                retCode = -33;
                break;
            case NG:
                // NGエラーの場合は、NGのエラーコードを返却する。
                retCode = -2;
                break;
            default:
                // If a result is passed in again, -2 stays -2 because it is itself an INDIVIDUAL
                // key, while -33 and -500 are not keys and both become -500.
                retCode = -500;
        }
        return retCode;
    }


}
