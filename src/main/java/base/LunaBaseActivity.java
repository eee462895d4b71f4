package base;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's plain (non-Compose) activities. */
public abstract class LunaBaseActivity extends AppCompatActivity {
}
