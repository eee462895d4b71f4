/*
 * Shows a configurable alert dialog whose title, description, two buttons, cancelability and
 * optional theme travel as fragment arguments. The nested Builder writes these under fixed string
 * keys into a Bundle, and build() hands that Bundle to newInstance; onCreate reads the same keys
 * back, so a key renamed on only one side is silently lost. onAttach picks the listener from the
 * parent fragment, or else from the host context. onCreateView inflates through a themed context,
 * and onViewCreated fills the views and wires both buttons to onClick, which reports a
 * DialogAction to the listener until onDetach clears it.
 */
package com.brabefen.luna.orchestra.util.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentOrihsAlertDialogBinding
import com.brabefen.luna.utils.AndroidResourcesUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OrihsAlertDialogFragment : DialogFragment(), View.OnClickListener {

    /**
     * Style resource taken from the dialogTheme argument; 0 means no theme, either because none
     * was set or because onCreate rejected the id.
     */
    private var themeResId: Int = 0

    /**
     * Layout object for this fragment
     */
    private lateinit var viewBinding: FragmentOrihsAlertDialogBinding

    /**
     * Listener for action events
     */
    private var actionListener: OnAlertDialogActionListener? = null

    /**
     * Validated argument values
     */
    private var titleText: String? = null
    private var descriptionText: String? = null
    private var parseDescriptionAsHtml: Boolean = false
    private var positiveText: String? = null
    private var negativeText: String? = null

    /**
     * Is the alert dialog cancelable?
     */
    private var cancelable = true

    companion object {
        /**
         * Creates a new instance with the given arguments
         */
        fun newInstance(args: Bundle): OrihsAlertDialogFragment {
            val fragment = OrihsAlertDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Shared by all instances and named after the class's simple name; onCreate logs the
         * outcome of theme validation through it.
         */
        val logger: Logger = LoggerFactory.getLogger(OrihsAlertDialogFragment::class.java.simpleName)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Identify origin of invocation
        val parentFragment = this.parentFragment

        // If not available, use the host
        if (parentFragment == null) {
            // With no parent fragment, the host context must implement the listener; a failed cast
            // is rethrown as IllegalStateException, so a misconfigured host fails at attach time
            // instead of at the first click.
            try {
                this.actionListener = context as OnAlertDialogActionListener
            } catch (e: ClassCastException) {
                throw IllegalStateException("The Context $context must implement interface ${OnAlertDialogActionListener::class}", e)
            }
        } else {
            // When nested inside another fragment, that parent takes precedence over the host,
            // even if the host also implements the listener.
            try {
                this.actionListener = parentFragment as OnAlertDialogActionListener
            } catch (e: ClassCastException) {
                throw IllegalStateException("The Fragment $parentFragment must implement interface ${OnAlertDialogActionListener::class}", e)
            }
        }
    }

    override fun onClick(view: View) {
        // Only the two button ids map to actions, and any other view wired to this listener
        // throws. Example: tapping dialog_negative_button yields NEGATIVE.
        val actionType: DialogAction = when (view.id) {
            R.id.dialog_positive_button -> DialogAction.POSITIVE
            R.id.dialog_negative_button -> DialogAction.NEGATIVE
            else -> throw IllegalArgumentException("Click events for view not supported ($view)")
        }
        // The listener is null after onDetach, so a click arriving then is dropped. This method
        // does not dismiss the dialog; closing it is left to the listener.
        actionListener?.onAlertDialogAction(this, actionType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws IllegalStateException when the fragment has no arguments, so
        // instances must come from newInstance or Builder.build. Missing string keys leave the
        // fields null, which onViewCreated treats like blank text.
        requireArguments().run {
            titleText = getString("dialogTitleText")
            descriptionText = getString("dialogDescriptionText")
            parseDescriptionAsHtml = getBoolean("dialogDescriptionTextParseAsHtmlMarkdown", false)
            positiveText = getString("dialogPositiveText")
            negativeText = getString("dialogNegativeText")
            // getBoolean without a default returns false for a missing key. The field's initial
            // true is therefore always replaced here, and a dialog built without
            // setCancelable(true) cannot be cancelled.
            cancelable = getBoolean("dialogCancelable")

            // Validate theme
            themeResId = getInt("dialogTheme", 0)
            // Ids that fail AndroidResourcesUtil.isValidResourceId are logged in hex and replaced
            // by 0, so onCreateView falls back to the plain inflater instead of using them.
            themeResId = if (AndroidResourcesUtil.isValidResourceId(themeResId)) {
                logger.apply {
                    debug("Resource Found")
                }

                themeResId
            } else {
                logger.apply {
                    error("Resource id (0x{}) is not a valid resource id", Integer.toHexString(themeResId))
                }
                0
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the platform title bar; when a title is present, the layout's own dialogTitle
        // view shows it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var themedInflater = inflater
        // Apply the theme, if any
        themeResId.let {
            if (it != 0) {

                // The background comes from the theme's orihsAlertDialogBackground attribute.
                // Because resolveRefs is false, typedValue.data holds the attribute's raw value,
                // which is loaded as a drawable id. If the theme lacks the attribute, the window
                // keeps its default background, and dialog is null when the fragment is not shown
                // as a dialog.
                val contextThemeWrapper = ContextThemeWrapper(requireContext(), it)
                val typedValue = TypedValue()
                if (contextThemeWrapper.theme.resolveAttribute(R.attr.orihsAlertDialogBackground, typedValue, false)) {
                    val drawable = contextThemeWrapper.getDrawable(typedValue.data)
                    dialog?.window?.setBackgroundDrawable(drawable)
                }

                // create a new Layout inflater with the wrapped context containing the theme
                themedInflater = LayoutInflater.from(ContextThemeWrapper(requireContext(), it))
            }
        }

        // Identify view
        viewBinding = FragmentOrihsAlertDialogBinding.inflate(themedInflater, container, false)
        // onViewCreated relies on the lateinit binding set just above; accessing it before this
        // point throws.
        return viewBinding.root
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the host or parent so the detached fragment no longer holds it;
        // onAttach sets it again on the next attach.
        actionListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set title
        if (titleText?.isNotBlank() == true) {
            viewBinding.dialogTitle.apply {
                visibility = View.VISIBLE
                text = titleText
            }
        }

        // Set description
        if (descriptionText?.isNotBlank() == true) {
            viewBinding.dialogDescription.apply {
                // Set the content
                visibility = View.VISIBLE

                // HTML mode renders the markup in legacy mode and sets LinkMovementMethod so that
                // links in the text respond to taps. The non-null assertion holds because the
                // check above saw a non-blank value.
                if (parseDescriptionAsHtml) {
                    viewBinding.dialogDescription.apply {
                        text = HtmlCompat.fromHtml(descriptionText!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        movementMethod = LinkMovementMethod.getInstance()
                    }
                } else {
                    text = descriptionText
                }
            }
        }

        // Set positive button text
        if (positiveText?.isNotBlank() == true) {
            viewBinding.dialogPositiveButton.apply {
                visibility = View.VISIBLE
                text = positiveText
            }
        }

        // Set negative button text
        if (negativeText?.isNotBlank() == true) {
            viewBinding.dialogNegativeButton.apply {
                visibility = View.VISIBLE
                text = negativeText
            }
        }

        // Set cancelable behaviour
        isCancelable = cancelable

        // Add listeners
        viewBinding.dialogPositiveButton.setOnClickListener(this)
        // Like the positive button, this one is wired even when its text was blank and it stays
        // hidden; onClick tells the two apart by id.
        viewBinding.dialogNegativeButton.setOnClickListener(this)
    }



    /**
     * Action types for the dialog
     */
    enum class DialogAction {
        /**
         * Passed to the listener to say which button was tapped.
         */
        POSITIVE,
        NEGATIVE
    }

    /**
     * Listener invoked when an action is triggered
     */
    interface OnAlertDialogActionListener {
        /**
         * Method called when there is an action from the user
         */
        fun onAlertDialogAction(dialogFragment: DialogFragment, dialogAction: DialogAction)
    }

    /**
     * Builder returning a new instance
     */
    class Builder(context: Context) {
        private val resources: Resources = context.resources
        /**
         * Keys written here must match the ones onCreate reads. The capacity of 5 is only an
         * initial size, and the Bundle grows when all seven keys are set.
         */
        private val args = Bundle(5)

        /**
         * Setters that were never called leave their keys absent, with the effects handled in
         * onCreate, such as no theme and not cancelable.
         */
        fun build() = newInstance(args)

        /**
         * Sets whether the dialog can be canceled.
         */
        fun setCancelable(cancelable: Boolean): Builder {
            args.putBoolean("dialogCancelable", cancelable)
            return this
        }

        fun setDescription(@StringRes descriptionResId: Int): Builder {
            setDescription(resources.getString(descriptionResId))
            return this
        }

        fun setDescription(description: String): Builder {
            args.putString("dialogDescriptionText", description)
            return this
        }

        fun setNegativeText(@StringRes negativeTextResId: Int): Builder {
            setNegativeText(resources.getString(negativeTextResId))
            return this
        }

        fun setNegativeText(negativeText: String): Builder {
            args.putString("dialogNegativeText", negativeText)
            return this
        }

        /**
         * Only affects rendering in onViewCreated: when this is true, the text passed to
         * setDescription is parsed as HTML.
         */
        fun setParseDescriptionAsHtmlMarkdown(useHtmlMarkdownParser: Boolean): Builder {
            args.putBoolean("dialogDescriptionTextParseAsHtmlMarkdown", useHtmlMarkdownParser)
            return this
        }

        fun setPositiveText(@StringRes positiveTextResId: Int): Builder {
            setPositiveText(resources.getString(positiveTextResId))
            return this
        }

        fun setPositiveText(positiveText: String): Builder {
            args.putString("dialogPositiveText", positiveText)
            return this
        }

        /**
         * onCreate drops ids that fail validation, so an invalid style falls back to no theme
         * rather than failing.
         */
        fun setTheme(@StyleRes themeResId : Int): Builder {
            args.putInt("dialogTheme", themeResId)
            return this
        }

        fun setTitle(@StringRes titleResId: Int): Builder {
            setTitle(resources.getString(titleResId))
            return this
        }

        fun setTitle(title: String): Builder {
            args.putString("dialogTitleText", title)
            return this
        }
    }
}
