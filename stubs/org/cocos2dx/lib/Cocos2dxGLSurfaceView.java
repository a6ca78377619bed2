// Stand-in for the cocos2d-x engine's GL surface view: only queueEvent, which runs each event in
// order on the one engine ("GL") thread.
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView {

    /**
     * One GL thread is shared by every view, where GLSurfaceView gives each view its own.
     */
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GL");
        thread.setDaemon(true);
        return thread;
    });

    public void queueEvent(Runnable event) {
        GL_THREAD.execute(event);
    }
}
