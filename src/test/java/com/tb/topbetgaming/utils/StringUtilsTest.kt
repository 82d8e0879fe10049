/*
 * Unit-tests StringUtils without Android: key-value conversion, random strings, second-based
 * timestamps, the chat-link patterns and the MD5 helper.
 */
package com.tb.topbetgaming.utils

import com.tb.topbetgaming.utils.StringUtils.convertToKeyValueFormat
import com.tb.topbetgaming.utils.StringUtils.toMd5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StringUtilsTest {
    @Test
    fun convertToKeyValueFormatTakesUuidsAsFbclidAndTurnsColonsIntoEquals() {
        val uuid = "123e4567-e89b-12d3-a456-426614174000"
        // A whole UUID becomes the fbclid value, a bracketed key loses its brackets, and every
        // colon, not just the first, turns into an equals sign, so a:b:c gives a=b=c.
        assertEquals("&fbclid=$uuid", uuid.convertToKeyValueFormat())
        assertEquals("&fbclid=abc", "[fbclid]:abc".convertToKeyValueFormat())
        assertEquals("&a=b=c", "a:b:c".convertToKeyValueFormat())
    }

    @Test
    fun generateRandomStringDrawsLettersAndDigits() {
        val random = StringUtils.generateRandomString(64)
        assertEquals(64, random.length)
        assertTrue(random, random.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' })
        // Zero length gives an empty string rather than an error.
        assertEquals("", StringUtils.generateRandomString(0))
    }

    @Test
    fun timestampsAreWholeSecondsNow() {
        // Dividing by 1000 puts the bounds in whole seconds, so a millisecond stamp would fall far
        // above the range.
        val before = System.currentTimeMillis() / 1000
        val stamps = listOf(StringUtils.getCurrentTenDigitTimestamp(), StringUtils.getCurrentTenDigitTimestampNew())
        val after = System.currentTimeMillis() / 1000
        stamps.forEach { assertTrue("$it", it in before..after) }
    }

    @Test
    fun regexListMatchesEachChatFamilyAndNoOrdinarySite() {
        val patterns = StringUtils.getRegexList().map { Regex(it) }
        for (link in listOf(
            "https://t.me/x", "https://telegram.me/x", "https://facebook.com/x", "https://fb.com/x",
            "https://messenger.com/t/x", "https://m.me/x", "https://www.instagram.com/x", "https://ig.me/x",
            "https://whatsapp.com/x", "https://wa.me/123", "https://zalo.me/1", "https://chat.zalo.me/1",
            "https://line.me/R/x", "https://lin.ee/x"
        )) {
            assertTrue(link, patterns.any { it.containsMatchIn(link) })
        }
        // A chat host that appears only in the path of another site must not match.
        assertTrue(patterns.none { it.containsMatchIn("https://example.com/t.me") })
    }

    @Test
    fun toMd5GivesLowercaseHex() {
        // This is the standard MD5 digest of hello in lowercase hex, so an uppercase or otherwise
        // formatted result fails.
        assertEquals("5d41402abc4b2a76b9719d911017c592", "hello".toMd5())
    }
}
