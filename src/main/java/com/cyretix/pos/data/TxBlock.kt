package com.cyretix.pos.data

/** Aksi tunggal dalam satu transaksi DB. */
class TxBlock<T>(private val block: () -> T) : () -> T {
    /**
     * Runs the block as is and opens no transaction itself.
     */
    override fun invoke(): T = block()
}
