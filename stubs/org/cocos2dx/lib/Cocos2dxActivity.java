// Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: a plain Activity
// whose GL surface view runs queued events on one engine ("GL") thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    /**
     * Never added to a layout, unlike the engine's view, which renders on screen.
     */
    private final Cocos2dxGLSurfaceView mGLSurfaceView = new Cocos2dxGLSurfaceView();

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }
}
