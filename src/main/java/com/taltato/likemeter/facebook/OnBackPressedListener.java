/*
 * Callback interface with one method for reacting to a back press.
 */
package com.taltato.likemeter.facebook;

public interface OnBackPressedListener {

    void doBack();
}
