/*
 * Click handler that passes its item to onPick, then calls onDismiss.
 */
package com.cyretix.pos.ui

internal class PickDialogItemAction(private val onPick: (Any?) -> Unit, private val item: Any?, private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onPick(item); onDismiss()
    }
}
