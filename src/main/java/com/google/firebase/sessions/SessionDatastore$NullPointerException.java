/*
 * Defines an unchecked exception type that carries no extra state.
 */
package com.google.firebase.sessions;

public class SessionDatastore$NullPointerException extends RuntimeException {}
