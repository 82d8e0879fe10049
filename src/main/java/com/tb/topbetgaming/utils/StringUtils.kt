/*
 * Gathers string helpers and request and response holders in one object. It turns tracking strings
 * into query fragments, builds random alphanumeric strings, gives Unix time in seconds, hashes
 * strings to MD5 hex and supplies fixed URL-prefix patterns for social and messaging hosts. The
 * helpers share no state and need no call order.
 */
package com.tb.topbetgaming.utils

import okio.ByteString.Companion.encodeUtf8
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

object StringUtils {
    // A plain UUID is taken as a bare fbclid value; anything else is turned from "key:value" into "key=value".
    fun String.convertToKeyValueFormat(): String {
        // The parsed UUID is thrown away, since the parse only tests the shape, and a failure
        // picks the key:value branch. For example, "[fbclid]:abc" gives "&fbclid=abc" and "a:b:c"
        // gives "&a=b=c", because every colon is replaced.
        try {
            UUID.fromString(this)
        } catch (ignored: IllegalArgumentException) {
            val keyValue = this.replace("[fbclid]:", "fbclid=", false)
            return "&" + keyValue.replace(":", "=", false)
        }
        return "&fbclid=$this"
    }

    fun generateRandomString(length: Int): String {
        // The pool holds 62 characters, and a length of zero or less gives an empty string because
        // the range is empty.
        val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..length)
            .map { charPool.random() }
            .joinToString("")
    }





    fun getCurrentTenDigitTimestamp(): Long {
        // Integer division drops the milliseconds, so 1700000000999 becomes 1700000000.
        return System.currentTimeMillis() / 1000
    }

    fun getCurrentTenDigitTimestampNew(): Long {
        return System.currentTimeMillis() / 1000
    }


    data class GeneralRequestModel(
        val language : Int,
        val random : String,
        val signature : String? = null,
        val timestamp : Long? = null
    )

    /**
     * Each pattern is anchored at the start and allows an optional http or https scheme and www
     * prefix. Only the wa.me entry also requires a trailing slash.
     */
    private val regexList = listOf(
        "^(https?://)?(www\\.)?telegram\\.org",
        "^(https?://)?(www\\.)?telegram\\.me",
        "^(https?://)?(www\\.)?username\\.t\\.me",
        "^(https?://)?(www\\.)?t\\.me",
        "^(https?://)?(www\\.)?facebook\\.com",
        "^(https?://)?(www\\.)?fb\\.com",
        "^(https?://)?(www\\.)?messenger\\.com",
        "^(https?://)?(www\\.)?m\\.me",
        "^(https?://)?(www\\.)?instagram\\.com",
        "^(https?://)?(www\\.)?whatsapp\\.com",
        "^(https?://)?(www\\.)?wa\\.me/",
        "^(https?://)?(www\\.)?ig\\.me",
        "^(https?://)?(www\\.)?zalo\\.me",
        "^(https?://)?(www\\.)?zaloapp\\.com",
        "^(https?://)?(www\\.)?chat\\.zalo\\.me",
        "^(https?://)?(www\\.)?line\\.me",
        "^(https?://)?(www\\.)?line-apps\\.com",
        "^(https?://)?(www\\.)?lin\\.ee"
    )

    fun getRegexList(): List<String> {
        return regexList
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun String.toMd5(): String {
        // The digest is 16 bytes, and %02x prints a Byte as unsigned, so -1 becomes "ff" and the
        // result is always 32 lowercase hex characters.
        val bytes = MessageDigest.getInstance("MD5").digest(encodeUtf8().toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }




    class CustomerServiceTypeListRequestResult(
        val data: List<SocialMediaType>,
        val code: Int,
        val msg: String,
        val msgCode: Int,
        val serviceNowTime: String
    )

    data class SocialMediaType(
        val typeID: Int,
        val typeName: String
    )




    data class GetCustomerServiceListRequestResult(
        val code: String,
        val msg: String,
        val msgCode: Int,
        val serviceNowTime: String,
        val data: List<SocialMediaItem>
    )

    data class SocialMediaItem(
        val typeID: Int,
        val name: String,
        val url: String,
        val sort: Int
    )




    data class GetCustomerServiceListRequest(
        val timestamp: Long,
        val random: String,
        val signature: String,
        val typeId: Int
    )



    data class CustomerServiceRequestBodyNew(
        val language: Int,
        val random: String,
        val typeId: Int
    )



    /**
     * Every field is nullable, and data is a var, so it can be replaced after the object is built.
     */
    data class CustomerServiceGroupRequestResult(
        val code: String?,
        val msg: String?,

        val msgCode: Int?,
        val serviceNowTime: String?,
        var data: CustomerServiceGroup?
    )



    data class CustomerServiceGroup(
        val mainTitle: String?,
        val subTitle: String?,
        val url: String?,
        val status: Int?,
        val imageUrl: String?
    )



    data class JsonUrls(val data: List<String>)

    data class JsonUrl(
        val url : String?
    )





}
