package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeLibrarySavedScrollPosition

import garravan.ui.scroll.NativeListSavedPosition

// Stores leaf UI state only.
internal data class NativeMainScreenSavedState(
    val navigation: NativeMainSavedNavigation = NativeMainSavedNavigation(),
    val selectedBufferCode: Int? = null,
    val settingsDraft: List<Any?>? = null,
    val directoryPicker: List<Any?>? = null,
    val tileEditor: List<Any?>? = null,
    val settingsPosition: NativeListSavedPosition? = null,
    val libraryPosition: NativeLibrarySavedScrollPosition? = null,
    val incidentsPosition: NativeListSavedPosition? = null,
    val aboutScrollPosition: Int? = null
)
