// Stand-in for the cloud-storage-backup host app, the program that the backup SDK hands its requests to. It is
// not rebuilt: this provider keeps the JSON that a backup sends, per owner code and service key, and answers a
// restore with it (result 0), or with "no data" (-404). A run registers it under the host's authority.
package com.ixvano.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

class BackupHostProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val key = arg ?: return Bundle().apply { putInt("result", -1) }
        return when (method) {
            "backup" -> Bundle().apply {
                val data = extras?.getString("data")
                if (data == null) putInt("result", -1) else { stored[key] = data; putInt("result", 0) }
            }
            "restore" -> Bundle().apply {
                val data = stored[key]
                if (data == null) putInt("result", -404) else { putInt("result", 0); putString("data", data) }
            }
            else -> Bundle().apply { putInt("result", -1) }
        }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** What the host keeps: the JSON of each owner code and service key ("owner/key"). */
        val stored = ConcurrentHashMap<String, String>()
    }
}
