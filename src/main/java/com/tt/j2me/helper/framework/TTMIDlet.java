package com.tt.j2me.helper.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * TTMIDlet - Base MIDlet class handling app lifecycle, display, and utils.
 */
public abstract class TTMIDlet extends MIDlet {

    private Display display;
    private boolean vibrateEnabled = false;

    public TTMIDlet() {
        // The display is fetched before initApp runs so that initApp can already use getDisplay().
        display = Display.getDisplay(this);
        // Subclass field initializers run after this constructor, so fields set in initApp must
        // not have initializers or they are reset.
        initApp();
    }

    /** Called during constructor — override to setup canvas, resources, etc. */
    public abstract void initApp();

    /** Returns the current Display object */
    public Display getDisplay() {
        return display;
    }

    /** Tells the MIDlet to destroy and exit */
    public void quit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
            // ignore
        }
    }

    /** Toggle vibration flag on/off */
    public void toggleVibration() {
        vibrateEnabled = !vibrateEnabled;
    }

    public boolean isVibrationEnabled() {
        return vibrateEnabled;
    }

    public void vibrate() {
        if (vibrateEnabled) {
            // Vibration is off until toggleVibration is first called; each pulse lasts 200 ms.
            display.vibrate(200);
        }
    }
}
