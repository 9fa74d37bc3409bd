/*
 * Maps the two-step auth settings to Configuration.TwoStepAuth, choosing the login button position
 * whose enum name equals the configured string with case ignored.
 */
package ru.pelraro.config.dto

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.AuthSettings.TwoStepAuthConfig
import ru.pelraro.mailbox.content.Configuration

class TwoStepAuthMapper {

    fun toTwoStepAuth(from: TwoStepAuthConfig): Configuration.TwoStepAuth {
        // Throws NoSuchElementException when no position matches the configured name
        val position = Configuration.TwoStepAuth.LoginButtonPosition.values()
                .first { it.name.equals(from.loginButtonPosition, true) }
        return Configuration.TwoStepAuth(from.isEnabled, position)
    }

}
