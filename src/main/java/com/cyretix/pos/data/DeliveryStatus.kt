/*
 * Integer delivery stages, whose values index into the labels list.
 */
package com.cyretix.pos.data

object DeliveryStatus {
    const val NEW = 0
    const val COOKING = 1
    const val ON_THE_WAY = 2
    const val DELIVERED = 3

    val labels = listOf("Baru", "Dimasak", "Diantar", "Sampai")
}
