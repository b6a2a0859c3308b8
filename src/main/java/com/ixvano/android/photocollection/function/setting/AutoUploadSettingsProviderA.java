/*
 * Zero-argument function that returns the settings of the running PhotoCloudApplication. It looks
 * them up through the Companion on each call, so the single shared INSTANCE holds no state of its
 * own.
 */
package com.ixvano.android.photocollection.function.setting;

import com.ixvano.android.photocollection.common.PhotoCloudApplication;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AutoUploadSettingsProviderA extends Lambda implements Function0 {
    public static final AutoUploadSettingsProviderA INSTANCE = new AutoUploadSettingsProviderA();

    public AutoUploadSettingsProviderA() {
        super(0);
    }

    @Override
    public Object invoke() {
        return PhotoCloudApplication.Companion.getInstance().getSettings();
    }

}
