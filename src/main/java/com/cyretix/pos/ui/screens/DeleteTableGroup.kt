/*
 * Removes a table group from the repository, identified by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.TableGroup

fun deleteTableGroup(g: TableGroup) { App.repo.deleteTableGroup(g.id) }
