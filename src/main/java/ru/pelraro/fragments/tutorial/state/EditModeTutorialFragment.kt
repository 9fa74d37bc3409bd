/*
 * Shows the edit-mode tutorial slide over an avatar and passes its touches to the hosting
 * activity's tutorial handler. onCreateView inflates the layout, applies the slide configuration
 * to the close button and the pulsar, and gives the avatar params from the arguments to the
 * tutorial view. Only then does it ask the activity to start. Each callback looks up the resolver
 * from the activity at the moment it is called.
 */
package ru.pelraro.fragments.tutorial.state

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.my.mail.R
import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.fragments.mailbox.BaseFragment
import ru.pelraro.fragments.tutorial.AvatarParams
import ru.pelraro.fragments.view.EditModeTutorialView
import ru.pelraro.mailbox.content.Configuration
import ru.pelraro.ui.TutorialResolver
import ru.pelraro.ui.TutorialStarter
import ru.pelraro.utils.ActivityLocator

@Suppress("UNUSED")
class EditModeTutorialFragment : BaseFragment() {

    interface TutorialCallback {
        fun onStepAdvanced()
        fun onTutorialFinished()
    }

    /**
     * The property keeps the anonymous object's type, so onCloseClicked stays callable inside this
     * fragment even though TutorialCallback does not declare it.
     */
    private val callback = object : TutorialCallback {
        override fun onStepAdvanced() {
            getResolver().getTutorialHandler().onNextStep()
        }

        fun onCloseClicked() {
            getResolver().getTutorialHandler().onClose()
        }

        override fun onTutorialFinished() {
            getResolver().getTutorialHandler().onFinish()
        }
    }

    private var tutorialView: EditModeTutorialView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.tutorial_edit_mode, container, false)
        val close = view.findViewById<View>(R.id.tutorial_close)!!
        if (!loadSlideConfiguration().isAddCloseOnEditModeTutorialSlide) {
            close.visibility = View.GONE
        } else {
            close.setOnClickListener { callback.onCloseClicked() }
        }

        tutorialView = view.findViewById(R.id.tutorial_view)
        // Requires an avatar_params argument; if it is missing, the cast fails.
        val avatarParams = arguments?.getParcelable<Parcelable>("avatar_params") as AvatarParams
        setAvatarParams(avatarParams)
        ActivityLocator.checkedCastTo(activity, TutorialStarter::class.java).start()
        return view
    }

    fun setAvatarParams(avatarsParams: AvatarParams) {
        val tutorialView = tutorialView
        // Does nothing until onCreateView has found the tutorial view.
        tutorialView?.let {
            it.setTutorialCallback(callback)
            it.setAvatarParams(avatarsParams, loadSlideConfiguration().isAddPulsarOnEditModeTutorialSlide)
        }
    }

    private fun loadSlideConfiguration(): Configuration.EditModeTutorialSlide {
        // Asks the repository on every call instead of keeping the result.
        val context = context
        val provider = ConfigurationRepository.from(context?.applicationContext)
        val configuration = provider.configuration
        return configuration.editModeTutorial.slideConfiguration
    }

    private fun getResolver(): TutorialResolver {
        return ActivityLocator.checkedCastTo(activity, TutorialResolver::class.java)
    }
}
