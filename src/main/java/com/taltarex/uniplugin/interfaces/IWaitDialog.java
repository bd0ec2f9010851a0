/*
 * Shows or hides a wait dialog, either at once or after a delay.
 */
package com.taltarex.uniplugin.interfaces;

public interface IWaitDialog {

    public void showWaittingDialog();

    public void dismissWaittingDialog();

    public void showWaittingDialogDelay(Long seconds);
}
