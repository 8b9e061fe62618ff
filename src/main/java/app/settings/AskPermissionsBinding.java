/*
 * Holds the permission screen's button, image and two texts in final fields assigned once, so a
 * holder always points at the views it was built with. The root layout and the toolbar are dropped
 * here, so callers that need them keep their own references. Both texts are TextView, so only the
 * caller's argument order tells the title from the description.
 */
package app.settings;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Holds views from R.layout.activity_ask_permissions. The caller looks every view up itself; the
 * constructor checks nothing.
 */
public final class AskPermissionsBinding {

    public final MaterialButton buttonClickPermission;
    public final ShapeableImageView imageViewPermission;
    public final TextView textViewDescriptionPermission;
    public final TextView textViewPermission;

    // The root layout and the toolbar are accepted but not kept.
    public AskPermissionsBinding(ConstraintLayout rootView, MaterialButton buttonClickPermission,
                                 ShapeableImageView imageViewPermission,
                                 TextView textViewDescriptionPermission,
                                 TextView textViewPermission, View toolbarPermissions) {
        this.buttonClickPermission = buttonClickPermission;
        this.imageViewPermission = imageViewPermission;
        this.textViewDescriptionPermission = textViewDescriptionPermission;
        this.textViewPermission = textViewPermission;
    }
}
