package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyretix.pos.data.Reservation
import com.cyretix.pos.ui.Panel

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Lambda

/**
 * Row content for a lazy list of reservations: each row is a Panel that opens the reservation for
 * editing on click.
 */
class ReservationItemContent(
    private val items: List<Reservation>,
    private val editing: MutableState<Reservation?>,
    private val coroutineScope: CoroutineScope,
    private val openOrder: (Reservation) -> Unit
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record which parameters changed since the previous composition
        var dirty = changed
        // Parameter change state arrives in two bits per parameter. 0 means unknown, so the
        // composer is asked: 4 means changed, 2 means the same.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }

        // The same check for index, one bit pair higher: 32 means changed, 16 means the same.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // 147 = 128+16+2+1 and 146 = 128+16+2. The row is skipped only when scope and index both
        // report "same", bit 1 is clear and the composer allows skipping.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }

            // Throws if index is outside items.
            val item = this.items[index]
            composer.startReplaceGroup(1251699827)
            sourceInformation(composer, "CN(r)*459@26170L15,459@26187L2171,459@26104L2254:OpsScreens.kt#ht4rvu")
            val modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)
            sourceInformationMarkerStart(composer, -1760738031, "CC(remember):OpsScreens.kt#9igjgp")
            // The click handler is rebuilt only when item changes; a different editing state alone
            // keeps the remembered handler.
            val invalid = composer.changed(item)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = ReservationEditAction(item, editing)
                composer.updateRememberedValue(onClick)
            }

            sourceInformationMarkerEnd(composer)
            val content = rememberComposableLambda(-645634307, true, ReservationPanelContent(item, coroutineScope, openOrder), composer, 54)
            Panel(modifier, 0.0F, onClick as () -> Unit, 0L, content, composer, 24582, 10)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
