package base;

/** Base of the app's plain activities; all of them share LunaBaseActivity's back handling. */
public abstract class ActivityBase extends LunaBaseActivity {
}
