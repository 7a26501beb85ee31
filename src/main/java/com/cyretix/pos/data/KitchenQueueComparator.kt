package com.cyretix.pos.data

/** Antrian dapur: tiket paling lama di atas (FIFO). */
class KitchenQueueComparator : Comparator<Repo.KitchenTicket> {
    /**
     * Tickets are ordered by their oldest item's createdAt. A ticket with no items throws from
     * minOf.
     */
    override fun compare(a: Repo.KitchenTicket, b: Repo.KitchenTicket): Int =
        compareValues(a.items.minOf { it.createdAt }, b.items.minOf { it.createdAt })
}
