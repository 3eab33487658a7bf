/*
 * Converts a Swing JComboBox into a remote UI model control: an editor combo box when the
 * component is editable, a plain combo box otherwise. convert builds the control through
 * getEditable or getNonEditable, and both render every Swing model item through the combo's own
 * cell renderer via convertItems. It then copies the enabled state, attaches default property
 * tracking, maps one named client property onto the validation state and may wrap the result in an
 * empty border. Selection changes made on the model side are written back into the Swing component
 * between the beforeModelChange and afterModelChange callbacks. The property names and values
 * compared in convert come from a string table in the companion object, built once in init and
 * decoded per slot on first use by decryptString.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * T is the item type of the converted combo box, so the item converters receive typed elements
 * straight from its ListModel.
 */
class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {

  override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // toInt keeps only the low 32 bits of the literal; the result is the key for the two
    // decryptString calls below that select property names.
    val stringKey = 62378772387852L.toInt()
    // Editability is read once, here, to choose which model type is built.
    val comboBox: BeControlWithValidationOnProperty = if (!component.isEditable) {
      getNonEditable(component, lifetime, trackOptions)
    }
    else {
      getEditable(component, lifetime, trackOptions)
    }
    // Only the current enabled state is copied here, as the initial value.
    comboBox.enabled.set(component.isEnabled)
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, comboBox, lifetime)

    // The callback gets each value of the named client property: two specific values set an error
    // or a warning, null resets the state to passed, and any other value leaves the current
    // validation result untouched.
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, decryptString(1332588690 + (-18260).toChar().code, 1332588690 + 32529, stringKey), trackOptions, lifetime) { value: Any? ->
      val valueKey = 32791564058766L.toInt()
      when(value){
        decryptString(511173000 + (-12240).toChar().code, -511173000 + -(-11835).toChar().code, valueKey) -> comboBox.validationResult.set(ValidationResult(ValidationStates.validationError))
        decryptString(511173000 + (-12241).toChar().code, -511173000 + -(-22730).toChar().code, valueKey) -> comboBox.validationResult.set(ValidationResult(ValidationStates.validationWarning))
        null -> comboBox.validationResult.set(ValidationResult(ValidationStates.validationPassed))
        else -> {}
      }
    }
    // The comparison with true means only a Boolean true adds the empty border; a null or any
    // other value returns the control unchanged.
    return if (component.getClientProperty(decryptString(1332588690 + (-18265).toChar().code, -1332588690 - 23397, stringKey)) == true) {
      comboBox.withBorder(BeEmptyBorder())
    } else comboBox
  }

  /**
   * Builds the editable variant: rendered item models for the drop-down list plus a converted
   * editor component as the editable content.
   */
  private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {
    val items = convertItems(component) { item: T, i: Int ->
      val cellRenderer = component.renderer.getListCellRendererComponent(JList<T>(), item, i, false, false)
      // Item models get a copy of the options with modelChangeTrack off, so only the session is
      // shared. The !! throws if the renderer returns null for an item.
      cellRenderer!!.toBeModel(TrackOptions(session = trackOptions.session, modelChangeTrack = false), lifetime)
    }

    val editorComponent: Component = component.editor.editorComponent
    // The editor component is converted with the caller's full options, unlike the items, so it
    // keeps whatever tracking the caller asked for.
    val contentComponent = editorComponent.toBeModel(trackOptions, lifetime)
    val beEditorComboBox = BeEditorComboBox(contentComponent)

    // The items are copied once; this path registers no listener for later changes to the Swing
    // model.
    beEditorComboBox.values.addAll(items)
    beEditorComboBox.validationStyle.set(ValidationStyle.Border)
    // set data only change index of corresponding component
    beEditorComboBox.selectedIndex.change.advise(lifetime) { index ->
      trackOptions.beforeModelChange?.invoke()
      // Unlike the non-editable path, this write back does not check
      // trackOptions.modelChangeTrack.
      component.selectedIndex = index
      trackOptions.afterModelChange?.invoke()
    }

    return beEditorComboBox
  }

  /**
   * Builds the non-editable variant and, when componentChangeTrack is set, keeps its item list in
   * step with the Swing model for the lifetime.
   */
  private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
    // A local function, so the initial list and every rebuild in the listener use the same
    // renderer call and the same reduced options.
    fun convertNonEditableItems() = convertItems(component) { item: T, i: Int ->
      val cellRenderer = component.renderer.getListCellRendererComponent(JList<T>(), item, i, false, false)
      cellRenderer!!.toBeModel(TrackOptions(session = trackOptions.session, modelChangeTrack = false), lifetime)
    }

    // A var captured by the selection callback and the listener, so both always see the most
    // recently rebuilt list.
    var items = convertNonEditableItems()

    // With selectedIndex -1 and three items, getOrNull gives null and the first item is shown.
    // With an empty model, the renderer is called with a null item at index 0, and that model is
    // built with the full options.
    val selectedItem = items.getOrNull(component.selectedIndex)
                       ?: items.firstOrNull()
                       ?: component.renderer.getListCellRendererComponent(JList<T>(), null, 0, false, false)
                         .toBeModel(trackOptions, lifetime)

    val beComboBox = combobox(
      lifetime,
      items,
      selectedItem,
      "",
      { newSelection ->
        if (trackOptions.modelChangeTrack) {
          trackOptions.beforeModelChange?.invoke()
          (trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component).selectedIndex = items.indexOf(newSelection)
          trackOptions.afterModelChange?.invoke()
        }
      }
    ) { it }

    // Without componentChangeTrack, the model's item list stays as it was at conversion time.
    if (trackOptions.componentChangeTrack) {
      // keeps the model items in sync with the Swing combo box model
      val dataListener = object : ListDataListener {
        override fun intervalAdded(e: ListDataEvent) = updateItems()

        override fun intervalRemoved(e: ListDataEvent) = updateItems()

        override fun contentsChanged(e: ListDataEvent) = updateItems()

        // Any add, remove or content change rebuilds every item rather than only the reported
        // interval. items is replaced before beComboBox.items is refilled, so the selection
        // callback already looks up the new models.
        private fun updateItems() {
          val newItems = convertNonEditableItems()
          items = newItems
          beComboBox.items.clear()
          beComboBox.items.addAll(newItems)
        }
      }
      // The listener is added only if the lifetime is still alive and is removed when that
      // lifetime ends.
      lifetime.bracketIfAlive(
        { component.model.addListDataListener(dataListener) },
        { component.model.removeListDataListener(dataListener) }
      )
    }

    return beComboBox
  }

  /**
   * Walks the Swing model from index 0 to size minus 1 and keeps that order in the result; an
   * empty model yields an empty list.
   */
  private fun <R> convertItems(component: JComboBox<T>, itemConverter: (item: T, idx: Int) -> R): List<R> {
    val size = component.model.size
    val result = ArrayList<R>()
    for (i in 0 until size) {
      result.add(itemConverter(component.model.getElementAt(i), i))
    }
    return result
  }

  companion object {
    /**
     * Table filled by init, one entry per decoded segment, in order.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Per-slot cache for decryptString, the same size as the table; a null entry means that slot
     * has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Builds the encoded string table from its segments.
    init {
      // Room for eleven entries; count advances once for each segment read.
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var data = ""
      var dataLength = "".length
      var segmentLength = 9
      var position = -1
      var xorBase = 3
      var lastChunk = false
      while (true) {
        // Each segment starts one past the previous end, because the char at that end holds the
        // next segment's length.
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The seven values repeat by char position within a segment and are combined with the
          // pass's xorBase.
          val segmentKey = when (index % 7) {
            0 -> 85
            1 -> 93
            2 -> 10
            3 -> 15
            4 -> 62
            5 -> 28
            else -> 96
          }
          // For example, with xorBase 3 at index 0 the mask is 3 xor 85 = 86, and the char code is
          // XORed with 86.
          chars[index] = (chars[index].code xor (xorBase xor segmentKey)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < dataLength) {
          // The char after a segment gives the length of the next segment.
          segmentLength = data[position].code
          continue
        }
        // The second pass ends the loop; the first pass switches to the second data string with
        // xorBase 64 and a first length of 2.
        if (lastChunk) {
          break
        }
        data = ""
        dataLength = "".length
        segmentLength = 2
        position = -1
        xorBase = 64
        lastChunk = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(11)
    }

    // Decodes and caches the table entry selected by the given keys.
    private fun decryptString(first: Int, second: Int, key: Int): String {
      // The slot is the low 16 bits of first xor key xor a fixed mask, and it must be an index of
      // the eleven-entry table.
      val slot = (first xor key xor 0xffffb131.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first char selects a shift from this 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 118
          1 -> 170
          2 -> 116
          3 -> 65
          4 -> 61
          5 -> 93
          6 -> 95
          7 -> 222
          8 -> 151
          9 -> 160
          10 -> 177
          11 -> 43
          12 -> 132
          13 -> 35
          14 -> 210
          15 -> 80
          16 -> 69
          17 -> 176
          18 -> 20
          19 -> 149
          20 -> 87
          21 -> 209
          22 -> 17
          23 -> 196
          24 -> 245
          25 -> 159
          26 -> 140
          27 -> 124
          28 -> 6
          29 -> 252
          30 -> 74
          31 -> 24
          32 -> 247
          33 -> 66
          34 -> 236
          35 -> 255
          36 -> 115
          37 -> 7
          38 -> 94
          39 -> 58
          40 -> 45
          41 -> 153
          42 -> 229
          43 -> 218
          44 -> 30
          45 -> 23
          46 -> 0
          47 -> 47
          48 -> 232
          49 -> 84
          50 -> 215
          51 -> 253
          52 -> 110
          53 -> 205
          54 -> 60
          55 -> 48
          56 -> 68
          57 -> 145
          58 -> 31
          59 -> 240
          60 -> 164
          61 -> 15
          62 -> 249
          63 -> 243
          64 -> 217
          65 -> 139
          66 -> 78
          67 -> 234
          68 -> 89
          69 -> 238
          70 -> 197
          71 -> 200
          72 -> 144
          73 -> 38
          74 -> 155
          75 -> 40
          76 -> 246
          77 -> 206
          78 -> 36
          79 -> 82
          80 -> 102
          81 -> 183
          82 -> 39
          83 -> 107
          84 -> 207
          85 -> 86
          86 -> 131
          87 -> 182
          88 -> 50
          89 -> 165
          90 -> 55
          91 -> 29
          92 -> 188
          93 -> 211
          94 -> 14
          95 -> 34
          96 -> 52
          97 -> 57
          98 -> 224
          99 -> 76
          100 -> 204
          101 -> 186
          102 -> 148
          103 -> 202
          104 -> 51
          105 -> 173
          106 -> 121
          107 -> 91
          108 -> 59
          109 -> 72
          110 -> 225
          111 -> 127
          112 -> 128
          113 -> 79
          114 -> 138
          115 -> 125
          116 -> 63
          117 -> 214
          118 -> 161
          119 -> 198
          120 -> 189
          121 -> 108
          122 -> 228
          123 -> 77
          124 -> 226
          125 -> 83
          126 -> 18
          127 -> 141
          128 -> 180
          129 -> 187
          130 -> 71
          131 -> 41
          132 -> 133
          133 -> 96
          134 -> 4
          135 -> 113
          136 -> 157
          137 -> 248
          138 -> 25
          139 -> 5
          140 -> 33
          141 -> 104
          142 -> 146
          143 -> 162
          144 -> 250
          145 -> 193
          146 -> 114
          147 -> 62
          148 -> 241
          149 -> 223
          150 -> 178
          151 -> 136
          152 -> 244
          153 -> 53
          154 -> 168
          155 -> 27
          156 -> 49
          157 -> 10
          158 -> 88
          159 -> 169
          160 -> 11
          161 -> 105
          162 -> 109
          163 -> 199
          164 -> 117
          165 -> 242
          166 -> 185
          167 -> 135
          168 -> 56
          169 -> 158
          170 -> 150
          171 -> 192
          172 -> 90
          173 -> 191
          174 -> 239
          175 -> 81
          176 -> 12
          177 -> 156
          178 -> 152
          179 -> 195
          180 -> 190
          181 -> 75
          182 -> 28
          183 -> 120
          184 -> 201
          185 -> 22
          186 -> 130
          187 -> 73
          188 -> 112
          189 -> 231
          190 -> 122
          191 -> 32
          192 -> 37
          193 -> 126
          194 -> 174
          195 -> 26
          196 -> 123
          197 -> 8
          198 -> 172
          199 -> 54
          200 -> 142
          201 -> 119
          202 -> 9
          203 -> 64
          204 -> 235
          205 -> 212
          206 -> 154
          207 -> 98
          208 -> 99
          209 -> 166
          210 -> 44
          211 -> 1
          212 -> 143
          213 -> 100
          214 -> 181
          215 -> 230
          216 -> 208
          217 -> 129
          218 -> 16
          219 -> 251
          220 -> 175
          221 -> 101
          222 -> 163
          223 -> 237
          224 -> 216
          225 -> 46
          226 -> 221
          227 -> 13
          228 -> 19
          229 -> 85
          230 -> 184
          231 -> 106
          232 -> 2
          233 -> 194
          234 -> 3
          235 -> 21
          236 -> 179
          237 -> 147
          238 -> 233
          239 -> 92
          240 -> 213
          241 -> 254
          242 -> 134
          243 -> 137
          244 -> 167
          245 -> 70
          246 -> 97
          247 -> 227
          248 -> 111
          249 -> 42
          250 -> 171
          251 -> 67
          252 -> 219
          253 -> 103
          254 -> 220
          else -> 203
        }
        val mixed = second xor key
        // The two bytes of second xor key each minus the shift seed the even and odd chains,
        // wrapped into 0..255. For example, a low byte of 10 with a shift of 30 gives -20, which
        // becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (index in chars.indices) {
          val c = chars[index]
          if (index % 2 == 0) {
            chars[index] = (c.code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits, so 8 becomes 1, and is then XORed with
            // the char just decoded. Each char therefore depends on every earlier char of the same
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Decoded once per slot; later calls with the same slot return the cached string without
        // decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
