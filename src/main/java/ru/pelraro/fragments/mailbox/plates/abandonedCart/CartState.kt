/*
 * Holds the amount, description and starting expanded flag that the presenter hands to the plate
 * view.
 */
package ru.pelraro.fragments.mailbox.plates.abandonedCart

data class CartState(
        val amount : String,
        val description : String,
        val showExpanded : Boolean)
{
    override fun toString(): String {
        return "AbandonedCartViewModel(amount=$amount, description=$description, showExpanded=$showExpanded)"
    }
}
