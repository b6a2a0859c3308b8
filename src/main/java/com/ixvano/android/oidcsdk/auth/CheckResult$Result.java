/*
 * Two result codes; toString returns the code string, "00" for SUCCESS.
 */
package com.ixvano.android.oidcsdk.auth;

public enum CheckResult$Result {
    SUCCESS("00"),
    FAILURE("01");

    private final String value;

    private CheckResult$Result(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }
}
