/*
 * Lists the four order types, each paired with its display label.
 */
package com.cyretix.pos.data

enum class OrderType(val label: String) { DINE_IN("Dine-in"), TAKEAWAY("Take away"), DELIVERY("Delivery"), TAB("Tab / Bar") }
