package com.jalvodor.messenger.ui.screens;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Default content type for lazy list items: no type.
public final class DefaultContentTypeA extends Lambda implements Function1 {
    /**
     * Shared instance; the lambda holds no state, so one object serves every list.
     */
    public static final DefaultContentTypeA INSTANCE = new DefaultContentTypeA();

    public DefaultContentTypeA() {
        super(1);
    }

    @Override
    public final Void invoke(Object it) {
        // Returning null gives every item the same, untyped content type.
        return null;
    }
}
