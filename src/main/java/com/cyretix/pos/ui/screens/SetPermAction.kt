package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Role

/** User page action: grant or revoke a permission for the selected role. */
fun setPerm(newRole:MutableState<Role>, p:Perm, v:Boolean){
    // Applies to whichever role is selected at call time.
    App.repo.setPerm(newRole.value,p,v)
}
