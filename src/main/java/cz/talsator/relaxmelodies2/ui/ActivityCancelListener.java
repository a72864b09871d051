package cz.talsator.relaxmelodies2.ui;

import android.content.DialogInterface;

final class ActivityCancelListener implements DialogInterface.OnCancelListener {
    private final RelaxActivity activity;

    private ActivityCancelListener(RelaxActivity activity) {
        this.activity = activity;
    }

    /**
     * Cancelling the dialog, for example with Back, hands the given activity, which this listener
     * keeps referenced, to RelaxActivity.onDialogCancel.
     */
    public final static DialogInterface.OnCancelListener create(RelaxActivity activity) {
        return new ActivityCancelListener(activity);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        RelaxActivity.onDialogCancel(activity);
    }
}
