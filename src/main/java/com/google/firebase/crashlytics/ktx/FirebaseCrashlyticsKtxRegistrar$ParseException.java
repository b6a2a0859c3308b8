/*
 * Defines a RuntimeException subclass with no added fields or methods.
 */
package com.google.firebase.crashlytics.ktx;

public class FirebaseCrashlyticsKtxRegistrar$ParseException extends RuntimeException {}
