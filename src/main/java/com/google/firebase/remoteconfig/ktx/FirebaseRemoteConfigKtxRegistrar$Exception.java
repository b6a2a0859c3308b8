/*
 * Declares a plain RuntimeException subclass with no members of its own.
 */
package com.google.firebase.remoteconfig.ktx;

public class FirebaseRemoteConfigKtxRegistrar$Exception extends RuntimeException {}
