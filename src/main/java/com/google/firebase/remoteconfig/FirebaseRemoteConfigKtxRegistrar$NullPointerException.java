/*
 * Defines an unchecked exception that adds no state or behaviour.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigKtxRegistrar$NullPointerException extends RuntimeException {}
