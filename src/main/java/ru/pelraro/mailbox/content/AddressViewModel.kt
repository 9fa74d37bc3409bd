/*
 * Immutable holder of one address's email, name and display variants.
 */
package ru.pelraro.mailbox.content

data class AddressViewModel(
        val email: String,
        val name: String,
        val formattedName: String,
        val rfc822Token: String,
        val isMuted: Boolean) {

}
