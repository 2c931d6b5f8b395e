/*
 * The loading indicator calls a presenter can make on its view.
 */
package com.sandy.guoguo.babylib.ui.mvp;

public interface BaseView {
    void showLoading();

    void hideLoading();
}
