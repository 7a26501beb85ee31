/*
 * Removes the given category from App.repo, passing only its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Category

fun deleteCategory(c: Category) = App.repo.deleteCategory(c.id)
