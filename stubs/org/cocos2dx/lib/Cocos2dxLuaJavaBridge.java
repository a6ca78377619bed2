// Stand-in for the cocos2d-x engine's Lua bridge: the game's Lua scripts are not run here, so each
// call is kept, as {functionName, value}, for a run to see what Lua was given.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

    public static final List<String[]> calls = Collections.synchronizedList(new ArrayList<String[]>());

    public static int callLuaGlobalFunctionWithString(String functionName, String value) {
        calls.add(new String[] {functionName, value});
        // Always 0, where the engine returns what the Lua function returned.
        return 0;
    }
}
