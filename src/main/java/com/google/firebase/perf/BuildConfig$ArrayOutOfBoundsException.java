/*
 * Declares an unchecked exception type with only the implicit constructor.
 */
package com.google.firebase.perf;

public class BuildConfig$ArrayOutOfBoundsException extends RuntimeException {}
