/*
 * Service stub created through StubFactory.create(). Its private no-argument constructor always
 * throws a NullPointerException through throw null.
 */
package com.google.android.gms.internal.mlkit_genai_proofreading;

public final class StubService extends AbstractServiceStub implements ServiceInterface {
    StubService(StubOptions options) {
        super(StubFactory.create());
    }

    private StubService() {
        super(null);
        if (true) {
            throw null;
        }
    }
}
