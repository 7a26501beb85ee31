package com.cyretix.pos.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo

/** Pays the order with the collected tenders */
suspend fun payOrder(repo: Repo, orderId: Long, tenders: SnapshotStateList<Repo.Tender>) =
    repo.pay(orderId, tenders.toList(), App.staff)
