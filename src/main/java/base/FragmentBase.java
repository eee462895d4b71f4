package base;

/** Base of the onboarding fragments; the same as BaseFragment. */
public abstract class FragmentBase extends BaseFragment {
}
