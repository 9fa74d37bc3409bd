/*
 * Holds the data for one bill as an immutable data class and assembles it through a nested mutable
 * builder. A caller creates a Builder, chains setters that each store one value and return the
 * same builder, and finishes with build(), which copies the builder's current values into a new
 * MetaMailRuBill. Equality, hashCode and copy of the result come from the data class and cover all
 * eighteen constructor properties.
 */
package ru.pelraro.mailbox.content

/**
 * Meta object for bills, created using the MetaMailRuBill.Companion.Builder class.
 *
 * # FIELDS FOR BILLS RULE #
 * # Must be
 * # - skin
 * # - show
 * # - receiver
 * # - merchantId
 * # - amount
 * # - paymentURL
 * # - detailedURL
 * # Optional fields
 * # - currency
 * # - description
 * # - address
 * # - remains
 * # - total
 * # - phone
 * # - period
 * # - payer
 * # - previewImage
 * # - linkReceipt
 * # - attachId
 */

data class MetaMailRuBill(val skin: String,
                          val show: Boolean,
                          val receiver: String,
                          val merchantId: String,
                          val amount: String,
                          val paymentURL: String,
                          val detailedURL: String,
                          val currency: String?,
                          val description: String?,
                          val address: String?,
                          val remains: String?,
                          val total: String?,
                          val phone: String?,
                          val period: String?,
                          val payer: String?,
                          val previewImage: String?,
                          val linkReceipt: String?,
                          val attachId: String?) {
    companion object {
        class Builder {

            /**
             * Required fields start at fixed defaults, empty strings and false, and build() passes
             * them through unchanged if their setters were never called, so keeping the
             * required-field rule in the class comment is up to the caller.
             */
            private var skin: String = ""
            private var show: Boolean = false
            private var receiver: String = ""
            private var merchantId: String = ""
            private var amount: String = ""
            private var paymentURL: String = ""
            private var detailedURL: String = ""
            /**
             * Optional fields start as null and stay null in the built object unless their setter
             * is called; the setters take non-null String, so once set, a field cannot be put back
             * to null on the same builder.
             */
            private var currency: String? = null
            private var description: String? = null
            private var address: String? = null
            private var remains: String? = null
            private var total: String? = null
            private var phone: String? = null
            private var period: String? = null
            private var payer: String? = null
            private var previewImage: String? = null
            private var linkReceipt: String? = null
            private var attachId: String? = null

            /**
             * Explicit no-argument constructor; a new builder holds only the defaults above.
             */
            constructor()

            /**
             * Each setter overwrites the previous value, so calling one twice keeps the last
             * value, and returns this so calls can be chained, for example
             * Builder().setSkin(s).setShow(true).build().
             */
            fun setSkin(skin: String): Builder {
                this.skin = skin
                return this
            }

            fun setShow(show: Boolean): Builder {
                this.show = show
                return this
            }

            fun setReceiver(receiver: String): Builder {
                this.receiver = receiver
                return this
            }

            fun setMerchantId(merchantId: String): Builder {
                this.merchantId = merchantId
                return this
            }

            fun setAmount(amount: String): Builder {
                this.amount = amount
                return this
            }

            fun setPaymentURL(paymentURL: String): Builder {
                this.paymentURL = paymentURL
                return this
            }

            fun setDetailedURL(detailedURL: String): Builder {
                this.detailedURL = detailedURL
                return this
            }

            fun setCurrency(currency: String): Builder {
                this.currency = currency
                return this
            }

            fun setDescription(description: String): Builder {
                this.description = description
                return this
            }

            fun setAddress(address: String): Builder {
                this.address = address
                return this
            }

            fun setRemains(remains: String): Builder {
                this.remains = remains
                return this
            }

            fun setTotal(total: String): Builder {
                this.total = total
                return this
            }

            fun setPhone(phone: String): Builder {
                this.phone = phone
                return this
            }

            fun setPeriod(period: String): Builder {
                this.period = period
                return this
            }

            fun setPayer(payer: String): Builder {
                this.payer = payer
                return this
            }

            fun setPreviewImage(previewImage: String): Builder {
                this.previewImage = previewImage
                return this
            }

            fun setLinkReceipt(linkReceipt: String): Builder {
                this.linkReceipt = linkReceipt
                return this
            }

            fun setAttachId(attachId: String): Builder {
                this.attachId = attachId
                return this
            }

            /**
             * Arguments are positional and must stay in the constructor's order; most are String
             * or String?, so swapping two of them would still compile and silently put values in
             * the wrong properties. build() can be called more than once; each call makes a
             * separate object from the values set at that moment, and later setter calls do not
             * change objects already built.
             */
            fun build(): MetaMailRuBill {
                return MetaMailRuBill(skin,
                        show,
                        receiver,
                        merchantId,
                        amount,
                        paymentURL,
                        detailedURL,
                        currency,
                        description,
                        address,
                        remains,
                        total,
                        phone,
                        period,
                        payer,
                        previewImage,
                        linkReceipt,
                        attachId)
            }
        }
    }
}
