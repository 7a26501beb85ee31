package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.Repo

/** Hapus baris [line] tanpa alasan void. */
internal suspend fun removeLine(repo: Repo, line: OrderItem) {
    // Same call as removeLineWithReason, with the reason left empty.
    repo.removeItem(line.id, "", App.staff)
}
