/*
 * inflate is the only builder that checks anything. It inflates the layout, attaches it to parent
 * when asked, then looks up the six required views in a fixed order inside a labeled block,
 * returning as soon as all are found. Any miss breaks out to a single throw. The root stays
 * private behind getRoot, while the five kept views are public final fields set once.
 */
package oh.mypackage.hasnoname.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import oh.mypackage.hasnoname.R;

/**
 * Holds views from R.layout.floating_speed_service_layout, the overlay window of
 * FloatingSpeedService. Instances come from inflate, which returns only when every view is found.
 * The drag handle floatingSpeedPatent is checked but looked up again by the service.
 */
public final class FloatingSpeedServiceLayoutBinding {

    private final ConstraintLayout rootView;
    public final LinearLayout floatingSpeedLayout;
    public final ImageView ivDownload;
    public final ImageView ivUpload;
    public final TextView tvDownloadSpeed;
    public final TextView tvUploadSpeed;

    /**
     * Stores the views without checking them, so a binding built directly can hold nulls.
     */
    public FloatingSpeedServiceLayoutBinding(ConstraintLayout rootView,
                                             LinearLayout floatingSpeedLayout, ImageView ivDownload,
                                             ImageView ivUpload, TextView tvDownloadSpeed,
                                             TextView tvUploadSpeed) {
        this.rootView = rootView;
        this.floatingSpeedLayout = floatingSpeedLayout;
        this.ivDownload = ivDownload;
        this.ivUpload = ivUpload;
        this.tvDownloadSpeed = tvDownloadSpeed;
        this.tvUploadSpeed = tvUploadSpeed;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With attachToParent true the root is added to parent. Throws NullPointerException naming the
     * first required view that is not found.
     */
    public static FloatingSpeedServiceLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                            boolean attachToParent) {
        // Passing parent with false lets the inflater build layout params for that parent without
        // adding the view. The flag then decides attachment, so both paths get the same params.
        View root = inflater.inflate(R.layout.floating_speed_service_layout, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must not be null, or this line throws before any
            // lookup.
            parent.addView(root);
        }

        // id is reassigned before each lookup so that, after a break, it names the missing view.
        int id = R.id.floatingSpeedLayout;
        // Leaving the block by break skips the return, so reaching the throw always means a lookup
        // failed.
        missingId:
        {
            LinearLayout floatingSpeedLayout = ViewBindings.findChildViewById(root, id);
            if (floatingSpeedLayout == null) break missingId;

            id = R.id.floatingSpeedPatent;
            // This view is only checked for presence and is not stored in the binding.
            View floatingSpeedPatent = ViewBindings.findChildViewById(root, id);
            if (floatingSpeedPatent == null) break missingId;

            id = R.id.ivDownload;
            ImageView ivDownload = ViewBindings.findChildViewById(root, id);
            if (ivDownload == null) break missingId;

            id = R.id.ivUpload;
            ImageView ivUpload = ViewBindings.findChildViewById(root, id);
            if (ivUpload == null) break missingId;

            id = R.id.tvDownloadSpeed;
            TextView tvDownloadSpeed = ViewBindings.findChildViewById(root, id);
            if (tvDownloadSpeed == null) break missingId;

            id = R.id.tvUploadSpeed;
            TextView tvUploadSpeed = ViewBindings.findChildViewById(root, id);
            if (tvUploadSpeed == null) break missingId;

            // Assumes a ConstraintLayout root; any other root type throws ClassCastException here
            // even when all views are found.
            return new FloatingSpeedServiceLayoutBinding((ConstraintLayout) root,
                    floatingSpeedLayout, ivDownload, ivUpload, tvDownloadSpeed, tvUploadSpeed);
        }

        // getResourceName gives the full package:type/entry name, so a missing tvUploadSpeed ends
        // the message with "id/tvUploadSpeed".
        throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
}
