package com.cyretix.pos.data

/** 모디파이어 선택값. */
data class ChosenMod(val id: Long, val name: String, val price: Long)
