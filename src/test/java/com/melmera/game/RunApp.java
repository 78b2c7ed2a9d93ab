/*
 * Launches the game activity under Robolectric, then runs the public Native method named in the
 * call property with the given arguments and prints its result.
 */
package com.melmera.game;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

// The start: launches AppActivity, then calls Native as the engine's bridge does: -Dcall="Method arg ..."
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console.
        ShadowLog.stream = System.out;
        Robolectric.setupActivity(AppActivity.class);
        // Splits on single spaces, so no argument can hold a space; with no property set,
        // getLocation runs.
        String[] words = System.getProperty("call", "getLocation").split(" ");
        for (Method method : Native.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Every method with that name and argument count runs, overloads included; invoke gets
            // null, so only static methods work.
            if (method.getName().equals(words[0]) && types.length == words.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < args.length; i++) {
                    // int parameters are parsed, so a non-number throws NumberFormatException;
                    // every other parameter gets the raw word.
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
                }
                System.out.println(words[0] + " returned: " + method.invoke(null, args));
            }
        }
    }
}
