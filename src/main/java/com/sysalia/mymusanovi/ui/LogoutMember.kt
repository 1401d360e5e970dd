/*
 * Logs the member out, then calls onLeave only if that call returns without throwing.
 */
package com.sysalia.mymusanovi.ui

import com.sysalia.mymusanovi.data.MusanoviApi

internal suspend fun logoutMember(api: MusanoviApi, onLeave: () -> Unit) {
    api.logoutMember()
    onLeave()
}
