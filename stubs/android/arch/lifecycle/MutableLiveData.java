// Stand-in for android.arch.lifecycle.MutableLiveData (livedata-core), which no registry serves at
// any version. Support Fragment creates one and FragmentManagerImpl sets its value.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
