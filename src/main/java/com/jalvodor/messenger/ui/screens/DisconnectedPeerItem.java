/*
 * Renders one row of the disconnected-peers section of a lazy list. The element at the given index
 * of items is taken as a peer id string. That id is paired with a remembered ReconnectPeerAction
 * and passed to PeersScreenKt.DisconnectedPeerRow. A faint divider inset 56dp follows each row
 * whose id is not the last element of disconnectedPeerIds. The four-argument invoke unboxes the
 * index and the change flags, then forwards to the typed invoke. Skipping, group nesting and
 * tracing follow Compose runtime rules, so each start call must stay paired with its end.
 */
package com.jalvodor.messenger.ui.screens;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.DividerKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DisconnectedPeerItem extends Lambda implements Function4 {
    /**
     * The set's iteration order decides which id counts as last, and that row gets no divider.
     */
    final Set $disconnectedPeerIds;
    final List $items;
    final Function1<String, Unit> $onReconnectPeer;

    public DisconnectedPeerItem(List items, Function1 function1, Set set) {
        super(4);
        this.$items = items;
        this.$onReconnectPeer = function1;
        this.$disconnectedPeerIds = set;
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4) {
        invoke((LazyItemScope) p1, ((Number) p2).intValue(), (Composer) p3, ((Number) p4).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope $this$items, int index, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter($this$items, "$this$items");
        ComposerKt.sourceInformation($composer, "C145@6530L22:LazyDsl.kt#428nma");
        int $dirty = $changed;
        // Bits 1-3 of $changed describe the scope argument. When the caller left them unset, the
        // composer is asked, and 4 is recorded for changed or 2 for unchanged.
        if (($changed & 14) == 0) {
            $dirty |= $composer.changed($this$items) ? 4 : 2;
        }
        // The index is handled the same way in bits 4-6: 32 if it changed, 16 if not.
        if (($changed & 48) == 0) {
            $dirty |= $composer.changed(index) ? 32 : 16;
        }
        // The body is skipped only when the masked flags equal 146, the unchanged pattern, and the
        // composer reports that it may skip.
        if (!(($dirty & 731) == 146 && $composer.getSkipping())) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, $dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)");
            }
            int $changed2 = $dirty & 14;
            // The element at index is cast to String and used as the peer id.
            final String peerId = (String) this.$items.get(index);
            // Outer group for this row; it closes at the second endReplaceableGroup below.
            $composer.startReplaceableGroup(912518525);
            ComposerKt.sourceInformation($composer, "C*488@18055L27,486@17947L161:PeersScreen.kt#94y0nw");
            $composer.startReplaceableGroup(722175734);
            ComposerKt.sourceInformation($composer, "CC(remember):PeersScreen.kt#9igjgp");
            boolean changed = $composer.changed(this.$onReconnectPeer);
            // The remembered action is rebuilt when either the callback or the peer id differs
            // from the last composition. Otherwise the earlier ReconnectPeerAction instance is
            // reused.
            boolean invalid$iv = ((($changed2 & 112 ^ 48) > 32 && $composer.changed(peerId)) || ($changed2 & 48) == 32) | changed;
            Function1<String, Unit> function1 = this.$onReconnectPeer;
            Object value$iv = $composer.rememberedValue();
            // Empty means nothing has been remembered in this slot yet, as on first composition.
            if (invalid$iv || value$iv == Composer.Companion.getEmpty()) {
                Object newValue = new ReconnectPeerAction(function1, peerId);
                $composer.updateRememberedValue(newValue);
                value$iv = newValue;
            }
            $composer.endReplaceableGroup();
            // The row receives the remembered action as its callback.
            PeersScreenKt.DisconnectedPeerRow(peerId, (Function0) value$iv, $composer, $changed2 >> 3 & 14);
            $composer.startReplaceableGroup(722178508);
            ComposerKt.sourceInformation($composer, "493@18344L11,491@18205L207");
            // Divider after every disconnected peer except the last one
            if (!Intrinsics.areEqual((Object) peerId, (Object) CollectionsKt.last((Iterable) this.$disconnectedPeerIds))) {
                // The divider is inset 56dp at the start only and drawn in the theme outline color
                // at 10% alpha, with the default thickness.
                DividerKt.Divider_9IZ8Weo(PaddingKt.padding_qDBjuR0$default(Modifier.Companion, Dp.constructor_impl((float) 56), 0.0f, 0.0f, 0.0f, 14, null), 0.0f, Color.copy_wmQWz5c$default(MaterialTheme.INSTANCE.getColorScheme($composer, MaterialTheme.$stable).getOutline_0d7_KjU(), 0.1f, 0.0f, 0.0f, 0.0f, 14, null), $composer, 6, 2);
            }
            $composer.endReplaceableGroup();
            $composer.endReplaceableGroup();
            // Closes the trace section opened above; it runs only while tracing is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Unchanged inputs: the composer reuses this row's previous output.
            $composer.skipToGroupEnd();
        }
    }
}
