package com.ixvano.android.photocollection.function.newsletter.db.entity;

import com.ixvano.LambdaBase;
import com.ixvano.NewsletterPreferences;
import com.ixvano.NullChecks;
import com.ixvano.SingleArgFunction;

/**
 * Single-argument function returning the string held by the receiver's fourthServiceEntry; a null
 * receiver fails the null check before any lookup.
 */
public final class NewsletterServiceValueD extends LambdaBase implements SingleArgFunction {
    public static final NewsletterServiceValueD INSTANCE = new NewsletterServiceValueD();

    public NewsletterServiceValueD() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        NewsletterPreferences newsletterPreferences = (NewsletterPreferences) o;
        NullChecks.requireParameterNotNull(newsletterPreferences, "$this$$receiver");
        return (String) ((NewsletterPreferences.Entry) newsletterPreferences.fourthServiceEntry.getValue()).get();
    }

}
