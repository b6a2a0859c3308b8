/*
 * Single-argument function that reads the current value of NewsletterPreferences.thirdServiceEntry
 * through getValue().get(); one shared INSTANCE serves every caller because it keeps no state.
 */
package com.ixvano.android.photocollection.function.newsletter.db.entity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.ixvano.NewsletterPreferences;

public final class NewsletterServiceValueC extends Lambda implements Function1 {
    public static final NewsletterServiceValueC INSTANCE = new NewsletterServiceValueC();

    public NewsletterServiceValueC() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        // An argument that is not a NewsletterPreferences fails here with ClassCastException, and
        // a null one fails the check on the next line.
        NewsletterPreferences newsletterPreferences = (NewsletterPreferences) o;
        Intrinsics.checkNotNullParameter(newsletterPreferences, "$this$$receiver");
        return newsletterPreferences.thirdServiceEntry.getValue().get();
    }

}
