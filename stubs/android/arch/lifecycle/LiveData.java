// Stand-in for android.arch.lifecycle.LiveData (livedata-core), which no registry serves at any
// version. Support Fragment returns one from getViewLifecycleOwnerLiveData(); this project observes
// none, so it only holds its value.
package android.arch.lifecycle;

public abstract class LiveData<T> {

    private T value;

    /**
     * Unlike the real LiveData, no main-thread check and no observers notified.
     */
    protected void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
