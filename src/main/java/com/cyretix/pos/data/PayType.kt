package com.cyretix.pos.data

/** Jenis metode pembayaran. */
object PayType {
    /**
     * Plain Int codes held in PaymentMethod.type and Payment.methodType.
     */
    const val CASH = 0          // tunai
    const val NONCASH = 1       // non-tunai
    const val DEPOSIT = 2       // deposit
    const val POINTS = 3        // poin
}
