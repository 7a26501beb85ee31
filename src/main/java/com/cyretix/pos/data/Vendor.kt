/*
 * Holds a vendor's id, name, contact, phone and address as plain values.
 */
package com.cyretix.pos.data

data class Vendor(val id: Long, val name: String, val contact: String, val phone: String, val address: String)
