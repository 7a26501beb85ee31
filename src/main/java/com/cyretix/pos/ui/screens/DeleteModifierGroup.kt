/*
 * Deletes the given modifier group from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.ModifierGroup

internal suspend fun deleteModifierGroup(group: ModifierGroup) = App.repo.deleteModifierGroup(group.id)
