/*
 * Registers push tokens, reads and sets consent flags, and keeps stored newsletter messages for
 * each Newsletter.Service. A lazily built database and API client back every method. Each
 * service's dataId is shared mutable state: successful server calls fill it in, and it is cleared
 * when the server reports no data. uploadPushToken guards token work with a single-permit
 * semaphore, gets the messaging token, and then either registers or resyncs each service. Message
 * methods map rows by hand from a cursor, delete expired rows when the object initialises, and
 * report openings back to the server; every network method catches its exceptions.
 */
package com.ixvano.android.photocollection.function.newsletter.repository

import android.webkit.CookieManager
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvano.AnalyticsEvent
import com.ixvano.AppCoroutineScope
import com.ixvano.AuthSession
import com.ixvano.ComponentFactory
import com.ixvano.CookieNotFoundException
import com.ixvano.DatabaseTask
import com.ixvano.DateTimeConverter
import com.ixvano.ErrorCode
import com.ixvano.NewsletterApiException
import com.ixvano.NewsletterBroadcastManager
import com.ixvano.NoDataException
import com.ixvano.WebEndpoint
import com.ixvano.android.photocollection.function.newsletter.api.model.GetConcentInfo
import com.ixvano.android.photocollection.function.newsletter.api.model.RegisterOpeningResult
import com.ixvano.android.photocollection.function.newsletter.api.model.RegisterPushKey
import com.ixvano.android.photocollection.function.newsletter.db.NewsletterDatabase
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import retrofit2.HttpException
import retrofit2.awaitResponse

object NewsletterRepository {

    /**
     * Both lazies run a ComponentFactory and are cast in the getters below, so the first read of
     * database or api runs its factory.
     */
    private val databaseLazy = lazy(ComponentFactory(27))

    private val apiLazy = lazy(ComponentFactory(28))

    /**
     * There is a single permit, and only uploadPushToken takes it.
     */
    private val syncSemaphore = Semaphore(1)

    val database: NewsletterDatabase
        get() = databaseLazy.value as NewsletterDatabase

    private val api: AuthSession
        get() = apiLazy.value as AuthSession

    /**
     * The object initialises on first access to any member, so that access starts an IO coroutine
     * that removes expired messages alongside whatever the caller goes on to do.
     */
    init {
        AppCoroutineScope.scope.launch(Dispatchers.IO) {
            deleteExpiredMessages()
        }
    }

