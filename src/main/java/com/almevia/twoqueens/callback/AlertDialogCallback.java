/*
 * Listener for an alert dialog's positive click, negative click and cancel.
 */
package com.almevia.twoqueens.callback;

public interface AlertDialogCallback {
    void onClickPositiveButton();

    void onClickNegativeButton();

    void onCancelDialog();
}
