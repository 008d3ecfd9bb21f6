/*
 * Tests BankMessageParser on sample texts: amount extraction, order-code extraction with the shop
 * prefix LK24H, and the bank-keyword and money-word checks that the listener's auto mode uses.
 */
package com.evdatra.cfmlk24h

import com.evdatra.cfmlk24h.parse.BankMessageParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BankMessageParserTest {
    private val kws = "Vietcombank,VCB,Techcombank,MB Bank"
    /**
     * Every parse call uses this keyword list and the prefix LK24H.
     */
    private fun parse(s: String) = BankMessageParser.parse(s, kws, "LK24H")

    @Test fun amounts() {
        assertEquals(252426L, BankMessageParser.extractIncomingPlusAmountVnd("TK 01 +252,426đ luc 10:00"))
        // Only a plus sign counts as incoming: the same amount with a minus sign gives null.
        assertNull(BankMessageParser.extractIncomingPlusAmountVnd("TK 01 -252,426đ luc 10:00"))
        assertEquals(1250000L, parse("Techcombank: So tien: 1,250,000 VND. So du: 9,000,000 VND")?.amountVnd)
        assertEquals(300000L, parse("MB Bank: Ghi co 300.000 vao tai khoan")?.amountVnd)
        assertEquals(75000L, parse("VCB: GD 75,000 tai quay")?.amountVnd) // bare number with a money word
        // A balance line, or a date with no credited amount, gives no message at all.
        assertNull(parse("Vietcombank: So du tai khoan 12.000.000 VND"))
        assertNull(parse("Vietcombank: Lich hop ngay 16/12/2026"))
        assertEquals("Techcombank", parse("Techcombank: +500.000 VND")?.bankHint)
    }

    @Test fun orderCodes() {
        val codes = listOf(
            "ND: LK24H-AB12CD" to "AB12CD",
            "ND #LKQW34ER24H" to "QW34ER",
            "ma: XY98ZT" to "XY98ZT",
            "noi dung DH778899" to "DH778899",
            "don hang: 5566AA" to "5566AA",
            "thanh toan AD4E3AC0 shop" to "AD4E3AC0",
            "chuyen tien an trua" to "",
        )
        for ((text, code) in codes) assertEquals(text, code, parse("Vietcombank +150.000 VND $text")?.orderCode)
    }

    @Test fun moneyAndBankKeywords() {
        assertTrue(BankMessageParser.looksLikeMoneyNotification("TK 0123 500.000 VND"))
        assertTrue(BankMessageParser.looksLikeMoneyNotification("TK 0123 500.000đ"))
        assertFalse(BankMessageParser.looksLikeMoneyNotification("Hẹn gặp lúc 10 giờ"))
        // Matching ignores case and Vietnamese diacritics: the accented text matches the plain
        // keyword.
        assertTrue(BankMessageParser.containsAnyBankKeyword("Ngân hàng Vietcombank", "ngan hang"))
        // A keyword list made only of blanks and commas matches nothing.
        assertFalse(BankMessageParser.containsAnyBankKeyword("Vietcombank", " , "))
    }
}
