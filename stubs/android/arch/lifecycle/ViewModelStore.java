// Stand-in for android.arch.lifecycle.ViewModelStore, which no registry serves at the version the
// support 28.0.0 libraries need. Support FragmentActivity and Fragment create one and clear it when
// they are destroyed for good; this project keeps no view models in it.
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {

    private final HashMap<String, ViewModel> viewModels = new HashMap<>();

    /**
     * No put or get here, unlike the real store, so this finds nothing.
     */
    public final void clear() {
        for (ViewModel viewModel : viewModels.values())
            viewModel.onCleared();
        viewModels.clear();
    }
}
