/*
 * Builds and shows a busy dialog from one static call. show inflates the progress_hud layout into
 * a dialog styled with R.style.ProgressHUD, fills or hides the message, starts the spinner
 * animation, then adjusts the window before showing it.
 */
package com.dorvevo.progressHud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvevo.R;

/**
 * Small busy dialog: a turning spinner image over an optional message, on a dark rounded panel.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Shows and returns the dialog. An empty message hides the message line.
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
            boolean cancelable, OnCancelListener cancelListener) {
        // The ProgressHUD style is passed as the theme here, so dialogs made through show get it
        // while the plain constructors use the context's default.
        ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
        dialog.setContentView(R.layout.progress_hud);
        TextView text = (TextView) dialog.findViewById(R.id.message);
        // A null message is treated like an empty one, so no empty text line takes up space under
        // the spinner.
        if (message == null || message.length() == 0) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(message);
        }
        ImageView spinner = (ImageView) dialog.findViewById(R.id.spinnerImageView);
        spinner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.spinner));
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // The window is centred and dimmed behind it to 0.2, where 0 leaves the screen undimmed
        // and 1 makes it fully dark.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(params);
        dialog.show();
        return dialog;
    }
}
