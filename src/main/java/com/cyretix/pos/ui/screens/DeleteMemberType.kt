/*
 * Deletes the given member type from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.MemberType

internal suspend fun deleteMemberType(type: MemberType) = App.repo.deleteMemberType(type.id)
