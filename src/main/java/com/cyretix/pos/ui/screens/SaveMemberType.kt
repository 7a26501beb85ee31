package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState

import com.cyretix.pos.App
import com.cyretix.pos.data.MemberType

// Discount is a percentage; unparsable input counts as 0.
internal suspend fun saveMemberType(type: MemberType, name: MutableState<String>, disc: MutableState<String>, earn: MutableState<Long>, value: MutableState<Long>) = App.repo.saveMemberType(type.copy(name = name.value.trim(), discountPct = (disc.value.toIntOrNull() ?: 0).coerceIn(0, 100), earnPer = earn.value, pointValue = value.value))
