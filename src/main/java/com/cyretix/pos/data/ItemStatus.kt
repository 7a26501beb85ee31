/*
 * Holds four integer status constants; VOID is 9, not 3.
 */
package com.cyretix.pos.data

object ItemStatus { const val NEW = 0; const val SENT = 1; const val DONE = 2; const val VOID = 9 }
