package base;

/** Base of the entry code fragments. */
public abstract class BaseEntryCodeFragment extends BaseFragment {
}
