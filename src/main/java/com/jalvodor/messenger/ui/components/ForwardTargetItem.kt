/*
 * Draws one forward-target row for a list index and skips that work when its inputs are unchanged.
 * It reads the target from items and builds a ForwardTargetAction from the captured forward
 * arguments. That action is remembered and passed to ForwardTargetRow as the click handler.
 * Composer groups opened here must be closed in reverse order.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.ui.viewmodel.ForwardPickerViewModel

/** Lazy list item content: one row per forward target, remembering its click action. */
class ForwardTargetItem(
    private val items: List<*>,
    private val viewModel: ForwardPickerViewModel,
    private val content: String,
    private val mediaType: MediaType?,
    private val mediaData: ByteArray?,
    private val onForwarded: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Only renames the positional parameters and forwards them to itemContent.
     */
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) = itemContent(scope = p1, index = p2, composer = p3, changed = p4)

    fun itemContent(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C145@6530L22:LazyDsl.kt#428nma")
        // Each parameter gets three change bits: scope uses mask 14 and index uses mask 112.
        var dirty = changed
        // The scope is compared here only when the caller left its slot empty; 4 means changed and
        // 2 means unchanged.
        if (changed and 14 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }

        // Index works the same way: 32 means changed and 16 means unchanged.
        if (changed and 112 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // The body is skipped only when the masked bits equal 146 and the composer allows
        // skipping. For example, with changed 0 and neither value changed, dirty is 18, and 18 and
        // 731 is 18, not 146, so the body runs.
        if (dirty and 731 != 146 || composer.skipping.not()) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)",
                )
            }
            // Throws if the element is not a ForwardTarget, or if index is outside items.
            val target = items[index] as ForwardPickerViewModel.ForwardTarget
            composer.startReplaceableGroup(1919757931)
            sourceInformation(composer, "C*105@4419L221,103@4318L348:ForwardPickerSheet.kt#l5z2jr")
            composer.startReplaceableGroup(1031762105)
            sourceInformation(composer, "CC(remember):ForwardPickerSheet.kt#9igjgp")
            // Any change to the target or a captured argument invalidates the remembered action;
            // changedInstance compares by identity, so a new mediaData array counts as changed.
            val invalid =
                composer.changedInstance(viewModel) or
                        composer.changedInstance(target) or
                        composer.changed(content) or
                        composer.changed(mediaType) or
                        composer.changedInstance(mediaData) or
                        composer.changed(onForwarded) or
                        composer.changed(onDismiss)
            // On first composition this returns Composer.Empty, which forces the action to be
            // built.
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Companion.Empty) {
                remembered =
                    ForwardTargetAction(
                        viewModel,
                        target,
                        content,
                        mediaType,
                        mediaData,
                        onForwarded,
                        onDismiss,
                    )
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            // Closes the remember group before the row is emitted, matching the inner start above.
            composer.endReplaceableGroup()
            // The last argument is derived from dirty: dirty and 14 is at most 14, shifting right
            // by 3 leaves at most 1, and masking with 14 then yields 0.
            ForwardTargetRow(
                target,
                onClick,
                composer,
                (dirty and 14) shr 3 and 14,
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing needs redrawing, so the previous output of this group is kept.
            composer.skipToGroupEnd()
        }
    }

}
