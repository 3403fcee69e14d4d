/*
 * Builds the bottle-shooter canvas when the base constructor calls initApp, then puts that canvas
 * on the display each time startApp runs.
 */
package com.tt.j2me.main;

import com.tt.j2me.helper.framework.TTMIDlet;

import unnamed.BottleShooterCanvas;

public class TTAppMIDlet extends TTMIDlet {

    private BottleShooterCanvas canvas;

    @Override
    public void initApp() {
        canvas = new BottleShooterCanvas(this);
    }

    @Override
    public void startApp() {
        getDisplay().setCurrent(canvas);
    }

    @Override
    public void pauseApp() {}

    @Override
    public void destroyApp(boolean unconditional) {}
}
