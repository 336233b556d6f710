/*
 * Forwards each hidden-state change to registered observers in the order they were added. On
 * destroy it reports hidden=true once more, so observers see the fragment go away even if it was
 * never hidden.
 */
package com.netease.ntunisdk.piclib.fragment;

import androidx.fragment.app.Fragment;

import com.netease.ntunisdk.piclib.observer.OnFragmentHiddenChangedObserver;

import java.util.LinkedList;
import java.util.List;

public class PicLibBaseFragment extends Fragment {

    private final List<OnFragmentHiddenChangedObserver> listeners = new LinkedList<>();

    public void addObserver(OnFragmentHiddenChangedObserver observer){
        listeners.add(observer);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        stateChanged(hidden);
    }

    @Override
    public void onDestroy() {
        stateChanged(true);
        super.onDestroy();
    }

    private void stateChanged(boolean hidden){
        for (OnFragmentHiddenChangedObserver listener : listeners) {
            listener.onHiddenChanged(hidden);
        }
    }
}
