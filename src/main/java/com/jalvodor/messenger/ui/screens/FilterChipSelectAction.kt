/*
 * Sends one fixed group type to the filter callback on each call, giving every chip a stable click
 * object.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.ui.viewmodel.GroupType

/** Per-type chip select action. */
internal class FilterChipSelectAction(
    private val onFilterSelected: (GroupType?) -> Unit,
    private val type: GroupType,
) : () -> Unit {
    override fun invoke() = onFilterSelected(type)
}
