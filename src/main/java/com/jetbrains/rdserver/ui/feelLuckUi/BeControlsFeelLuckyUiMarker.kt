package com.jetbrains.rdserver.ui.feelLuckUi

/** Marks what runs because the client closed or used a control shown to it. */
class BeControlsFeelLuckyUiMarker
