/*
 * Declares a callback that receives a dialog's request code and its result Intent.
 */
package app.dialog;

import android.content.Intent;

public interface DialogResultListener {
    void onDialogResult(int requestCode, Intent data);
}
