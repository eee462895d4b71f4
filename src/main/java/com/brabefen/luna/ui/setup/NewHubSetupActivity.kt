/*
 * Hosts the new hub setup navigation flow and seeds its setup data with the serial number from the
 * launch intent. createIntent writes the serial and a product-selector flag. onCreate reads the
 * flag through the lazy fromProductSelector to choose the graph's start destination, then copies
 * the serial into the activity-scoped view model.
 */
package com.brabefen.luna.ui.setup

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.navigation.NavGraph
import androidx.navigation.fragment.NavHostFragment
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.databinding.ActivitySetupNewHubBinding
import dagger.hilt.android.AndroidEntryPoint

/** This is the NEWHUB setup related activity.
 */
@AndroidEntryPoint
class NewHubSetupActivity : AppCompatActivity() {
   /**
    * Scoped to this activity, so alarmSetupData outlives configuration changes.
    */
   val viewModel: AlarmDeviceSetupDataViewModel by viewModels()

   /**
    * Read once, on its first access in onCreate. It is false when the extra or all extras are
    * absent.
    */
   val fromProductSelector: Boolean by lazy { extractFromProductSelector() }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      val binding: ActivitySetupNewHubBinding = ActivitySetupNewHubBinding.inflate(layoutInflater)
      val hostFragment: NavHostFragment = this.supportFragmentManager.findFragmentById(2131428777) as NavHostFragment
      // The graph is inflated by hand so its start destination can be changed before it is
      // assigned to the controller, since assigning it navigates to the start destination.
      val graph: NavGraph = hostFragment.navController.navInflater.inflate(2131886082)
      if (this.fromProductSelector) {
         graph.setStartDestination(2131429730)
      }

      hostFragment.navController.graph = graph
      this.setContentView(binding.root)
      val extras: Bundle? = this.intent.extras
      var serial: String?
      if (extras != null) {
         // The empty default means serial is null only when there are no extras. A launch that has
         // extras but no serial key sets the serial to an empty string.
         serial = extras.getString("SERIAL_NUMBER_KEY", "")
      } else {
         serial = null
      }

      if (serial != null) {
         this.viewModel.alarmSetupData.serial = serial
      }

   }

   companion object {
      const val SERIAL_NUMBER_KEY: String = "SERIAL_NUMBER_KEY"

      const val FROM_PRODUCT_SELECTOR_KEY: String = "FROM_PRODUCT_SELECTOR_KEY"

      @JvmStatic
      fun createIntent(context: Context, serialNumber: String, isFromProductSelector: Boolean = false): Intent {
         val intent: Intent = Intent(context, NewHubSetupActivity::class.java)
         intent.putExtra("SERIAL_NUMBER_KEY", serialNumber)
         intent.putExtra("FROM_PRODUCT_SELECTOR_KEY", isFromProductSelector)
         return intent
      }

      private fun NewHubSetupActivity.extractFromProductSelector(): Boolean {
         val extras: Bundle? = this.intent.extras
         return if (extras != null) extras.getBoolean("FROM_PRODUCT_SELECTOR_KEY", false) else false
      }
   }
}
