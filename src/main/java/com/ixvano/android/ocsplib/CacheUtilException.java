/*
 * An unchecked exception carrying no message or cause; methods need not declare it.
 */
package com.ixvano.android.ocsplib;

public class CacheUtilException extends RuntimeException {}
