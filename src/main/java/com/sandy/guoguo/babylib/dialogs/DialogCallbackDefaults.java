package com.sandy.guoguo.babylib.dialogs;

/**
 * The default of CommonDialog.OnDialogClickListener.isCancelable(): the back key may close the dialog.
 */
public class DialogCallbackDefaults {
    public static boolean isCancelable(CommonDialog.OnDialogClickListener callback) {
        return true;
    }
}
