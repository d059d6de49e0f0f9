package com.fenvidex.businesscardreader;

/**
 * A screen that may ask for permissions and refreshes its state through onUpdate.
 */
public class BaseActivity extends ZeroActivity {
    /** Set while a permission request is on screen, so no other system dialog is stacked. */
    protected boolean processingRequestPermission = false;

    /**
     * Does nothing here. Screens override it to redraw their state.
     */
    protected void onUpdate() {
    }
}
