/*
 * Renames a table group by saving a copy that carries the trimmed form name.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.TableGroup

fun saveTableGroupName(g: TableGroup, nameState: MutableState<String>) { App.repo.saveTableGroup(g.copy(name = nameState.value.trim())) }
