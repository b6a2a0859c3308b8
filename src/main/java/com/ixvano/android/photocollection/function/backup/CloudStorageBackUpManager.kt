package com.ixvano.android.photocollection.function.backup

import android.content.Context
import android.text.TextUtils
import com.ixvano.aa1
import com.ixvano.ab1
import com.ixvano.ag0
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.auth.LoginManager
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import com.ixvano.android.sdk.cloudstoragebackup.internal.sequence.a
import com.ixvano.e01
import com.ixvano.eb0
import com.ixvano.ff1
import com.ixvano.gv0
import com.ixvano.j90
import com.ixvano.k8
import com.ixvano.ns0
import com.ixvano.pm0
import org.json.JSONObject

object CloudStorageBackUpManager {
    private const val SERVICE_KEY = "C1M02"
    private const val OWNER_AP_CODE = "88031001"
    const val DATA_KEY_REQUEST_ID = "id"

    class Exception : RuntimeException()

    /**
     * Stays -1 until a request is accepted.
     */
    var currentBackUpRequestId: Int = -1
        private set
    var currentRestoreRequestId: Int = -1
        private set
    var isRestoreSucceeded: Boolean = false

    /**
     * Started once when the object is created and reused for every request.
     */
    private var mBackUpThread = BackUpHandlerThread().apply { start() }
    private var mRestoreThread = RestoreHandlerThread().apply { start() }

    private val context : Context?
        get() = try { PhotoCloudApplication.o.a().applicationContext } catch (e : Exception) { null }

    private val prefs: ns0
        get() = PhotoCloudApplication.o.a().b()

    private fun clearAuthData() {
        var result: Int = -1
        context?.let { context ->
            if (e01.b(context)) {
                // Result codes are only logged. -1 means no context or e01.b was false, -42 means
                // a().a() was true, and -2 means ff1.b returned -1.
                if (!a().a()) {
                    a().apply {
                        f()
                        result = if (ff1.b(context) == -1) -2 else 0
                    }
                } else {
                    result = -42
                }
            }
        }
        if (result != 0) {
            ag0.c.w("clear auth data error. result = $result")
        }
    }

    private fun clearUploadQueue() {
        var result: Int = -1
        context?.let { context ->
            if (e01.b(context)) {
                result = k8.f(context)
            }
        }
        if (result != 0) {
            ag0.c.w("clear upload queue error result = $result")
        }
    }

    private fun createBackUpJsonObject(): JSONObject {
        val data = PhotoCloudApplication.o.a().b().let { pref ->
            AutoUploadSettings.a_4.run {
                BackUpData(
                    pref.n().a(),
                    pref.g().a(),
                    0,
                    c(),
                    pref.A(),
                    g(),
                    d() == AutoUploadSettings.NetworkType.All,
                    b() == AutoUploadSettings.FileRange.AllFileInDevice,
                    a() == AutoUploadSettings.FileCategory.PhotoAndMovie,
                    f() == AutoUploadSettings.Timing.OnlyCharging,
                    pref.D().a()
                )
            }
        }
        // Serialize the backup settings with a customized JSON format
        val format = ab1.e(null, { json: j90 -> json.a = true }, 1)
        return JSONObject(
            format.b(ab1.m0(format.b, aa1(gv0.a(BackUpData::class.java), emptyList<eb0>(), false)), data)
        )
    }

    fun outputBackupParameter() {
        try {
            ag0.b.i(createBackUpJsonObject().toString())
        } catch (e : Exception) {
        }
    }

    fun requestBackup(isForce: Boolean = false, callback: (Boolean) -> Unit = {}) {
        // A forced backup skips both the login check and the "backup needed" check.
        if (!isForce) {
            if (TextUtils.isEmpty(LoginManager.a_4.g())) {
                callback(false)
                return
            }

            if (!prefs.B().a()) {
                ag0.c.d("backup is not need.")
                callback(false)
                return
            }
        }
        // Both clears only log their failures and never stop the backup request.
        clearUploadQueue()
        clearAuthData()
        val backUpJsonObject = createBackUpJsonObject()
        // The callback is stored before the request so the handler thread has it when the service
        // answers.
        mBackUpThread.setCallback(callback)
        val result = e01.a(
            context,
            OWNER_AP_CODE,
            SERVICE_KEY,
            1,
            true,
            backUpJsonObject,
            mBackUpThread.getThreadHandler()
        )
        // -1 means the request was refused. Any other value is the request id, and the final
        // result comes through the handler thread.
        if (result == -1) {
            ag0.c.w("backup parameter error.")
            callback(false)
        } else {
            currentBackUpRequestId = result
            ag0.c.b("backup requested id is ${currentBackUpRequestId}.")
        }
    }

    fun requestRestore(isRestartOs: Boolean = false, callback: (Boolean) -> Unit = {}) {
        try {
            // Restore runs at most once: this flag is set below once a request is made, so later
            // calls report success at once without asking the service again.
            if (prefs.v().a()) {
                callback(true)
                return
            }

            val isBioAuthenticate = pm0.a.e()
            val isAuthenticated = isBioAuthenticate && pm0.a.f()
            // Outside an OS restart, being authenticated counts as already restored. The flag is
            // set and no restore request is made.
            if (!isRestartOs && isAuthenticated) {
                prefs.v().e(true)
                callback(true)
                return
            }
            clearAuthData()

            mRestoreThread.setCallback(callback)
            val result = e01.c(
                context,
                OWNER_AP_CODE,
                SERVICE_KEY,
                1,
                mRestoreThread.getThreadHandler()
            )
            // The flag is set before the result is checked, so a rejected request (-1) also stops
            // later attempts.
            prefs.v().e(true)
            if (result == -1) {
                ag0.c.w("restore parameter error.")
                callback(false)
            } else {
                currentRestoreRequestId = result
                ag0.c.b("restore requested id is ${currentRestoreRequestId}.")
            }
        } catch (e : Exception) {
        }
    }
}
