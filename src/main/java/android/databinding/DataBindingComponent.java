package android.databinding;

/**
 * What a data-binding build generates for the app: the component handed to the bindings. The
 * layouts declare no binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
