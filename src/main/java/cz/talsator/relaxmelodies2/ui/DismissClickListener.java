package cz.talsator.relaxmelodies2.ui;

import android.content.DialogInterface;

/**
 * Stateless, so one shared instance serves every dialog; any button cancels the dialog
 * through RelaxActivity.cancelDialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    private final static DialogInterface.OnClickListener INSTANCE = new DismissClickListener();

    private DismissClickListener() {}

    public final static DialogInterface.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RelaxActivity.cancelDialog(dialog);
    }
}
