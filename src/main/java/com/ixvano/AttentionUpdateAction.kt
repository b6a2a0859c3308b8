package com.ixvano

import android.content.Context

/**
 * Refreshes the attention data (注目お届け): today's memory from the cloud server, kept in the "attention"
 * preferences for the home app's request. Without one, the stored value is cleared.
 */
suspend fun AttentionUpdateAction(context: Context) {
    val memory = awaitResult(ApiClient.service().getMemory()).getOrNull()
    context.getSharedPreferences("attention", Context.MODE_PRIVATE).edit().putString("file_id", memory?.fileId).apply()
}
