package com.branonix.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

/** Bottom-tab navigation: Home, Search and Your Library each keep their own back stack. */
class Nav {
    var tab by mutableIntStateOf(0)
        private set
    val stacks = listOf(Screen.Home, Screen.Search, Screen.Library).map { mutableStateListOf<Screen>(it) }
    val top: Screen get() = stacks[tab].last()

    fun go(screen: Screen) {
        if (top != screen) stacks[tab].add(screen)
    }

    /** Pops the current tab's stack; at a tab's root, goes back to Home. */
    fun back() {
        if (stacks[tab].size > 1) stacks[tab].removeAt(stacks[tab].lastIndex) else tab = 0
    }

    /** Selecting the tab already shown takes it back to its root. */
    fun selectTab(i: Int) {
        if (i == tab) while (stacks[i].size > 1) stacks[i].removeAt(stacks[i].lastIndex)
        tab = i
    }
}
