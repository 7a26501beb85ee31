/*
 * Saves a new quick note built from the kind and text, with id 0.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.QuickNote

internal suspend fun saveNote(kind: String, text: String) = App.repo.saveNote(QuickNote(0L, kind, text))