    fun uploadPushToken() {
        // Only one upload runs at a time. A second call made while one is in flight returns at
        // once instead of waiting. The permit is released here when nothing needs uploading, when
        // the token fetch fails, or in the coroutine's finally block.
        if (!syncSemaphore.tryAcquire()) return
        // Only services without a dataId are candidates; if every service already has one, nothing
        // is fetched or sent.
        val servicesToUpload = Newsletter.Service.entries.filter { it.dataId == null }
        if (servicesToUpload.isEmpty()) {
            syncSemaphore.release()
            return
        }
        // The token arrives asynchronously, and the permit stays held until one of the listeners
        // releases it.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        for (service in servicesToUpload) {
                            // dataId is read again here because it may have been filled since the
                            // filter ran. For example, a syncDataIds call in an earlier pass walks
                            // every service and can register all of them.
                            if (service.dataId != null) {
                                syncDataIds(token)
                            } else {
                                this@NewsletterRepository.registerToken(service, token, true)
                            }
                        }
                    } finally {
                        syncSemaphore.release()
                    }
                }
            }
            .addOnFailureListener { syncSemaphore.release() }
    }

    /**
     * Walks every service. Services without a dataId are registered with a required cookie.
     * Services with one have the new token sent with that dataId, and the returned dataId replaces
     * it. A failure on one service is swallowed, so the loop moves on to the next.
     */
    suspend fun syncDataIds(token: String) {
        for (service in Newsletter.Service.entries) {
            val dataId = service.dataId
            if (dataId == null) {
                registerToken(service, token, true)
                continue
            }
            try {
                // Unlike registerToken, a missing cookie is not an error here; an empty string is
                // sent instead.
                val cookieValue = getCookieValue().orEmpty()
                val response = api
                    .changeToken(
                        RegisterPushKey.RequestChangeToken(service.id, token, dataId),
                        service.basicAuthHeader,
                        cookieValue
                    )
                    .awaitResponse()
                if (response.isSuccessful) {
                    // A successful response with no body or no dataId sets dataId to null, so the
                    // next upload treats the service as unregistered.
                    service.dataId = response.body()?.dataId
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Without a dataId this answers false without any network call. A non-2xx reply becomes an
     * HttpException failure, and a no-data reply clears dataId and answers false. Otherwise the
     * answer is true only when permissionFlag is exactly "1"; a null body gives false.
     */
    suspend fun fetchConsentStatus(): Result<Boolean> {
        val service = Newsletter.Service.Advertisement
        val dataId = service.dataId ?: return Result.success(false)
        return try {
            val response = api
                .getConcentInfo(
                    GetConcentInfo.Request(service.id, dataId),
                    service.basicAuthHeader
                ).awaitResponse()
            if (!response.isSuccessful) {
                return Result.failure(HttpException(response))
            }
            val body = response.body()
            if (body?.isNoData == true) {
                service.dataId = null
                return Result.success(false)
            }
            Result.success(response.body()?.permissionFlag == "1")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * When isCookieRequired is true, a missing cookie throws CookieNotFoundException, which the
     * catch below swallows. In that case dataId is left unchanged and nothing is sent. The flag is
     * sent as "1" or "0".
     */
    suspend fun registerToken(
        service: Newsletter.Service,
        token: String,
        isCookieRequired: Boolean
    ) {
        try {
            val cookieValue = getCookieValue()
            if (isCookieRequired && cookieValue == null) {
                throw CookieNotFoundException()
            }
            val response = api
                .registerToken(
                    RegisterPushKey.RequestRegisterToken(
                        service.id,
                        token,
                        if (isCookieRequired) "1" else "0"
                    ),
                    service.basicAuthHeader,
                    cookieValue.orEmpty()
                ).awaitResponse()
            if (response.isSuccessful) {
                service.dataId = response.body()?.dataId
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Fails with ErrorCode at once when the service has no dataId. A cookie is demanded only when
     * the flag is being turned on; turning it off may send an empty cookie.
     */
    suspend fun setPermissionFlag(service: Newsletter.Service, setPermissionFlag: Boolean): Result<Unit> {
        val dataId = service.dataId ?: return Result.failure(ErrorCode())
        try {
            val cookieValue = getCookieValue()
            if (setPermissionFlag && cookieValue == null) {
                throw CookieNotFoundException()
            }
            val response = api
                .setPermissionFlag(
                    RegisterPushKey.RequestSetPermissionFlag(
                        service.id,
                        dataId,
                        if (setPermissionFlag) "1" else "0"
                    ),
                    service.basicAuthHeader,
                    cookieValue.orEmpty()
                ).awaitResponse()
            if (!response.isSuccessful) {
                return Result.failure(HttpException(response))
            }
            val body = response.body()
            // A no-data reply means the server no longer knows this dataId, so it is dropped and
            // the caller gets NoDataException.
            if (body?.isNoData == true) {
                service.dataId = null
                return Result.failure(NoDataException())
            }
            val result = response.body()?.result
            // Only these two result strings count as success. Any other value, including a null
            // body or result, falls through to ErrorCode.
            if (result == "000000000" || result == "000000002") {
                return Result.success(Unit)
            }
            return Result.failure(ErrorCode())
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    suspend fun setAdvertisementConsent(allow: Boolean): Result<Unit> {
        return setPermissionFlag(Newsletter.Service.Advertisement, allow)
    }

    /**
     * Despite being suspend, this runs a blocking query on the caller's thread. If no row has the
     * id, it returns without logging or reporting anything. Otherwise it logs a tap event and
     * reports the opening with isAnalysisEnabled true, so that call does not cancel the
     * notification. The Result of reportOpened is ignored.
     */
    suspend fun loadAndTrackMessage(id: Long) {
        val dao = database.newsletterDao()
        val converters = dao.converters
        // The statement has one bind slot; it is pooled and must be released, which the finally
        // block below does.
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM newsletter WHERE id = ? LIMIT 1", 1)
        statement.bindLong(1, id)
        val roomDatabase = dao.roomDatabase
        // Room's guard against running this blocking query inside a suspending transaction.
        roomDatabase.assertNotSuspendingTransaction()
        val cursor = query(roomDatabase, statement, false)
        val message = try {
            // Each lookup throws if the column is absent from the result set.
            val messageIdColumn = getColumnIndexOrThrow(cursor, "message_id")
            val serviceColumn = getColumnIndexOrThrow(cursor, "service")
            val timestampColumn = getColumnIndexOrThrow(cursor, "timestamp")
            val expirationDateColumn = getColumnIndexOrThrow(cursor, "expiration_date")
            val titleColumn = getColumnIndexOrThrow(cursor, "title")
            val messageColumn = getColumnIndexOrThrow(cursor, "message")
            val stateColumn = getColumnIndexOrThrow(cursor, "state")
            val urlColumn = getColumnIndexOrThrow(cursor, "url")
            val appControlColumn = getColumnIndexOrThrow(cursor, "app_control")
            val idColumn = getColumnIndexOrThrow(cursor, "id")
            if (cursor.moveToFirst()) {
                val messageId = cursor.getString(messageIdColumn)
                // Nullable columns are checked with isNull before they are read. A null service,
                // timestamp or state after conversion throws, which aborts the whole call.
                val serviceValue = if (cursor.isNull(serviceColumn)) null else cursor.getInt(serviceColumn)
                val service = converters.toService(serviceValue)
                    ?: throw IllegalStateException("Expected NON-NULL 'com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter.Service', but it was NULL.")
                val timestamp = DateTimeConverter.toLocalDateTime(
                    if (cursor.isNull(timestampColumn)) null else cursor.getLong(timestampColumn)
                ) ?: throw IllegalStateException("Expected NON-NULL 'org.threeten.bp.LocalDateTime', but it was NULL.")
                val expirationDate = DateTimeConverter.toLocalDateTime(
                    if (cursor.isNull(expirationDateColumn)) null else cursor.getLong(expirationDateColumn)
                )
                val title = cursor.getString(titleColumn)
                val text = cursor.getString(messageColumn)
                val state = converters.toState(
                    if (cursor.isNull(stateColumn)) null else cursor.getInt(stateColumn)
                ) ?: throw IllegalStateException("Expected NON-NULL 'com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter.State', but it was NULL.")
                val url = if (cursor.isNull(urlColumn)) null else cursor.getString(urlColumn)
                val appControl = if (cursor.isNull(appControlColumn)) null else cursor.getInt(appControlColumn)
                val newsletter = Newsletter(messageId, service, timestamp, expirationDate, title, text, state, url, appControl)
                // id is not a constructor parameter, so it is assigned after construction.
                newsletter.id = cursor.getLong(idColumn)
                newsletter
            } else {
                null
            }
        } finally {
            // The cursor is closed and the statement released on every path, including when a
            // mapping throws.
            cursor.close()
            statement.release()
        }
        if (message == null) return
        val event = AnalyticsEvent(
            "notification_area_tap",
            mapOf(
                Pair<String, Any>(
                    "xAPL_msg_id",
                    message.messageId
                )
            )
        )
        NewsletterBroadcastManager.logEvent(event)
        reportOpened(message, isAnalysisEnabled = true)
    }

    /**
     * Blocking and non-suspending, so callers must keep it off the main thread; init runs it on
     * Dispatchers.IO. The bound is the local wall-clock time encoded as UTC epoch seconds. For
     * example, with now at 1_700_000_000, a row expiring at 1_699_999_999 is selected, while rows
     * whose expiration_date is NULL never expire.
     */
    fun deleteExpiredMessages() {
        val dao = database.newsletterDao()
        val now = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC)
        val converters = dao.converters
        val statement = RoomSQLiteQuery.acquire(
            "SELECT * FROM newsletter WHERE expiration_date NOT NULL AND expiration_date < ?",
            1
        )
        statement.bindLong(1, now)
        val roomDatabase = dao.roomDatabase
        roomDatabase.assertNotSuspendingTransaction()
        val cursor = query(roomDatabase, statement, false)
        val expiredMessages = try {
            val messageIdColumn = getColumnIndexOrThrow(cursor, "message_id")
            val serviceColumn = getColumnIndexOrThrow(cursor, "service")
            val timestampColumn = getColumnIndexOrThrow(cursor, "timestamp")
            val expirationDateColumn = getColumnIndexOrThrow(cursor, "expiration_date")
            val titleColumn = getColumnIndexOrThrow(cursor, "title")
            val messageColumn = getColumnIndexOrThrow(cursor, "message")
            val stateColumn = getColumnIndexOrThrow(cursor, "state")
            val urlColumn = getColumnIndexOrThrow(cursor, "url")
            val appControlColumn = getColumnIndexOrThrow(cursor, "app_control")
            val idColumn = getColumnIndexOrThrow(cursor, "id")
            // Capacity is preset to the row count, so the list does not grow while it is filled.
            val list = ArrayList<Newsletter>(cursor.count)
            while (cursor.moveToNext()) {
                val messageId = cursor.getString(messageIdColumn)
                val serviceValue = if (cursor.isNull(serviceColumn)) null else cursor.getInt(serviceColumn)
                val service = converters.toService(serviceValue)
                    ?: throw IllegalStateException("Expected NON-NULL 'com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter.Service', but it was NULL.")
                val timestamp = DateTimeConverter.toLocalDateTime(
                    if (cursor.isNull(timestampColumn)) null else cursor.getLong(timestampColumn)
                ) ?: throw IllegalStateException("Expected NON-NULL 'org.threeten.bp.LocalDateTime', but it was NULL.")
                val expirationDate = DateTimeConverter.toLocalDateTime(
                    if (cursor.isNull(expirationDateColumn)) null else cursor.getLong(expirationDateColumn)
                )
                val title = cursor.getString(titleColumn)
                val text = cursor.getString(messageColumn)
                val state = converters.toState(
                    if (cursor.isNull(stateColumn)) null else cursor.getInt(stateColumn)
                ) ?: throw IllegalStateException("Expected NON-NULL 'com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter.State', but it was NULL.")
                val url = if (cursor.isNull(urlColumn)) null else cursor.getString(urlColumn)
                val appControl = if (cursor.isNull(appControlColumn)) null else cursor.getInt(appControlColumn)
                val newsletter = Newsletter(messageId, service, timestamp, expirationDate, title, text, state, url, appControl)
                newsletter.id = cursor.getLong(idColumn)
                list.add(newsletter)
            }
            list
        } finally {
            cursor.close()
            statement.release()
        }

        // When nothing has expired, there is no delete call and no notification is cancelled.
        if (expiredMessages.isEmpty()) return

        // Rows are deleted first, and then each removed message's notification is cancelled.
        database
            .newsletterDao()
            .delete(expiredMessages)

        expiredMessages.forEach { message ->
            NewsletterBroadcastManager.cancelNotification(message)
        }
    }

    /**
     * Sends a turn-off flag for every service and ignores each Result, then clears dataId locally
     * whatever the server said. A service without a dataId fails inside setPermissionFlag with no
     * request and is simply cleared.
     */
    suspend fun clearAllDataIds() {
        for (service in Newsletter.Service.entries) {
            setPermissionFlag(service, false)
            service.dataId = null
        }
    }

    /**
     * Needs the message's service to hold a dataId, or it fails with ErrorCode. The DatabaseTask
     * transaction runs once any response arrives, whether or not the status was successful. The
     * notification is cancelled only when isAnalysisEnabled is false. Any exception, including one
     * from the transaction, becomes NewsletterApiException(null).
     */
    suspend fun reportOpened(
        message: Newsletter,
        isAnalysisEnabled: Boolean
    ): Result<Unit> {
        val service = message.service
        val dataId = service.dataId ?: return Result.failure(ErrorCode())
        return try {
            val response = api
                .registerOpeningResult(
                    RegisterOpeningResult.Request(
                        service.id,
                        dataId,
                        message.messageId
                    ),
                    service.basicAuthHeader
                ).awaitResponse()
            database.runInTransaction(DatabaseTask(message, 15))
            if (!isAnalysisEnabled) {
                NewsletterBroadcastManager.cancelNotification(message)
            }
            if (response.isSuccessful) {
                val body = response.body()
                // A no-data reply clears dataId and is reported as a failure even though the HTTP
                // call succeeded.
                if (body?.isNoData == true) {
                    service.dataId = null
                    Result.failure(IllegalStateException())
                } else {
                    Result.success(Unit)
                }
            } else {
                Result.failure(NewsletterApiException(null))
            }
        } catch (e: Exception) {
            Result.failure(NewsletterApiException(null))
        }
    }

    // Returns the whole trimmed "g_smt_pasrp" cookie entry, or null if absent or empty.
    fun getCookieValue(): String? {
        // The cookie header for the default endpoint is split on ";" and the first segment
        // containing the name wins. For example, "a=1; g_smt_pasrp=xyz" gives " g_smt_pasrp=xyz",
        // which is returned as "g_smt_pasrp=xyz".
        val cookie = CookieManager.getInstance().getCookie(WebEndpoint.DEFAULT.url()) ?: return null
        val cookieSmtPasrp = cookie.split(";")
            .find { it.contains("g_smt_pasrp") } ?: return null
        return cookieSmtPasrp
            .trim()
            .takeIf { it.isNotEmpty() }
    }
}
