/*
 * Immutable value carrying groupId, name, price and sort, compared field by field as a data class.
 */
package com.cyretix.pos.data

data class Modifier(val id: Long, val groupId: Long, val name: String, val price: Long, val sort: Int)
