package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.TableGroup

/** Table page action: adds tables to a group, numbered after the existing ones. */
fun addTables(g:TableGroup, addCount:MutableIntState, addPrefix:MutableState<String>){
    // Numbering continues from the current count: 3 existing and a count of 2 give prefix4 and
    // prefix5 (sort 4, 5).
    val existing=App.repo.tables(g.id).size
    for(i in 1..addCount.intValue) App.repo.saveTable(DiningTable(id=0L,groupId=g.id,name=addPrefix.value+(existing+i),seats=4,sort=existing+i))
}
