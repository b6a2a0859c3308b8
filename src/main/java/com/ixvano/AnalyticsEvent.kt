package com.ixvano

/** An analytics event with its parameters. */
data class AnalyticsEvent(val name: String, val params: Map<String, Any>)
