/*
 * Turns a JSON string into a MetaMailRuBill, or null when the text is not valid JSON or lacks a
 * required field. The public parse delegates to the private parseBill, catches the JSONException
 * it raises, and logs a warning that includes the raw input. Seven fields are mandatory and read
 * with throwing getters, and the remaining fields are optional and default to null.
 */
package ru.pelraro.mailbox.cmd.server.parser

import org.json.JSONException
import org.json.JSONObject
import ru.pelraro.mailbox.content.MetaMailRuBill
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

@LogConfig(logTag = "MetaMailRuBillParser", logLevel = Level.D)
public object MetaMailRuBillParser {
    private val log = Log.getLog(MetaMailRuBillParser::class.java)

    public fun parse(jsonString: String): MetaMailRuBill? {
        try {
            return parseBill(jsonString)
        } catch (e: JSONException) {
            log.w("Parsing MetaMailRuBill failed: " + jsonString, e)
            return null
        }

    }

    private fun parseBill(s: String): MetaMailRuBill {
        val jsonObject = JSONObject(s)
        // Each get call throws JSONException when its key is absent or cannot be converted to the
        // requested type, which aborts the whole bill and makes parse return null.
        val skinId = jsonObject.getString("skin")
        val enabled = jsonObject.getBoolean("show")
        val receiver = jsonObject.getString("receiver")
        val billId = jsonObject.getString("merchant_id")
        val amout = jsonObject.getString("amount")
        val paymentUrl = jsonObject.getString("payment_url")
        val detailedUrl = jsonObject.getString("detailed_url")
        
        // optString with a null fallback yields null for a missing key, so any of these bill
        // properties may be null while the mandatory ones above never are.
        val currency = jsonObject.optString("currency", null)
        val description = jsonObject.optString("description", null)
        val address = jsonObject.optString("address", null)
        val remain = jsonObject.optString("remains", null)
        val total = jsonObject.optString("total", null)
        val phone = jsonObject.optString("phone", null)
        val period = jsonObject.optString("period", null)
        val payer = jsonObject.optString("payer", null)
        val previewImageUrl = jsonObject.optString("preview_image", null)
        val plintUrl = jsonObject.optString("link_receipt", null)
        val attachmentId = jsonObject.optString("attachid", null)
        
        return MetaMailRuBill(skin = skinId, show = enabled, receiver = receiver, merchantId = billId,
                amount = amout, paymentURL = paymentUrl, detailedURL = detailedUrl, currency = currency,
                description = description, address = address, remains = remain, total = total, phone = phone,
                period = period, payer = payer, previewImage = previewImageUrl, linkReceipt = plintUrl,
                attachId = attachmentId)
    }
}
