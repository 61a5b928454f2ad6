/*
 * Shows the update notice as a full-screen dialog with no title, using the
 * fragment_dialog_guncelle layout on the window_background colour. SplashScreen opens it, not
 * cancelable, when the store version is newer.
 */
package com.dorlenia;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class UpdateDialogFragment extends DialogFragment {

    String title;
    Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog =  new Dialog(getActivity());
        // The no-title feature must be requested before setContentView, because window features
        // cannot change once content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_dialog_guncelle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.window_background)));
        dialog.show();
        return dialog;
    }
}
