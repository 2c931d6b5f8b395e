package base.android.app.common.listener;

/**
 * The debounced click listener under the name the adjustment screens use.
 */
public abstract class BaseClickListener extends ViewClickListener {
}
