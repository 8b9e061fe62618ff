/*
 * Holds the floating-window settings screen's views in final fields assigned once by the
 * constructor. PickedColorListener reaches this holder through fragment.binding and sets the
 * background colour of ivWindowBackColor or ivWindowTextColor. Those two views act as swatches
 * showing the colours last picked. The holder does no lookup or event wiring itself.
 */
package app.settings;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Holds views from R.layout.fragment_floating_window. FloatingWindowFragment looks every view up
 * itself and passes the ones it keeps; the constructor checks nothing.
 */
public final class FragmentFloatingWindowBinding {

    public final ConstraintLayout rootView;
    /**
     * A separate view from ivWindowBackColor; the colour listener paints only the
     * ShapeableImageView swatches, never this one.
     */
    public final ImageView ivForBackColorClick;
    public final ImageView ivForTextColorClick;
    public final ShapeableImageView ivWindowBackColor;
    public final ShapeableImageView ivWindowTextColor;
    public final SwitchMaterial switchFloating;
    public final Toolbar toolbarFloating;
    public final TextView tvStatus;

    /**
     * Arguments follow the field order. The two ImageView arguments, and likewise the two
     * ShapeableImageView ones, can be swapped without a compile error, so callers must keep this
     * order.
     */
    public FragmentFloatingWindowBinding(ConstraintLayout rootView, ImageView ivForBackColorClick,
                                         ImageView ivForTextColorClick,
                                         ShapeableImageView ivWindowBackColor,
                                         ShapeableImageView ivWindowTextColor,
                                         SwitchMaterial switchFloating, Toolbar toolbarFloating,
                                         TextView tvStatus) {
        this.rootView = rootView;
        this.ivForBackColorClick = ivForBackColorClick;
        this.ivForTextColorClick = ivForTextColorClick;
        this.ivWindowBackColor = ivWindowBackColor;
        this.ivWindowTextColor = ivWindowTextColor;
        this.switchFloating = switchFloating;
        this.toolbarFloating = toolbarFloating;
        this.tvStatus = tvStatus;
    }
}
