/*
 * Bundles the view model, target and forward arguments into a reusable click handler. Each
 * invocation sends one forward, then runs onForwarded with the target's name and finally
 * onDismiss, always in that order.
 */
package com.jalvodor.messenger.ui.components

import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.ui.viewmodel.ForwardPickerViewModel

/** Dispatches one forward to [target], calls [onForwarded] with its name, then dismisses. */
internal class ForwardTargetAction2(
    private val viewModel: ForwardPickerViewModel,
    private val target: ForwardPickerViewModel.ForwardTarget,
    private val content: String,
    private val mediaType: MediaType?,
    private val mediaData: ByteArray?,
    private val onForwarded: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.forward(target, content, mediaType, mediaData)
        onForwarded(target.name)
        onDismiss()
    }
}
