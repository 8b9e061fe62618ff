/*
 * Click handler that only dismisses the WidgetDialog it was built with. RefreshWidgetClickListener
 * also dismisses it, but only after refreshing widgets.
 */
package app.ui;

import android.view.View;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final WidgetDialog dialog;

    public DialogDismissClickListener(WidgetDialog widgetDialog) {
        this.dialog = widgetDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
