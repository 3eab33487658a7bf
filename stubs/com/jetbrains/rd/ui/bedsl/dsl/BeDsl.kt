// Stand-in for the control-building DSL (com.jetbrains.rd.ui.bedsl.dsl): builders and decorators of control models.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.rd.util.lifetime.Lifetime

/** A combo box of [items] showing [selected]; [onSelect] gets each item the client selects. */
fun combobox(lifetime: Lifetime, items: List<BeControl>, selected: BeControl, id: String, onSelect: (BeControl) -> Unit,
             presentation: (BeControl) -> BeControl): BeComboBox = BeComboBox().apply {
  controlId.set(id)
  this.items.addAll(items.map(presentation))
  selectedItem.set(presentation(selected))
  selectedItem.change.advise(lifetime) { it?.let(onSelect) }
}

fun label(text: String): BeLabel = BeLabel(false).apply { this.text.set(text) }

/** A plain text control. */
fun text(text: String): BeLabel = label(text)

class BeGridBuilder {
  internal val rows = ArrayList<BeControl>()
  fun row(content: () -> BeControl) { rows.add(content()) }
}

fun verticalGrid(init: BeGridBuilder.() -> Unit): BeControl = BeGrid(true, BeGridBuilder().apply(init).rows)

fun <T : BeControl> T.withBorder(border: BeBorder): T = apply { this.border.set(border) }
fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin.set(margin) }
fun <T : BeControl> T.withPreferredSize(width: Int, height: Int): T = apply { preferredSize.set(BeControlSizeCustom(width, height)) }
fun <T : BeControl> T.withMaxSize(width: Int, height: Int): T = apply { maxSize.set(BeControlSizeCustom(width, height)) }
fun <T : BeControl> T.withMinSize(width: Int, height: Int): T = apply { minSize.set(BeControlSizeCustom(width, height)) }
