// Stand-in for android.support.v7.preference.PreferenceFragmentCompat (support preference-v7),
// which no registry serves: a support Fragment that, as the real one does, calls
// onCreatePreferences from onCreate, the one callback AndromoPreferencesFragment overrides.
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    private static final String ARG_PREFERENCE_ROOT =
            "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Unlike the support library class, no PreferenceManager is created before this call.
        onCreatePreferences(savedInstanceState, args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
