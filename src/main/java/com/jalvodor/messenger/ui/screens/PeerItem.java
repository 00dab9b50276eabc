/*
 * Renders one row of the connected-peers section of a lazy list. The element at the index in items
 * is a MeshPeer, shown by PeersScreenKt.PeerRow with status CONNECTED and a remembered
 * DisconnectPeerAction as its callback. A divider inset 56dp follows the row unless it is the last
 * row of the whole list. That is judged from connectedPeers, discoveredPeers and
 * disconnectedPeerIds. The four-argument invoke unboxes and forwards to the typed invoke. Skip
 * checks, nested groups and tracing follow Compose runtime rules, so each start keeps its matching
 * end.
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

import com.jalvodor.messenger.network.mesh.MeshPeer;
import com.jalvodor.messenger.ui.viewmodel.PeerStatus;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PeerItem extends Lambda implements Function4 {
    /**
     * Only its last element is read, to tell whether this row ends the connected section.
     */
    final List<MeshPeer> $connectedPeers;
    /**
     * This list and disconnectedPeerIds are only tested for emptiness; any entry means further
     * rows follow this section.
     */
    final List<MeshPeer> $discoveredPeers;
    final Set<String> $disconnectedPeerIds;
    final Function1<MeshPeer, Unit> $onDisconnectPeer;
    final List $items;

    public PeerItem(List items, Function1 function1, List<MeshPeer> list, List<MeshPeer> list2, Set<String> set) {
        super(4);
        this.$items = items;
        this.$onDisconnectPeer = function1;
        this.$connectedPeers = list;
        this.$discoveredPeers = list2;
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
        // Bits 1-3 hold the scope's change state. If unset, the composer decides, and 4 is
        // recorded for changed or 2 for unchanged.
        if (($changed & 14) == 0) {
            $dirty |= $composer.changed($this$items) ? 4 : 2;
        }
        // Bits 4-6 hold the index's change state: 32 changed, 16 unchanged.
        if (($changed & 48) == 0) {
            $dirty |= $composer.changed(index) ? 32 : 16;
        }
        // The row is recomposed unless the masked flags equal 146, meaning both arguments are
        // unchanged, and the composer allows skipping.
        if (!(($dirty & 731) == 146 && $composer.getSkipping())) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, $dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)");
            }
            int $changed2 = $dirty & 14;
            // The element at index is cast to MeshPeer. Its equals drives both the remember check
            // and the last-row test below.
            final MeshPeer peer = (MeshPeer) this.$items.get(index);
            $composer.startReplaceableGroup(910941896);
            ComposerKt.sourceInformation($composer, "C*456@16500L26,453@16352L200:PeersScreen.kt#94y0nw");
            // Status is fixed: every row built here is drawn as CONNECTED.
            final PeerStatus status = PeerStatus.CONNECTED;
            $composer.startReplaceableGroup(722125973);
            ComposerKt.sourceInformation($composer, "CC(remember):PeersScreen.kt#9igjgp");
            boolean changed = $composer.changed(this.$onDisconnectPeer);
            // The remembered DisconnectPeerAction is replaced only when the callback or the peer
            // differs from the previous composition. Otherwise the same instance reaches PeerRow
            // again.
            boolean invalid$iv = ((($changed2 & 112 ^ 48) > 32 && $composer.changed(peer)) || ($changed2 & 48) == 32) | changed;
            Function1<MeshPeer, Unit> function1 = this.$onDisconnectPeer;
            Object value$iv = $composer.rememberedValue();
            // Empty means no value has been remembered in this slot yet.
            if (invalid$iv || value$iv == Composer.Companion.getEmpty()) {
                Object newValue = new DisconnectPeerAction(function1, peer);
                $composer.updateRememberedValue(newValue);
                value$iv = newValue;
            }
            $composer.endReplaceableGroup();
            // OR-ing 48 marks the constant status argument as static for PeerRow's own change
            // tracking.
            PeersScreenKt.PeerRow(peer, status, (Function0) value$iv, $composer, $changed2 >> 3 & 14 | 48);
            $composer.startReplaceableGroup(722128858);
            ComposerKt.sourceInformation($composer, "464@16930L11,462@16791L207");
            // Divider unless this is the very last row of the whole list
            if (!Intrinsics.areEqual((Object) peer, (Object) CollectionsKt.last(this.$connectedPeers)) || (!this.$discoveredPeers.isEmpty()) || (!this.$disconnectedPeerIds.isEmpty())) {
                // Inset 56dp at the start only, outline color at 10% alpha, default thickness.
                DividerKt.Divider_9IZ8Weo(PaddingKt.padding_qDBjuR0$default(Modifier.Companion, Dp.constructor_impl((float) 56), 0.0f, 0.0f, 0.0f, 14, null), 0.0f, Color.copy_wmQWz5c$default(MaterialTheme.INSTANCE.getColorScheme($composer, MaterialTheme.$stable).getOutline_0d7_KjU(), 0.1f, 0.0f, 0.0f, 0.0f, 14, null), $composer, 6, 2);
            }
            $composer.endReplaceableGroup();
            $composer.endReplaceableGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Inputs are unchanged, so the previous output for this row is kept.
            $composer.skipToGroupEnd();
        }
    }
}
