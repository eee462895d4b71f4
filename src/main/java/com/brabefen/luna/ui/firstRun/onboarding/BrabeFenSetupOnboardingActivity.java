/*
 * Hosts the onboarding navigation graph under a toolbar whose up arrow is always enabled. The app
 * bar starts hidden, and two listeners registered on the NavController react to every destination
 * change: ActionBarOnNavigatedListener, and handleDestinationChanged, which hides the bar inside
 * the results graph and reveals it elsewhere. Up navigation finishes the activity at the graph's
 * start destination and otherwise pops within the graph. createIntent is the way in that sets the
 * "skipToDeviceSetup" extra.
 */
package com.brabefen.luna.ui.firstRun.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import com.brabefen.luna.R;
import com.brabefen.luna.commons.libextensions.ActionBarOnNavigatedListener;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.google.android.material.appbar.AppBarLayout;

import dagger.hilt.android.AndroidEntryPoint;

@Deprecated
@AndroidEntryPoint
public class BrabeFenSetupOnboardingActivity extends base.ActivityBase {

    public NavController navController;

    /**
     * Walks from the new destination up through its parent graphs, so any screen nested at any
     * depth inside onboard_result_nav_graph counts as a results screen. For example, a child of
     * that graph matches on the first parent step and the bar becomes GONE. Anywhere else, the bar
     * is animated in only if it is not already VISIBLE, so moving between ordinary screens does
     * not replay the animation.
     */
    public static void handleDestinationChanged(AppBarLayout appBarLayout,
                                                NavController controller,
                                                NavDestination destination,
                                                Bundle arguments) {

        // Destinations inside the results graph hide the app bar. Any other destination brings it back.
        boolean isResultsFragment = false;
        // Stops at the root graph, whose parent is null, or as soon as a match is found.
        for (NavDestination d = destination; d != null && !isResultsFragment; d = d.getParent())
            isResultsFragment = (d.getId() == R.id.onboard_result_nav_graph);
        if (isResultsFragment) {
            appBarLayout.setVisibility(View.GONE);
        } else if (appBarLayout.getVisibility() != View.VISIBLE) {
            BrabeFenUtils.animateIn(appBarLayout);
        }
    }

    /**
     * Always sets "skipToDeviceSetup" to true; this is the same key that
     * OnboardWelcomeFragmentArgs reads and defaults to false.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, BrabeFenSetupOnboardingActivity.class)
                .putExtra("skipToDeviceSetup", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard_nav);
        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Needs setContentView first, because the nav host view with this id comes from that
        // layout.
        navController = Navigation.findNavController(this, R.id.nameProviderFragment);
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        // Hidden until the destination listeners below decide whether it shows.
        appBarLayout.setVisibility(View.GONE);
        navController.addOnDestinationChangedListener(new ActionBarOnNavigatedListener(this, appBarLayout));
        navController.addOnDestinationChangedListener((controller, destination, arguments) ->
                handleDestinationChanged(appBarLayout, controller, destination, arguments));
    }

    @Override
    public boolean onSupportNavigateUp() {
        boolean result = false;
        // At the start destination there is nothing in the graph to go back to, so the whole
        // activity is finished with its exit transition.
        if (navController.getCurrentDestination().getId() == navController.getGraph().getStartDestination()) {
            supportFinishAfterTransition();
            result = true;
        } else {
            // Falls back to the superclass only when the NavController cannot pop.
            if (navController.navigateUp() || super.onSupportNavigateUp())
                result = true;
        }
        return result;
    }
}
