// Stand-in for android.support.v7.preference.PreferenceFragmentCompat (support preference-v7),
// which no registry serves: a support Fragment with the one callback AndromoPreferencesFragment
// overrides.
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
