/*
 * Writes business profile form values into repository settings under four keys, trimming
 * whitespace from each.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App

// Simpan profil bisnis dari field form.
fun saveProfile(
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    phoneState: MutableState<String>,
    footerState: MutableState<String>,
) {
    // The keys are written one call at a time, so if a later call fails, the earlier calls have
    // already run.
    App.repo.setSetting("name", nameState.value.trim())
    App.repo.setSetting("address", addressState.value.trim())
    App.repo.setSetting("phone", phoneState.value.trim())
    App.repo.setSetting("footer", footerState.value.trim())
}
