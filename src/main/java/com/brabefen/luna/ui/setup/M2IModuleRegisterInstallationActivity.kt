/*
 * Shows module registration instructions for a device and reports back to the caller whether the
 * user continued or backed out. A caller builds the launch intent with createIntent, which stores
 * the device id and serial under the same keys onCreate later checks and reads. onCreate fetches
 * the instructions from DeviceResourceViewModel, which is created through a Hilt factory callback,
 * and renders each emitted result into the bound views. The continue button finishes with
 * RESULT_FINISH and the toolbar back arrow with RESULT_BACK, while a failed fetch logs and closes
 * the screen.
 */
package com.brabefen.luna.ui.setup

import base.BaseActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import com.brabefen.luna.databinding.ActivityModuleRegisterInstructionsBinding
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class M2IModuleRegisterInstallationActivity : BaseActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      val binding: ActivityModuleRegisterInstructionsBinding = ActivityModuleRegisterInstructionsBinding.inflate(layoutInflater)
      this.setContentView(binding.root)
      val intentExtras: Bundle? = this.intent.extras
      if (intentExtras != null) {
         // Both keys must be present; if either is missing the activity closes at once and returns
         // before the click listeners are attached.
         if (!intentExtras.containsKey("M2IModuleRegisterInstallationActivity:universalDeviceId") || !intentExtras.containsKey("M2IModuleRegisterInstallationActivity:serialNumber")) {
            this.finish()
            return
         }

         val universalDeviceId: String? = intentExtras.getString("M2IModuleRegisterInstallationActivity:universalDeviceId")
         val serialNumber: String? = intentExtras.getString("M2IModuleRegisterInstallationActivity:serialNumber")
         // The delegate is lazy, so the view model is created on its first access just below, with
         // the extras supplied by creationExtras.
         val viewModel: DeviceResourceViewModel by this.viewModels(extrasProducer = { creationExtras(this) })
         // renderResult is called for each emitted result while this activity is active, so the
         // views follow the loading state and then the outcome.
         viewModel.getModuleRegistrationResource(universalDeviceId, serialNumber, null).observe(this) { result ->
            renderResult(binding, this, result)
         }
      } else {
         // With no extras at all the activity hands off to the base class back handling, and the
         // listeners below are still attached in this case.
         this.onPerformBackPress()
      }

      binding.moduleRegisterContinueBtn.setOnClickListener { view -> onContinueClicked(this, view) }
      binding.headerActionBar.headerToolbar.setNavigationOnClickListener { view -> onNavigateBackClicked(this, view) }
   }

   fun finishWithBack() {
      // RESULT_BACK tells the caller the user backed out.
      this.setResult(RESULT_BACK)
      this.finish()
   }

   companion object {
      /**
       * These result codes are distinct so the caller can tell a confirmed step from a back-out.
       */
      const val RESULT_FINISH: Int = 1001

      const val RESULT_BACK: Int = 1002

      val LOG: Logger = LoggerFactory.getLogger(M2IModuleRegisterInstallationActivity::class.java.simpleName)

      @JvmStatic
      fun createIntent(activity: Activity, universalDeviceId: String?, serialNumber: String?): Intent {
         val intent: Intent = Intent(activity, M2IModuleRegisterInstallationActivity::class.java)
         intent.putExtra("M2IModuleRegisterInstallationActivity:universalDeviceId", universalDeviceId)
         intent.putExtra("M2IModuleRegisterInstallationActivity:serialNumber", serialNumber)
         return intent
      }

      private fun renderResult(binding: ActivityModuleRegisterInstructionsBinding, activity: M2IModuleRegisterInstallationActivity, result: ViewModelResult<ModuleRegisterInstructionsInfo>) {
         // Processing shows the spinner, and Success and Failure both hide it first. A null
         // contents or mediaUrls leaves the matching text null and gives Glide a null model.
         when (result) {
            is ViewModelResult.Processing -> {
               binding.moduleRegisterProgressbar.visibility = View.VISIBLE
            }
            is ViewModelResult.Success -> {
               binding.moduleRegisterProgressbar.visibility = View.GONE
               val info: ModuleRegisterInstructionsInfo = result.value
               binding.moduleRegisterInstructionsMessagePrimary.text = info.contents?.messageTitle
               binding.moduleRegisterInstructionsMessageSecondary.text = info.contents?.description
               binding.moduleRegisterContinueBtn.text = info.contents?.primaryButtonText
               binding.headerActionBar.headerToolbar.title = info.contents?.title
               Glide.with(activity).load(info.mediaUrls?.backgroundImage).into(binding.moduleRegisterInstructionsImage)
            }
            is ViewModelResult.Failure -> {
               binding.moduleRegisterProgressbar.visibility = View.GONE
               LOG.error("get device resource error: ${result.error.message}")
               // The activity finishes without setting a result code here, unlike the two button
               // paths.
               activity.finish()
            }
         }
      }

      private fun onContinueClicked(activity: M2IModuleRegisterInstallationActivity, view: View) {
         // RESULT_FINISH means the user confirmed and setup can continue.
         activity.setResult(RESULT_FINISH)
         activity.finish()
      }

      private fun onNavigateBackClicked(activity: M2IModuleRegisterInstallationActivity, view: View) {
         activity.finishWithBack()
      }

      // Attaches the Hilt factory callback so the view model is built through DeviceResourceViewModelFactory.
      private fun creationExtras(activity: M2IModuleRegisterInstallationActivity): CreationExtras {
         return activity.defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> { factory -> createViewModel(factory) }
      }

      private fun createViewModel(factory: DeviceResourceViewModelFactory): ViewModel {
         return factory.create()
      }
   }
}
