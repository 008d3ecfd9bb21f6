/*
 * Extracts a bank name, a VND amount and a payment code from the text of a bank notification.
 * Every input goes through norm first, so all later regexes and hint lists are written in
 * upper-case, unaccented form. parse first tries the strict plus-sign extractor for the amount. If
 * that finds nothing, it falls back to pickAmount, which scores candidates from three regex tiers
 * and keeps the best. The code comes from the first of several notation patterns that matches, in
 * a fixed order, and is then stripped of an LK…24H wrapper and of non-alphanumerics.
 */
package com.evdatra.cfmlk24h.parse

import com.evdatra.cfmlk24h.data.ParseResult
import java.text.Normalizer
import kotlin.math.max
import kotlin.math.min

object BankMessageParser {

    /**
     * One possible amount: v is the parsed value, start and end are its match span in the
     * normalized text, and ctx is the surrounding text used for scoring.
     */
    private data class Cand(val v: Long, val start: Int, val end: Int, val score: Int, val ctx: String)

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex removes
     * those marks. So "nhận được" becomes "NHAN DUOC".
     */
    private fun norm(s: String): String {
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
        return n.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "").uppercase()
    }

    fun containsAnyBankKeyword(raw: String, bankKeywordsCsv: String): Boolean {
        val txt = norm(raw)
        val kws = bankKeywordsCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // A blank or comma-only CSV never matches, rather than matching everything.
        if (kws.isEmpty()) return false
        return kws.any { txt.contains(norm(it)) }
    }

    fun looksLikeMoneyNotification(raw: String): Boolean {
        val txt = norm(raw)
        // The input is normalized before any test, so these checks ignore case and accents; the
        // word tests below are plain substring checks.
        if (Regex("\\b(VND|VNĐ|DONG)\\b").containsMatchIn(txt)) return true
        if (txt.contains("₫")) return true
        // Common bank words
        if (txt.contains("GHI CO") || txt.contains("CREDIT") || txt.contains("NHAN") || txt.contains("NHAN DUOC") || txt.contains("CONG") || txt.contains("PS") || txt.contains("BIEN DONG") || txt.contains("BIENDONG") || txt.contains("GIAO DICH")) {
            return true
        }
        // Currency-ish hints without exact unit
        if (Regex("\\b[0-9][0-9.,]{2,}\\s*Đ(?![0-9A-Z])").containsMatchIn(txt)) return true
        if (Regex("\\b[0-9][0-9.,]{2,}\\s*₫").containsMatchIn(txt)) return true
        if (Regex("\\b[0-9][0-9.,]{2,}\\s*D(?![0-9A-Z])").containsMatchIn(txt)) return true
        return false
    }

    /**
     * Dedicated parser for messages like:
     * - "+252,426đ..."
     * - "+252.426đ..."
     * - "+252426VND ..."
     */
    fun extractIncomingPlusAmountVnd(raw: String): Long? {
        val txt = norm(raw)
        return extractIncomingPlusAmountVndNorm(txt)
    }

    /**
     * Expects text already passed through norm. For "+252,426đ" the first pattern matches "+",
     * "252,426" and "Đ", giving 252426.
     */
    private fun extractIncomingPlusAmountVndNorm(txt: String): Long? {

        // Prefer explicit +<amount><unit>
        val rPlusCur = Regex("([+＋])\\s*([0-9][0-9.,\\s]{2,})\\s*(VND|VNĐ|DONG|Đ|₫|D)(?![0-9A-Z])")
        rPlusCur.find(txt)?.let { m ->
            val digits = m.groupValues[2].replace(Regex("[^0-9]"), "")
            // If fewer than four digits remain, the match is ignored and the next tier is tried; a
            // digit run too long for a Long returns null.
            if (digits.length >= 4) return digits.toLongOrNull()
        }

        // Only accept +<amount> when it looks like a money notification
        if (looksLikeMoneyNotification(txt)) {
            // Without a unit, a bare +number is trusted only when the text also looks like a money
            // message.
            val rPlus = Regex("([+＋])\\s*([0-9][0-9.,\\s]{2,})\\b")
            rPlus.find(txt)?.let { m ->
                val digits = m.groupValues[2].replace(Regex("[^0-9]"), "")
                if (digits.length >= 4) return digits.toLongOrNull()
            }
        }

        return null
    }

    /**
     * Takes up to 36 characters on each side, clamped to the text bounds. For a 40-character text
     * and a match at 10..20, the whole text is returned.
     */
    private fun ctxAround(txt: String, start: Int, end: Int): String {
        val a = max(0, start - 36)
        val b = min(txt.length, end + 36)
        return txt.substring(a, b)
    }

    /**
     * Hint lists are matched as substrings of each candidate's context, so short entries such as
     * "+", "-" and "PS" can match inside other words or numbers.
     */
    private fun pickAmount(txt: String): Long? {
        val creditHints = listOf("GHI CO", "CREDIT", "NHAN DUOC", "NHAN", "CONG", "VAO", "INCREASE", "RECEIVED", "+")
        val moneyHints = listOf("SO TIEN", "AMOUNT", "TIEN", "GIAO DICH", "GD", "PS")
        val balanceHints = listOf("SO DU", "SODU", "BALANCE", "DU CUOI", "AVAILABLE", "CURRENT BALANCE")
        val debitHints = listOf("GHI NO", "DEBIT", "TRU", "CHI", "OUT", "-")

        // The same number can be added several times by different patterns. Each copy is scored
        // separately, and the highest-scoring copy wins.
        val cands = mutableListOf<Cand>()

        // Strong patterns: explicit money labels with optional sign
        val labeledPatterns = listOf(
            Regex("\\b(SO\\s*TIEN|AMOUNT|TIEN\\s*VAO|TIEN\\s*NHAN|GHI\\s*CO|CREDIT|PS)\\b[\\t \\n]*[:=\\-]*[\\t \\n]*([+＋\\-]?)\\s*([0-9][0-9.,\\s]{2,})\\s*(VND|VNĐ|Đ|₫|DONG|D)?(?![0-9A-Z])"),
            Regex("\\b(GHI\\s*CO|CREDIT|NHAN\\s*DUOC|NHAN|CONG|VAO)\\b[^0-9+＋\\-]{0,25}([+＋\\-]?)\\s*([0-9][0-9.,\\s]{2,})\\b")
        )

        for (r in labeledPatterns) {
            r.findAll(txt).forEach { m ->
                val sign = (m.groupValues.getOrNull(2)?.trim() ?: "").replace("＋", "+")
                val amt = m.groupValues.getOrNull(3)?.replace(Regex("[^0-9]"), "") ?: ""
                // Values under four digits are skipped in all three tiers.
                if (amt.length < 4) return@forEach
                val v = amt.toLongOrNull() ?: return@forEach
                val c = ctxAround(txt, m.range.first, m.range.last + 1)
                // Labeled matches start at base 40 and get the +80 label bonus. For "SO TIEN:
                // +500,000 VND" the score is 40+80+30 (sign)+40 ("+" credit hint)+25 (money hint)
                // = 215.
                addCandidate(cands, creditHints, moneyHints, balanceHints, debitHints, v, m.range.first, m.range.last + 1, 40, c, sign, true)
            }
        }

        // Weaker patterns: plain amount + currency
        val rCur = Regex("([+＋\\-]?)\\s*([0-9][0-9.,\\s]{2,})\\s*(VND|VNĐ|Đ|₫|DONG|D)(?![0-9A-Z])")
        rCur.findAll(txt).forEach { m ->
            val sign = m.groupValues[1].replace("＋", "+")
            val amt = m.groupValues[2].replace(Regex("[^0-9]"), "")
            if (amt.length < 4) return@forEach
            val v = amt.toLongOrNull() ?: return@forEach
            val c = ctxAround(txt, m.range.first, m.range.last + 1)
            // Unit-only matches start at base 10 with no label bonus. The same "+500,000 VND"
            // scores 105 here, so the labeled copy outranks it.
            addCandidate(cands, creditHints, moneyHints, balanceHints, debitHints, v, m.range.first, m.range.last + 1, 10, c, sign, false)
        }

        // Fallback: large numbers with strong money hints nearby
        val rNum = Regex("\\b([0-9][0-9.,]{3,})\\b")
        rNum.findAll(txt).forEach { m ->
            val amt = m.groupValues[1].replace(Regex("[^0-9]"), "")
            if (amt.length < 4) return@forEach
            val v = amt.toLongOrNull() ?: return@forEach
            val c = ctxAround(txt, m.range.first, m.range.last + 1)
            // Bare numbers are kept only when credit or money words, or a currency token, appear
            // within the context window.
            val hasMoney = creditHints.any { c.contains(it) } || moneyHints.any { c.contains(it) } || Regex("\\b(VND|VNĐ|DONG|Đ)\\b").containsMatchIn(c)
            if (!hasMoney) return@forEach
            addCandidate(cands, creditHints, moneyHints, balanceHints, debitHints, v, m.range.first, m.range.last + 1, 0, c, "", false)
        }

        // There are no candidates, so nothing was found that looks like an amount.
        if (cands.isEmpty()) return null

        // Safety: if best candidate is likely a balance field, ignore it
        val best = cands.sortedWith(compareByDescending<Cand> { it.score }.thenBy { kotlin.math.abs(it.v) }).first()
        val bestCtx = best.ctx
        // Rejects the winner when its context mentions a balance but no credit or money words,
        // even if its score is high.
        val isBalanceOnly = balanceHints.any { h -> bestCtx.contains(h) } && !creditHints.any { h -> bestCtx.contains(h) } && !moneyHints.any { h -> bestCtx.contains(h) }
        if (isBalanceOnly) return null

        // Low-quality candidates should not be accepted
        if (best.score < 5) return null
        return best.v
    }

    private fun scoreWithContext(
        creditHints: List<String>,
        moneyHints: List<String>,
        balanceHints: List<String>,
        debitHints: List<String>,
        c: String,
        hasLabel: Boolean,
        sign: String,
        value: Long
    ): Int {
        var sc = 0
        // Sign and label bonuses are only ever set by the labeled and currency tiers; the
        // bare-number tier passes no sign.
        if (hasLabel) sc += 80
        if (sign == "+") sc += 30
        if (sign == "-") sc -= 90

        val hasCredit = creditHints.any { c.contains(it) }
        val hasMoney = moneyHints.any { c.contains(it) }
        val hasBalance = balanceHints.any { c.contains(it) }
        val hasDebit = debitHints.any { c.contains(it) }

        if (hasCredit) sc += 40
        if (hasMoney) sc += 25
        if (hasDebit) sc -= 70
        if (hasBalance) sc -= 120

        // Penalize year-like numbers near dates (DD/MM/YYYY etc.)
        if (Regex("(\\b\\n?\\n?\\n?)(\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}|\\d{4}[/-]\\d{1,2}[/-]\\d{1,2})").containsMatchIn(c)) {
            if (value in 1900 until 2100) sc -= 160
        }

        // Penalize years
        if (value in 1900 until 2100 && !hasMoney && !hasCredit) sc -= 60

        // Penalize very small numbers without money context
        if (value in 1..5000 && !hasLabel && !hasMoney && !hasCredit) sc -= 120

        return sc
    }

    private fun addCandidate(
        cands: MutableList<Cand>,
        creditHints: List<String>,
        moneyHints: List<String>,
        balanceHints: List<String>,
        debitHints: List<String>,
        value: Long,
        start: Int,
        end: Int,
        baseScore: Int,
        ctx: String,
        sign: String = "",
        labeled: Boolean = false
    ) {
        // Zero (for example from "0000") and negative values are never added.
        if (value <= 0) return
        val score = baseScore + scoreWithContext(creditHints, moneyHints, balanceHints, debitHints, ctx, labeled, sign, value)
        cands.add(Cand(value, start, end, score, ctx))
    }

    /**
     * Parse a bank notification.
     * Returns null if no amount can be found in the message.
     */
    fun parse(raw: String, bankKeywordsCsv: String, requirePrefix: String): ParseResult? {
        val txt = norm(raw)

        val kws = bankKeywordsCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // Returns the first configured keyword found in the text, or null when none matches.
        val bank = kws.firstOrNull { kw -> txt.contains(norm(kw)) }

        // Prefer dedicated +<amount><unit> parse first
        val amount = extractIncomingPlusAmountVndNorm(txt) ?: pickAmount(txt) ?: return null

        // Extract code from many common notation styles
        // 1) LK.........-24H / #LK......24H
        val code0 = Regex("#?LK[\\s\\-_]*([A-Z0-9]{4,50})[\\s\\-_]*24H").find(txt)?.groupValues?.get(1)
        // Same wrapper written with the LK24H marker in front of the code.
        val code0b = Regex("\\bLK24H[\\s\\-_]*#?([A-Z0-9]{4,50})\\b").find(txt)?.groupValues?.get(1)
        // 2) #XXXX... (short code)
        val code1 = Regex("#([A-Z0-9]{4,80})").find(txt)?.groupValues?.get(1)
        // 3) prefix-XXXX
        val prefixN = norm(requirePrefix)
        // A blank prefix disables this pattern, and Regex.escape makes the prefix match literally.
        val code2 = if (prefixN.isNotBlank()) {
            Regex("\\b" + Regex.escape(prefixN) + "[-_ ]?([A-Z0-9]{4,50})\\b").find(txt)?.groupValues?.get(1)
        } else null

        // 4) MA: / Mã / MÃ / MA-
        val code3 = Regex("\\bMA\\s*[:\\-]?\\s*([A-Z0-9]{4,50})\\b").find(txt)?.groupValues?.get(1)

        // 5) ND: / NOI DUNG / NOIDUNG / NOI DUNG CK
        val code4 = Regex("\\b(ND|NOI\\s*DUNG|NOIDUNG|NOI\\s*DUNG\\s*CK|NOIDUNGCK)\\s*[:\\-]?\\s*([A-Z0-9]{4,50})\\b").find(txt)?.groupValues?.get(2)

        // 6) ORDER / DON HANG / DONHANG / CODE
        val code5 = Regex("\\b(ORDER|DON\\s*HANG|DONHANG|DH|CODE|REF)\\s*[:\\-#]?\\s*([A-Z0-9]{4,50})\\b").find(txt)?.groupValues?.get(2)

        // 7) 8-hex short code in text (AD4E3AC0)
        val code6 = Regex("\\b([0-9A-F]{8})\\b").findAll(txt)
            .map { it.groupValues[1] }
            .firstOrNull { it.any { ch -> ch in 'A'..'F' } }

        // Precedence follows the order of the elvis chain. When no pattern matches, the code is
        // the empty string, not null.
        var code = (code0 ?: code0b ?: code1 ?: code2 ?: code3 ?: code4 ?: code5 ?: code6)?.trim().orEmpty()

        // Clean code: if matched LK wrapper, strip it
        // - If started with LK and ended with 24H, strip both
        val m0 = Regex("^LK[\\s\\-_]*([A-Z0-9]{4,50})[\\s\\-_]*24H$").find(code)
        // A code such as "LKABCD24H" captured by the # pattern is unwrapped to "ABCD".
        if (m0 != null) {
            code = m0.groupValues[1]
        } else {
            // Fallback for wrapped codes whose middle does not fit the four-or-more alphanumeric
            // shape.
            if (code.startsWith("LK") && code.endsWith("24H") && code.length >= 6) {
                code = code.removePrefix("LK").removeSuffix("24H")
            }
        }

        code = code.uppercase()
        // Removes any character outside A–Z and 0–9.
        code = code.replace(Regex("[^A-Z0-9]"), "")

        // The bank may be null and the code may be empty, but the amount is always present here.
        return ParseResult(bank, amount, code)
    }
}
