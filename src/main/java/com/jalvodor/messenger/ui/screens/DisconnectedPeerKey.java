/*
 * Turns a per-item key function into an index-based one. Given an index, it reads items.get(index)
 * and returns key's result for that element, so an index outside 0..size-1 fails in List.get.
 */
package com.jalvodor.messenger.ui.screens;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DisconnectedPeerKey extends Lambda implements Function1 {
    final Function1 $key;
    final List $items;

    public DisconnectedPeerKey(Function1 key, List items) {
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
