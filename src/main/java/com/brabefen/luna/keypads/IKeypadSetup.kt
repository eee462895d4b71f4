package com.brabefen.luna.keypads

import android.app.Activity
import android.content.Intent
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.utils.Compatibility

interface IKeypadSetup {

    /**
     * This enum lists the results a setup step can report back through an [Intent]
     */
    enum class KeypadSetupResultCommand {
        CONTINUE_SETUP,
        RETRY_STEP,
        RESTART_SETUP,
        SETUP_COMPLETED,
        QUIT
    }
    companion object {
        /**
         * Custom result codes for setup screens; values must stay distinct from each other.
         */
        const val RESULT_RETRY_SETUP = 2000
        const val RESULT_SUCCESSFUL_SETUP = 2001
        const val RESULT_QUIT = 2003
    }

    /**
     * This is an extension function used to set the retry command on the provided [Intent].
     *
     * @param command Indicates the retry command stored in the Intent.
     * This is used to indicate whether to retry the setup, go the next steup, restart the setup, or indicate that
     * the setup has been successfully completed.
     *
     * @return [Intent] with the setup command result
     */
    fun Intent.setSetupResultCommand(command: KeypadSetupResultCommand): Intent = putExtra("Keypad_Setup_Identifier", command)

    /**
     * This is an extension function used to get the retry command from the given [Intent]
     *
     * @return [KeypadSetupResultCommand?]
     */
    fun Intent?.getSetupResultCommand(): KeypadSetupResultCommand? = with(Compatibility) {
        // A null intent yields null without reading any extra; the key must match the one written
        // by setSetupResultCommand.
        this@getSetupResultCommand?.getSerializableCompat("Keypad_Setup_Identifier", KeypadSetupResultCommand::class.java)
    }

    /**
     * This is an extension function to try to get the retry command that has been set on the given [Intent] (this)
     * This function throws an [IllegalStateException] on failure.
     *
     * @return [KeypadSetupResultCommand]
     */
    fun Intent?.requireSetupResultCommand(): KeypadSetupResultCommand {
        return with(Compatibility) {
            // The throw is reached when the intent itself is null; a missing extra is handled by
            // requireSerializableCompat.
            this@requireSetupResultCommand?.requireSerializableCompat("Keypad_Setup_Identifier", KeypadSetupResultCommand::class.java)
        } ?: throw IllegalStateException(
            "Failed to get parceled setup command result",
            NullPointerException("The intent is null")
        )
    }

    /**
     * This is an extension function to start the setup flow from [AddDeviceActivityReskinned].
     *
     * Call this function to refresh or start a new setup flow from any point in the setup process.
     *
     * This function also starts a task while clearing all the previous activities in the stack before
     * it.
     */
    fun Activity.restartSetupFlow() {
        // CLEAR_TASK only takes effect together with NEW_TASK; the pair drops every activity in
        // the current task, so AddDeviceActivityReskinned becomes the new root.
        val addDeviceAcivityIntent =
            Intent(this, AddDeviceActivityReskinned::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )

        this.startActivity(addDeviceAcivityIntent)
    }

}
