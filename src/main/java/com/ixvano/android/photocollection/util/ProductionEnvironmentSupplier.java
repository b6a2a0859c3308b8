/*
 * Supplies the production environment: invoke always returns AppConfig.Environment.Production, and
 * INSTANCE is a shared ready-made instance.
 */
package com.ixvano.android.photocollection.util;

import com.ixvano.c10;
import com.ixvano.cc0;

public final class ProductionEnvironmentSupplier extends cc0 implements c10 {
    public static final ProductionEnvironmentSupplier INSTANCE = new ProductionEnvironmentSupplier();

    public ProductionEnvironmentSupplier() {
        super(0);
    }

    @Override
    public Object invoke() {
        return AppConfig.Environment.Production;
    }
}
