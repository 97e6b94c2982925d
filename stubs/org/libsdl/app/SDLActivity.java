/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no registry serves. It holds only
 * what Underground2Activity uses: it loads the native libraries, shows a surface inside a layout, and
 * hands a captured mouse to SDL's native side.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    /** The surface the game draws on, and the layout that holds it. */
    protected static View mSurface;
    protected static ViewGroup mLayout;
    /** True when a library of getLibraries() could not be loaded. */
    public static boolean mBrokenLibraries;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mBrokenLibraries = false;
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException error) {
                mBrokenLibraries = true;
            }
        }
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /** SDL asks for an orientation that suits the window size; subclasses decide. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    /** A mouse event for SDL: button state, action, position or scroll, relative or not. */
    public static native void onNativeMouse(int button, int action, float x, float y,
            boolean relative);
}
