package base;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's plain (non-Compose) activities. */
public abstract class LunaBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System back goes through onPerformBackPress, so a screen overrides that one method.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onPerformBackPress();
            }
        });
    }

    /**
     * What back does on this screen: by default it goes back a page of the screen's back stack (or of its primary
     * navigation host's), else closes the screen.
     */
    public void onPerformBackPress() {
        if (getSupportFragmentManager().isStateSaved() || !getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }
}
