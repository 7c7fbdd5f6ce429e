/*
 * Dialog click handler that keeps one DixeCallTask, given at construction; its onClick runs no
 * code for any button.
 */
package games.dixes;

import android.content.DialogInterface;

class DixeCallTaskDialogListener implements DialogInterface.OnClickListener {

    final GameDixePrepareTurnActivity.DixeCallTask task;

    DixeCallTaskDialogListener(GameDixePrepareTurnActivity.DixeCallTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
