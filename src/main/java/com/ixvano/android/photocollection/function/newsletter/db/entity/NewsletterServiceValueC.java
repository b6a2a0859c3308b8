package com.ixvano.android.photocollection.function.newsletter.db.entity;

import com.ixvano.LambdaBase;
import com.ixvano.NewsletterPreferences;
import com.ixvano.NullChecks;
import com.ixvano.SingleArgFunction;

/**
 * Single-argument function returning the string held by the receiver's thirdServiceEntry; a null
 * receiver fails the null check before any lookup.
 */
public final class NewsletterServiceValueC extends LambdaBase implements SingleArgFunction {
    public static final NewsletterServiceValueC INSTANCE = new NewsletterServiceValueC();

    public NewsletterServiceValueC() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        NewsletterPreferences newsletterPreferences = (NewsletterPreferences) o;
        NullChecks.requireParameterNotNull(newsletterPreferences, "$this$$receiver");
        return (String) ((NewsletterPreferences.Entry) newsletterPreferences.thirdServiceEntry.getValue()).get();
    }

}
