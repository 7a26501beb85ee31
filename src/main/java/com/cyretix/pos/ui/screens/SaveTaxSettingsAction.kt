/*
 * Writes the tax page's form values into repository settings, one string key per field, in a fixed
 * order with no range checks.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App

/** Tax page action: save tax, service, rounding and delivery fee settings. */
fun saveTaxSettings(taxName:MutableState<String>, taxRate:MutableState<String>, taxIncluded:MutableState<Boolean>, serviceRate:MutableState<String>, serviceDineInOnly:MutableState<Boolean>, roundingUnit:MutableState<String>, roundingMode:MutableState<String>, deliveryFee:MutableState<Long>){
    App.repo.setSetting("tax_name",taxName.value.trim())
    // A comma decimal separator becomes a dot and blank input becomes "0", so " 11,5 " is stored
    // as "11.5".
    App.repo.setSetting("tax_rate",taxRate.value.replace(',','.').trim().ifBlank{"0"})
    // Booleans are stored as "1" or "0".
    App.repo.setSetting("tax_included",if(taxIncluded.value)"1" else "0")
    App.repo.setSetting("service_rate",serviceRate.value.replace(',','.').trim().ifBlank{"0"})
    App.repo.setSetting("service_dine_in_only",if(serviceDineInOnly.value)"1" else "0")
    App.repo.setSetting("rounding_unit",roundingUnit.value)
    App.repo.setSetting("rounding_mode",roundingMode.value)
    App.repo.setSetting("delivery_fee", deliveryFee.value.toString())
}
