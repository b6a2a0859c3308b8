package com.ixvano

/** The SDK's sign-in session: the token it currently holds, if any. */
class SessionState {
    @JvmField
    var currentToken: String? = null
}
