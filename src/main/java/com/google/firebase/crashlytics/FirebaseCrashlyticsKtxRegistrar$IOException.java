/*
 * Declares an unchecked exception type that adds nothing to RuntimeException.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlyticsKtxRegistrar$IOException extends RuntimeException {}
