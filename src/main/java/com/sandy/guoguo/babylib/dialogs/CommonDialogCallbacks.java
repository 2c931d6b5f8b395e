package com.sandy.guoguo.babylib.dialogs;

/**
 * The default of CommonDialog.DialogCallback.handleBackPressed(): the back key cancels.
 */
public class CommonDialogCallbacks {
    public static boolean handleBackPressed(CommonDialog.DialogCallback callback) {
        callback.onCancel();
        return true;
    }
}
