/*
 * Hands a table move to the repository, on the caller's own dispatcher.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.Repo

suspend fun moveTable(repo: Repo, orderId: Long, table: DiningTable) {
    repo.moveTable(orderId, table)
}
