// Stand-in for android.arch.lifecycle.ViewModelStoreOwner, which no registry serves at the version
// the support 28.0.0 libraries need. Support FragmentActivity and Fragment implement it.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
