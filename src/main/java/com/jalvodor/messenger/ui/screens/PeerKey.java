/*
 * Index-based key lookup for lazy rows: after unboxing a Number index, it returns key applied to
 * items.get(index). An index outside the list fails in List.get.
 */
package com.jalvodor.messenger.ui.screens;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PeerKey extends Lambda implements Function1 {
    final Function1 $key;
    final List $items;

    public PeerKey(Function1 key, List items) {
        super(1);
        this.$key = key;
        this.$items = items;
    }

    @Override
    public Object invoke(Object p1) {
        return invoke(((Number) p1).intValue());
    }

    public final Object invoke(int index) {
        return this.$key.invoke(this.$items.get(index));
    }
}
