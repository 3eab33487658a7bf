/*
 * Serves console-filter requests that arrive over the protocol model: the client sends raw console
 * text and a filter kind, and this host runs the IDE's stack-trace and console filters over that
 * text. The applyFilter handler computes result items in a non-blocking read action and replies
 * with highlighter or hyperlink models, each stamped with a fresh id from a shared counter. The
 * navigate handler recomputes the items for the same text, rebuilds each model with the id the
 * client sent back, and opens the first item whose model equals the requested hyperlink. Both
 * handlers are registered once on the UI thread and stop running when the service lifetime ends.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel
import java.util.concurrent.atomic.AtomicLong

class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
  /**
   * Shared id source for every applyFilter call; navigate never draws from it and instead reuses
   * the id carried by the client's hyperlink.
   */
  private val idCounter = AtomicLong()

  init {
    // Handlers are bound under serviceLifetime, so they are dropped when the service is disposed.
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {
    val model = session.protocolModel.filterProviderModel
    // No earlier results are kept, so a hyperlink is found only if the filters produce the same
    // item again, with equal offsets and attributes; otherwise the UI step receives null and
    // nothing is opened.
    model.navigate.advise(serviceLifetime) { args ->
      ReadAction
        .nonBlocking<Filter.ResultItem?> { calculateItems(args.text, args.filterKind).find { it.createModel(args.hyperlink.id) == args.hyperlink } }
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .finishOnUiThread(ModalityState.any()) { it?.hyperlinkInfo?.navigate(session.project) }
        .submit(AppExecutorUtil.getAppExecutorService())
    }
    // The RdTask is returned at once and filled later from the background read action; a failure
    // inside the computation is logged and answered with an empty list.
    model.applyFilter.set { _, args ->
      val task = RdTask<List<FilterHighlighterModelBase>>()
      ReadAction
        .nonBlocking {
          // Every item takes an id before the null check, so dropped items still consume one: with
          // the counter at 10 and three items where the second yields null, the reply carries ids
          // 10 and 12.
          val result = runCatching { calculateItems(args.text, args.filterKind).mapNotNull { item -> item.createModel(idCounter.getAndIncrement()) } }
            .getOrLogException(LOG) ?: emptyList()
          task.set(result)
        }
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .submit(AppExecutorUtil.getAppExecutorService())
      task
    }
  }

  private fun calculateItems(documentText: String, filterKind: FilterKind): List<Filter.ResultItem> {
    val document = DocumentImpl(documentText, true)
    document.setReadOnly(true)
    val filter = createFilter(filterKind)
    val result = mutableListOf<Filter.ResultItem>()
    (0 until document.lineCount).forEach { line ->
      val lineStart = document.getLineStartOffset(line)
      // The second argument is the document offset where this line's text ends, e.g. a line
      // starting at 40 with 12 characters passes 52, so filters can turn positions inside the line
      // into document offsets.
      val lineText = EditorHyperlinkSupport.getLineText(document, line, true)
      filter.applyFilter(lineText, lineStart + lineText.length)?.let {
        result.addAll(it.resultItems)
      }
    }
    // The heavy pass runs once over the whole document after all lines are done, so its items are
    // appended after the per-line items.
    if (filter.shouldRunHeavy()) {
      filter.applyHeavyFilter(document, 0, 0) {
        result.addAll(it.resultItems)
      }
    }
    return result
  }

  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val project = session.project
    // All enables both groups, StackTrace only the stack filters, Console only the console
    // providers; stack filters come first in the composite.
    val includeStackFilters = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
    val includeConsoleFilters = filterKind == FilterKind.Console || filterKind == FilterKind.All

    val stackFilters = if (includeStackFilters) AnalyzeStacktraceUtil.EP_NAME.getExtensions(project) else emptyList()
    val consoleFilters = if (includeConsoleFilters) ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMap { it.getDefaultFilters(project).toList() } else emptyList()

    return CompositeFilter(project, stackFilters + consoleFilters)
  }

  private fun Filter.ResultItem.createModel(id: Long): FilterHighlighterModelBase? {
    val scheme = EditorColorsManager.getInstance().globalScheme
    // Any followed-hyperlink attributes select the standard followed key whatever their value;
    // otherwise the key comes from tryRecoverKey with the global scheme and the item's attributes,
    // and may be null.
    val textAttrKey = followedHyperlinkAttributes?.let { CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES }
                      ?: tryRecoverKey(scheme, highlightAttributes)
    val linkInfo = hyperlinkInfo
    return when {
      // A plain highlight can only be sent as a text-attributes key, so an item without one is
      // logged with its attributes and dropped.
      linkInfo == null -> {
        if (textAttrKey == null) {
          LOG.warn(decodeString(-1033224810 - -(-2289).toChar().code, 1033224810 - (-5968).toChar().code, 15825921336238L.toInt()) + highlightAttributes)
          null
        } else {
          val model = textAttrKey.toModel()
          val props = BackendHighlighterRegistrationsHost.createDefaultProperties(textAttrKey)
          FilterHighlighterModel(model, id, props, highlightStartOffset, highlightEndOffset)
        }
      }
      else -> {
        // Hyperlinks always produce a model, falling back to the standard hyperlink key when no
        // key was found.
        val occurrenceNavigation = linkInfo.includeInOccurenceNavigation()
        val keyToUse = textAttrKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES
        val model = keyToUse.toModel()
        val props = BackendHighlighterRegistrationsHost.createDefaultProperties(keyToUse)
        FilterHyperlinkModel(occurrenceNavigation, model, id, props, highlightStartOffset, highlightEndOffset)
      }
    }
  }

  companion object {
    /**
     * Built once when the class loads; decodedStrings caches decoded entries by the same index and
     * has the same 11 slots.
     */
    private val encodedStrings: Array<String?> = decodeStringTable()
    private val decodedStrings = arrayOfNulls<String>(11)
    private val LOG = Logger.getInstance(BackendConsoleFilterHost::class.java)

    // Builds the encoded string table from two runs of length-prefixed entries.
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(11)
      var count = 0
      // In each run the first entry's length comes from the triple and every later entry is
      // preceded by one character holding its length; each character is XORed with the run's key
      // combined with a key that repeats every seven positions.
      for ((segment, firstLength, segmentKey) in listOf(Triple("", 7, 21), Triple("", 0x13, 61))) {
        var position = 0
        var entryLength = firstLength
        while (true) {
          val chars = segment.substring(position, position + entryLength).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (segmentKey xor tableKey(j % 7))).toChar()
          }
          table[count++] = String(chars).intern()
          position += entryLength
          if (position >= segment.length) break
          entryLength = segment[position].code
          position++
        }
      }
      return table
    }

    /**
     * Supplies the seven repeating values used for positions j % 7 in decodeStringTable.
     */
    private fun tableKey(index: Int): Int = when (index) {
      0 -> 111; 1 -> 6; 2 -> 38; 3 -> 90; 4 -> 7; 5 -> 118
      else -> 122
    }

    // Decodes and caches one entry of the encoded string table.
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The three arguments and a constant are folded into a 16-bit index, which must fall within
      // 0..10 for both arrays; a cached entry is returned without decoding again.
      val index = (selector xor salt xor 0x570e) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first character, passed through substitution, gives a shift taken off the low and
      // second bytes of seed xor salt, wrapped into 0..255 to form separate keys for even and odd
      // positions.
      val shift = substitution(chars[0].code and 0xff)
      val mixed = seed xor salt
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Each key rotates right by three within eight bits and mixes in the character just
          // decoded, e.g. a key of 0x0B rotates to 0x61 before the XOR, so each character depends
          // on those before it with the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Fixed one-to-one lookup from a byte value to another byte value; callers mask the input to
     * 0..255, and 255 falls through to the last branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 10; 1 -> 149; 2 -> 33; 3 -> 34; 4 -> 197; 5 -> 0; 6 -> 49; 7 -> 130
      8 -> 183; 9 -> 251; 10 -> 233; 11 -> 143; 12 -> 20; 13 -> 90; 14 -> 13; 15 -> 135
      16 -> 32; 17 -> 65; 18 -> 88; 19 -> 115; 20 -> 75; 21 -> 157; 22 -> 167; 23 -> 95
      24 -> 242; 25 -> 25; 26 -> 189; 27 -> 121; 28 -> 86; 29 -> 195; 30 -> 43; 31 -> 106
      32 -> 116; 33 -> 244; 34 -> 173; 35 -> 232; 36 -> 41; 37 -> 50; 38 -> 188; 39 -> 205
      40 -> 19; 41 -> 170; 42 -> 163; 43 -> 186; 44 -> 142; 45 -> 254; 46 -> 111; 47 -> 124
      48 -> 139; 49 -> 145; 50 -> 226; 51 -> 117; 52 -> 238; 53 -> 159; 54 -> 12; 55 -> 193
      56 -> 66; 57 -> 54; 58 -> 223; 59 -> 199; 60 -> 175; 61 -> 103; 62 -> 133; 63 -> 96
      64 -> 110; 65 -> 208; 66 -> 200; 67 -> 77; 68 -> 108; 69 -> 219; 70 -> 3; 71 -> 246
      72 -> 161; 73 -> 144; 74 -> 44; 75 -> 18; 76 -> 218; 77 -> 168; 78 -> 39; 79 -> 119
      80 -> 194; 81 -> 17; 82 -> 172; 83 -> 180; 84 -> 171; 85 -> 6; 86 -> 69; 87 -> 129
      88 -> 201; 89 -> 190; 90 -> 198; 91 -> 210; 92 -> 109; 93 -> 140; 94 -> 68; 95 -> 229
      96 -> 249; 97 -> 81; 98 -> 48; 99 -> 237; 100 -> 94; 101 -> 146; 102 -> 217; 103 -> 21
      104 -> 165; 105 -> 14; 106 -> 241; 107 -> 148; 108 -> 182; 109 -> 230; 110 -> 28; 111 -> 181
      112 -> 24; 113 -> 92; 114 -> 255; 115 -> 100; 116 -> 60; 117 -> 252; 118 -> 16; 119 -> 42
      120 -> 113; 121 -> 240; 122 -> 250; 123 -> 138; 124 -> 76; 125 -> 46; 126 -> 234; 127 -> 221
      128 -> 112; 129 -> 211; 130 -> 40; 131 -> 147; 132 -> 114; 133 -> 45; 134 -> 107; 135 -> 216
      136 -> 203; 137 -> 83; 138 -> 51; 139 -> 150; 140 -> 225; 141 -> 105; 142 -> 176; 143 -> 128
      144 -> 243; 145 -> 85; 146 -> 72; 147 -> 202; 148 -> 160; 149 -> 136; 150 -> 162; 151 -> 59
      152 -> 154; 153 -> 38; 154 -> 228; 155 -> 253; 156 -> 26; 157 -> 222; 158 -> 82; 159 -> 36
      160 -> 7; 161 -> 174; 162 -> 97; 163 -> 58; 164 -> 78; 165 -> 30; 166 -> 98; 167 -> 123
      168 -> 84; 169 -> 35; 170 -> 71; 171 -> 91; 172 -> 166; 173 -> 220; 174 -> 118; 175 -> 248
      176 -> 235; 177 -> 137; 178 -> 125; 179 -> 158; 180 -> 15; 181 -> 79; 182 -> 131; 183 -> 31
      184 -> 155; 185 -> 80; 186 -> 206; 187 -> 57; 188 -> 56; 189 -> 74; 190 -> 1; 191 -> 93
      192 -> 224; 193 -> 102; 194 -> 127; 195 -> 73; 196 -> 209; 197 -> 4; 198 -> 132; 199 -> 177
      200 -> 141; 201 -> 53; 202 -> 23; 203 -> 236; 204 -> 5; 205 -> 2; 206 -> 239; 207 -> 213
      208 -> 9; 209 -> 187; 210 -> 245; 211 -> 55; 212 -> 134; 213 -> 196; 214 -> 61; 215 -> 122
      216 -> 153; 217 -> 63; 218 -> 52; 219 -> 184; 220 -> 204; 221 -> 179; 222 -> 101; 223 -> 191
      224 -> 87; 225 -> 62; 226 -> 231; 227 -> 178; 228 -> 207; 229 -> 64; 230 -> 164; 231 -> 67
      232 -> 70; 233 -> 212; 234 -> 227; 235 -> 247; 236 -> 126; 237 -> 104; 238 -> 37; 239 -> 192
      240 -> 214; 241 -> 11; 242 -> 99; 243 -> 169; 244 -> 152; 245 -> 89; 246 -> 29; 247 -> 47
      248 -> 8; 249 -> 120; 250 -> 156; 251 -> 151; 252 -> 27; 253 -> 22; 254 -> 215
      else -> 185
    }
  }
}
