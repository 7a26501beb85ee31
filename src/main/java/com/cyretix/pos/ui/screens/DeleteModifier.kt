/*
 * Deletes the given modifier from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Modifier

internal suspend fun deleteModifier(modifier: Modifier) = App.repo.deleteModifier(modifier.id)
