/*
 * Base fragment that logs each lifecycle step after the super call through Utils.debug, tagged
 * with the concrete subclass's simple name, for example "MyFragment ---> Resume", and on detach
 * clears the support Fragment's private child fragment manager by reflection.
 */
package me.torrenor.mobilecg.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;

import me.torrenor.mobilecg.util.Utils;

public class BaseFragment extends Fragment{

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.debug(this.getClass().getSimpleName()+" ---> Attach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Utils.debug(this.getClass().getSimpleName()+" ---> Detach");

        // Reset the private child fragment manager through reflection
        try {
            // The field is looked up by its private name on the support Fragment class; if that
            // class has no such field, the NoSuchFieldException is rethrown as a RuntimeException
            // and propagates out of onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // This runs only after super.onDetach has finished, so the fragment drops its old
            // child manager reference once it is detached.
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.debug(this.getClass().getSimpleName()+" ---> Start");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.debug(this.getClass().getSimpleName()+" ---> Stop");
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.debug(this.getClass().getSimpleName()+" ---> Pause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.debug(this.getClass().getSimpleName()+" ---> Resume");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.debug(this.getClass().getSimpleName()+" ---> Create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.debug(this.getClass().getSimpleName()+" ---> Destroy");
    }


}
