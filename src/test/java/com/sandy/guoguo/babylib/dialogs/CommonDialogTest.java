/*
 * Checks that CommonDialog hands its two buttons and the back key to its OnDialogClickListener,
 * which writes each call in order to one shared StringBuilder. Each dialog is shown on a fresh
 * Robolectric Activity with an AppCompat theme set before the dialog is built.
 */
package com.sandy.guoguo.babylib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {
    private final StringBuilder calls = new StringBuilder();

    private CommonDialog dialog(boolean cancelable) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        CommonDialog d = new CommonDialog(activity, "t", "m", new CommonDialog.OnDialogClickListener() {
            @Override
            public void onCancel() {
                calls.append("cancel;");
            }

            @Override
            public void onConfirm() {
                calls.append("confirm;");
            }

            @Override
            public boolean isCancelable() {
                return cancelable;
            }
        });
        d.show();
        return d;
    }

    @Test
    public void buttonsNotifyAndLeaveTheDialogOpen() {
        CommonDialog d = dialog(true);
        // The right button maps to confirm and the left to cancel. Neither click dismisses the
        // dialog, so closing it is left to the listener.
        d.rightButton.performClick();
        d.leftButton.performClick();
        assertEquals("confirm;cancel;", calls.toString());
        assertTrue(d.isShowing());
    }

    @Test
    public void backKeyCancelsOnlyWhenCancelable() {
        // Both dialogs write to the same calls, so the second assert sees only the cancelable
        // dialog's single cancel.
        dialog(false).onBackPressed();
        assertEquals("", calls.toString());
        dialog(true).onBackPressed();
        assertEquals("cancel;", calls.toString());
    }
}
