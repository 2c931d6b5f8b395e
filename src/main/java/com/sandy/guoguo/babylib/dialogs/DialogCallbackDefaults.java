package com.sandy.guoguo.babylib.dialogs;

/**
 * The default of CommonDialog.DialogCallback.isCancelable(): the back key may close the dialog.
 */
public class DialogCallbackDefaults {
    public static boolean isCancelable(CommonDialog.DialogCallback callback) {
        return true;
    }
}
