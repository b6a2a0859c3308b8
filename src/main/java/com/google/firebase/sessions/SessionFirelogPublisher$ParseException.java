/*
 * Declares an unchecked exception that adds nothing beyond RuntimeException.
 */
package com.google.firebase.sessions;

public class SessionFirelogPublisher$ParseException extends RuntimeException {}
