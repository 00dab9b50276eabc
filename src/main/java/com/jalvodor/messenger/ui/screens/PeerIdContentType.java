/*
 * Adapts a per-item content-type function for index-based lookup. An index, unboxed from a Number
 * when needed, selects an element of items, and contentType's result for it is returned.
 */
package com.jalvodor.messenger.ui.screens;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PeerIdContentType extends Lambda implements Function1 {
    final Function1 $contentType;
    final List $items;

    public PeerIdContentType(Function1 contentType, List items) {
        super(1);
        this.$contentType = contentType;
        this.$items = items;
    }

    @Override
    public Object invoke(Object p1) {
        return invoke(((Number) p1).intValue());
    }

    public final Object invoke(int index) {
        return this.$contentType.invoke(this.$items.get(index));
    }
}
