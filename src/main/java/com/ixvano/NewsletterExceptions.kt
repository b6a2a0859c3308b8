package com.ixvano

/** The "g_smt_pasrp" cookie that the newsletter server needs is missing. */
class CookieNotFoundException : Exception()

/** The newsletter server refused the request, or the service is not registered. */
class ErrorCode : Exception()

/** The newsletter server no longer knows the registration (result 999999999). */
class NoDataException : Exception()

/** A newsletter API call failed. */
class NewsletterApiException(message: String?) : Exception(message)
