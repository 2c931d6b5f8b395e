package com.sandy.guoguo.babylib.dialogs;

/**
 * The default of CommonDialog.OnDialogClickListener.handleBackPressed(): the back key cancels.
 */
public class CommonDialogCallbacks {
    public static boolean handleBackPressed(CommonDialog.OnDialogClickListener callback) {
        callback.onCancel();
        return true;
    }
}
