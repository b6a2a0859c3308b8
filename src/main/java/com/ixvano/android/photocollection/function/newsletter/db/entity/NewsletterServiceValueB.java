package com.ixvano.android.photocollection.function.newsletter.db.entity;

import com.ixvano.LambdaBase;
import com.ixvano.NewsletterPreferences;
import com.ixvano.NullChecks;
import com.ixvano.SingleArgFunction;

/**
 * Single-argument function returning the string held by the receiver's secondServiceEntry; a null
 * receiver fails the null check before any lookup.
 */
public final class NewsletterServiceValueB extends LambdaBase implements SingleArgFunction {
    public static final NewsletterServiceValueB INSTANCE = new NewsletterServiceValueB();

    public NewsletterServiceValueB() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        NewsletterPreferences newsletterPreferences = (NewsletterPreferences) o;
        NullChecks.requireParameterNotNull(newsletterPreferences, "$this$$receiver");
        return (String) ((NewsletterPreferences.Entry) newsletterPreferences.secondServiceEntry.getValue()).get();
    }

}
