package androidx.databinding;

/**
 * The per-app binding component type. The app declares no binding adapters that need instances,
 * so it has no members; bindings receive it as their first constructor argument.
 */
public interface DataBindingComponent {
}
