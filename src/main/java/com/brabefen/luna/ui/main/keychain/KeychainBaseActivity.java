/*
 * Wraps whatever view a subclass sets as content in a DrawerLayout whose start-edge drawer is the
 * side menu. The toolbar's home button toggles that drawer. Drawer open and close events, and the
 * add-device choice, go to the subclass's abstract reporting methods. Menu picks close the drawer
 * before starting the add-device or marketing activity. The drawer exists only after
 * setContentView(View) has run, which is why the drawer methods check for null.
 */
package com.brabefen.luna.ui.main.keychain;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brabefen.luna.R;
import com.brabefen.luna.analytics.screen.SideBarState;
import com.brabefen.luna.iam.InAppMarketingActivity;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned;
import com.google.android.material.navigation.NavigationView;

/**
 * Base of the house list: puts the screen's content in a drawer with the side menu, opened from
 * the toolbar's menu icon, and starts the add-device flow and the in-app marketing campaigns.
 */
public abstract class KeychainBaseActivity extends AppCompatActivity {

    /**
     * Both fields are built in setContentView(View) and stay null until then.
     */
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    /** Reports the side menu opening or closing. */
    public abstract void updateSideBarState(SideBarState state);

    /** Reports that adding a device was chosen. */
    public abstract void sendLockEventTracking();

    /**
     * Only this overload wraps the content. The layout-id and layout-params overloads go straight
     * to AppCompatActivity and get no drawer.
     */
    @Override
    public void setContentView(View view) {
        drawerLayout = new DrawerLayout(this);
        // The content is added first and without gravity, so DrawerLayout treats it as the main
        // view.
        drawerLayout.addView(view, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        navigationView = new NavigationView(this);
        navigationView.inflateMenu(R.menu.keychain_side_menu);
        // The in-app marketing campaigns are offered where the app's features switch them on.
        navigationView.getMenu().findItem(R.id.keychain_side_menu_community).setVisible(AppFeaturesModel.enableInAppMarketing());
        navigationView.setNavigationItemSelectedListener(this::onSideMenuItemSelected);
        DrawerLayout.LayoutParams menuParams = new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // START gravity is what makes DrawerLayout treat the menu as a drawer sliding in from the
        // leading edge.
        menuParams.gravity = Gravity.START;
        drawerLayout.addView(navigationView, menuParams);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                updateSideBarState(SideBarState.DrawerOpened);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                updateSideBarState(SideBarState.DrawerClosed);
            }
        });
        // The drawer layout, not the passed view, becomes the window content.
        super.setContentView(drawerLayout);
    }

    /** Shows [drawable] as the toolbar's navigation icon, which opens the side menu. */
    public void setMenuIconDrawable(Drawable drawable) {
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar nothing changes, and no icon is shown.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(drawable);
        }
    }

    public void toggleDrawer() {
        if (drawerLayout == null) {
            return;
        }
        // GravityCompat.START matches the gravity given to the menu, so these calls act on the
        // side menu.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // android.R.id.home is the toolbar's home button, which setMenuIconDrawable shows as the
        // menu icon.
        if (item.getItemId() == android.R.id.home) {
            toggleDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onAddDeviceClicked() {
        sendLockEventTracking();
        startActivity(AddDeviceActivityReskinned.Companion.createIntent(this));
    }

    private boolean onSideMenuItemSelected(@NonNull MenuItem item) {
        // The drawer closes on every pick, including items this method does not handle.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (item.getItemId() == R.id.keychain_side_menu_add_device) {
            onAddDeviceClicked();
            return true;
        }
        if (item.getItemId() == R.id.keychain_side_menu_community) {
            startActivity(InAppMarketingActivity.Companion.createIntent(this));
            return true;
        }
        // Returning false tells NavigationView the item was not handled, so it is not shown as
        // selected.
        return false;
    }
}
