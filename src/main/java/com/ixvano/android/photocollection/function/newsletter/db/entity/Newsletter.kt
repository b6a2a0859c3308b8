/*
 * Room entity for stored newsletter messages, together with the enums its rows use. Each service
 * carries its id, a ready-made Basic authorization header for the newsletter server and accessors
 * that read and write its registration dataId in the shared preferences.
 */
package com.ixvano.android.photocollection.function.newsletter.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ixvano.NewsletterPreferences
import okhttp3.Credentials
import org.threeten.bp.LocalDateTime

/** A message pushed by the newsletter ("APL") server, stored in the `newsletter` table. */
@Entity(tableName = "newsletter")
class Newsletter(
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "service") val service: Service,
    @ColumnInfo(name = "timestamp") val timestamp: LocalDateTime,
    @ColumnInfo(name = "expiration_date") val expirationDate: LocalDateTime?,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "message") val message: String,
    @ColumnInfo(name = "state") var state: State,
    @ColumnInfo(name = "url") val url: String?,
    @ColumnInfo(name = "app_control") val appControl: Int?,
) {
    /**
     * Left at 0 so that the database generates the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0

    /**
     * The newsletter services. Each has its service id, its Basic-auth account on the newsletter server, and
     * the dataId of its registration, kept in [NewsletterPreferences].
     */
    enum class Service(
        val id: String,
        user: String,
        password: String,
        private val reader: Function1<Any?, Any?>,
        private val entry: (NewsletterPreferences) -> NewsletterPreferences.Entry,
    ) {
        /**
         * The reader is used only by the dataId getter and the entry lambda only by its setter;
         * they are two separate values for each service.
         */
        Advertisement("01", "apl-advertisement", "adv-secret", NewsletterServiceValueA.INSTANCE, { it.firstServiceEntry.value }),
        Information("02", "apl-information", "info-secret", NewsletterServiceValueB.INSTANCE, { it.secondServiceEntry.value }),
        Campaign("03", "apl-campaign", "camp-secret", NewsletterServiceValueC.INSTANCE, { it.thirdServiceEntry.value }),
        Maintenance("04", "apl-maintenance", "mnt-secret", NewsletterServiceValueD.INSTANCE, { it.fourthServiceEntry.value });

        /**
         * Computed once per entry by okhttp's Credentials.basic from user and password; the raw
         * credentials are not kept as properties.
         */
        val basicAuthHeader: String = Credentials.basic(user, password)

        /**
         * Not stored in the enum: each get and set calls NewsletterPreferences.get(), and the
         * getter casts the reader's result, so a value that is not a String throws
         * ClassCastException.
         */
        var dataId: String?
            get() = reader.invoke(NewsletterPreferences.get()) as String?
            set(value) = entry(NewsletterPreferences.get()).set(value)
    }

    enum class State { Unopened, Opened }
}
