package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo

/** Hapus baris [line] dengan alasan void [reason]. */
internal suspend fun removeLineWithReason(repo: Repo, line: OrderItem, reason: String) {
    // App.staff is read at call time and passed along with the removal.
    repo.removeItem(line.id, reason, App.staff)
}
