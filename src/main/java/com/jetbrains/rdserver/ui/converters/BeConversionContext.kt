package com.jetbrains.rdserver.ui.converters

/** Where a component is converted; borders and sizes depend on it. */
enum class BeConversionContext { DEFAULT, SCROLL_PANE, TREE_GRID, POPUP, LUX }
