package com.sandy.guoguo.babylib.ui.mvp;

/**
 * Data access behind a presenter.
 */
public class BaseModel {
}
