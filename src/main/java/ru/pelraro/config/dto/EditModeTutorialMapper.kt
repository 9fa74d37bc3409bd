/*
 * Copies the edit-mode tutorial settings section into immutable private data classes that
 * implement the Configuration tutorial interfaces. mapEditModeTutorial reads the nested slide and
 * list sections once, wraps each in its own implementation and passes both into the top-level one.
 * Plain values are returned as stored. The two string fields are turned into enum values only when
 * their getters are called, and each falls back to a default on unknown text.
 */
package ru.pelraro.config.dto

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.EditModeTutorialConfig
import ru.pelraro.mailbox.content.Configuration

class EditModeTutorialMapper {

    /**
     * The config's minLaunches values go by position into fields without the min prefix, so the
     * argument order must match the constructor: the first and second showing, then the same pair
     * without user interaction.
     */
    fun mapEditModeTutorial(editModeTutorial: EditModeTutorialConfig): Configuration.EditModeTutorial {
        val slideConfig = editModeTutorial.slideConfig
        val listConfig = editModeTutorial.listConfig
        return EditModeTutorialImpl(
            editModeTutorial.isEnabled,
            editModeTutorial.minLaunchesBeforeFirstShowing,
            editModeTutorial.minLaunchesBeforeSecondShowing,
            editModeTutorial.minLaunchesWithoutUserInteractionBeforeFirstShowing,
            editModeTutorial.minLaunchesWithoutUserInteractionBeforeSecondShowing,
            editModeTutorial.editModeTutorialType,
            EditModeTutorialSlideImpl(
                slideConfig.isAddPulsarOnEditModeTutorialSlide,
                slideConfig.isAddCloseOnEditModeTutorialSlide,
                slideConfig.isCloseOnClickEverywhereInEditModeTutorialSlide
            ),
            EditModeTutorialListImpl(listConfig.animationType)
        )
    }

    /**
     * As a data class, two instances with equal values compare equal, and it keeps the raw type
     * string rather than the enum.
     */
    private data class EditModeTutorialImpl(
        private val isEnabled: Boolean,
        private val launchesBeforeFirstShowing: Int,
        private val launchesBeforeSecondShowing: Int,
        private val launchesWithoutUserInteractionBeforeFirstShowing: Int,
        private val launchesWithoutUserInteractionBeforeSecondShowing: Int,
        private val editModeTutorialType: String,
        private val slideConfig: Configuration.EditModeTutorialSlide,
        private val listConfig: Configuration.EditModeTutorialList
    ) : Configuration.EditModeTutorial {

        override fun isEnabled(): Boolean = isEnabled

        override fun getLaunchesBeforeFirstShowing(): Int = launchesBeforeFirstShowing

        override fun getLaunchesBeforeSecondShowing(): Int = launchesBeforeSecondShowing

        override fun getLaunchesWithoutUserInteractionBeforeFirstShowing(): Int =
            launchesWithoutUserInteractionBeforeFirstShowing

        override fun getLaunchesWithoutUserInteractionBeforeSecondShowing(): Int =
            launchesWithoutUserInteractionBeforeSecondShowing

        /**
         * Matching is case-sensitive: "list" gives LIST, while "slide" and any other text,
         * including "List", give SLIDE.
         */
        override fun getEditModeTutorialType(): Configuration.EditModeTutorialType =
            when (editModeTutorialType) {
                "list" -> Configuration.EditModeTutorialType.LIST
                "slide" -> Configuration.EditModeTutorialType.SLIDE
                else -> Configuration.EditModeTutorialType.SLIDE
            }

        override fun getSlideConfiguration(): Configuration.EditModeTutorialSlide = slideConfig

        override fun getListConfiguration(): Configuration.EditModeTutorialList = listConfig

    }

    /**
     * Holds the three slide flags in the order the mapper passes them, and a swap of these
     * same-typed booleans would not be caught by the compiler.
     */
    private data class EditModeTutorialSlideImpl(
        private val isAddPulsarOnEditModeTutorialSlide: Boolean,
        private val isAddCloseOnEditModeTutorialSlide: Boolean,
        private val isCloseOnClickEverywhereInEditModeTutorialSlide: Boolean
    ) : Configuration.EditModeTutorialSlide {

        override fun isAddPulsarOnEditModeTutorialSlide(): Boolean = isAddPulsarOnEditModeTutorialSlide

        override fun isAddCloseOnEditModeTutorialSlide(): Boolean = isAddCloseOnEditModeTutorialSlide

        override fun isCloseOnClickEverywhereInEditModeTutorialSlide(): Boolean =
            isCloseOnClickEverywhereInEditModeTutorialSlide
    }

    private data class EditModeTutorialListImpl(
        private val editModeTutorialAnimationType: String
    ) : Configuration.EditModeTutorialList {

        /**
         * The same pattern as the tutorial type: only an exact "icon" selects ICON, and "pulsar"
         * or any other text gives PULSAR.
         */
        override fun getEditModeTutorialAnimationType(): Configuration.EditModeTutorialListType =
            when (editModeTutorialAnimationType) {
                "icon" -> Configuration.EditModeTutorialListType.ICON
                "pulsar" -> Configuration.EditModeTutorialListType.PULSAR
                else -> Configuration.EditModeTutorialListType.PULSAR
            }
    }


}
