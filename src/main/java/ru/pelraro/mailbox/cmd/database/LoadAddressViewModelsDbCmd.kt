/*
 * Parses a raw address string and turns each usable address into an `AddressViewModel`. When the
 * notification filter feature is on, it also checks whether a `LocalNotificationFilter` row marks
 * the sender for this account.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import com.j256.ormlite.dao.Dao
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.mailbox.content.AddressViewModel
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.LocalNotificationFilter
import ru.pelraro.utils.address.AddressParser

/**
 * Helps to create list with address view models. Provide information about address and
 * filtering status
 */
class LoadAddressViewModelsDbCmd(context: Context,
                                 params: LoadAddressViewModelsParams
) : DatabaseCommand<LoadAddressViewModelsDbCmd.LoadAddressViewModelsParams,
        LocalNotificationFilter, Int>(context, LocalNotificationFilter::class.java, params) {

    /**
     * The configuration flag is read once per call. Because `&&` short-circuits, no filter query
     * runs while the feature is disabled. Otherwise one count query runs per address.
     */
    override fun request(dao: Dao<LocalNotificationFilter, Int>): AsyncDbHandler.CommonResponse<LocalNotificationFilter, Int> {
        val addresses = AddressParser.parse(params.addresses)
        val isFilterEnabled = ConfigurationRepository.from(context).configuration.isNotificationFilterEnabled
        // An address that lacks an address, a name or a user-friendly form is dropped, so the
        // output can be shorter than the parsed list.
        val viewModels = addresses.filter { address ->
            address.address != null && address.name != null
                    && address.toUserFriendlyString() != null
        }.map { AddressViewModel(
                it.address,
                it.name,
                it.toUserFriendlyString(),
                it.toString(),
                isFilterEnabled && isSenderInNotificationFilter(dao, it.address)
        ) }
        return AsyncDbHandler.CommonResponse<LocalNotificationFilter, Int>(viewModels)
    }

    /**
     * Returns true as soon as at least one filter row matches both the account and the exact
     * sender string.
     */
    private fun isSenderInNotificationFilter(dao: Dao<LocalNotificationFilter, Int>, senderAddress: String): Boolean {
        return dao.queryBuilder()
            .where()
            .eq("account", params.account)
            .and()
            .eq("sender", senderAddress)
            .countOf() > 0
    }

    /**
     * `addresses` is the unparsed text handed to `AddressParser`, and `account` scopes only the
     * filter lookups.
     */
    data class LoadAddressViewModelsParams(val account: String, val addresses: String) {
        override fun toString(): String = "Params(account=$account, addresses=$addresses)"
    }
}
