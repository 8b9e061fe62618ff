/*
 * inflate inflates activity_main without a parent and casts the result, so the layout's root must
 * be a FragmentContainerView or the cast throws ClassCastException.
 */
package oh.mypackage.hasnoname.databinding;

import android.view.LayoutInflater;

import androidx.fragment.app.FragmentContainerView;

import oh.mypackage.hasnoname.R;

/**
 * Holds the views of R.layout.activity_main, whose root is the container itself: root and
 * fragmentContainerMain are the same view.
 */
public final class ActivityMainBinding {

    public final FragmentContainerView root;
    public final FragmentContainerView fragmentContainerMain;

    public ActivityMainBinding(FragmentContainerView root) {
        this.root = root;
        this.fragmentContainerMain = root;
    }

    /**
     * Inflating the container also creates the MainFragment it names, so the inflater must be the
     * activity's own.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // attachToParent is false and no parent is given, so the caller must still put root on
        // screen, for example through setContentView.
        return new ActivityMainBinding(
                (FragmentContainerView) inflater.inflate(R.layout.activity_main, null, false));
    }
}
