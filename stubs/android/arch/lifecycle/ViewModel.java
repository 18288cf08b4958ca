// Stand-in for android.arch.lifecycle.ViewModel, which no registry serves at the version the
// support 28.0.0 libraries need. ViewModelStore.clear() calls onCleared().
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
