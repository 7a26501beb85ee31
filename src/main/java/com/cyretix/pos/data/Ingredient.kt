package com.cyretix.pos.data

/**
 * A stockable ingredient. Distinct from [Item]: an item is sold, an ingredient is
 * what goes INTO the item. Stock is tracked here.
 *
 * Units are a free string ("เส้น", "หลอด", "ชิ้น", "g", ...). Stock is a Double so
 * fractional usage (0.5 หลอด) is representable; low-stock uses [minStock].
 */
data class Ingredient(
    val id: Long,
    val name: String,
    val unit: String,
    val stock: Double,
    val minStock: Double,
    val costPerUnit: Double,   // cost per [unit]
    val active: Boolean,
) {
    /**
     * Inclusive check: stock equal to minStock already counts as low, so minStock 0 flags empty
     * stock.
     */
    val low: Boolean get() = stock <= minStock
}
