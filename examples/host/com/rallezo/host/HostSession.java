/*
 * Runs one console session as a Robolectric test: it builds and resumes LauncherActivity, prints
 * each plug-in signal, then reads command lines from the file named by the host.script property or
 * from standard input. Each line is echoed, split into words and handled either by a built-in
 * command or by a reflective call to a @UsedByGodot method of a loaded plug-in, with text
 * arguments converted to its parameter types. After each command, settle pumps the main looper for
 * about 300 ms, starts any activity a plug-in launched for a result, and hands a finished
 * activity's result back to the launcher. Every print locks out, so lines are not interleaved.
 */
package com.rallezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import com.rallezo.app.LauncherActivity;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.time.Duration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** One console session inside Robolectric's sandbox; see HostConsole. */
@RunWith(RobolectricTestRunner.class)
public class HostSession {
    /**
     * Captured once; signal output and println both synchronize on this stream.
     */
    private final PrintStream out = System.out;
    private ActivityController<LauncherActivity> launcher;
    /**
     * The activity a plug-in started, or null; only one runs at a time, and clearing it lets
     * startPendingActivity accept the next one.
     */
    private ActivityController<? extends Activity> game;
    /**
     * Kept so finishGame can deliver the result against the intent that started the game.
     */
    private Intent gameIntent;

    @Test
    public void run() throws Exception {
        // The listener is in place once the engine exists, before the plug-ins' start-up signals.
        launcher = Robolectric.buildActivity(LauncherActivity.class).create();
        // Prints lines such as "signal Bridge.done(a, [1, 2])", formatting arguments with format
        // and show.
        launcher.get().getGodot().signalListener = (plugin, signal, args) -> {
            synchronized (out) {
                out.println("signal " + plugin + "." + signal + format(args));
            }
        };
        launcher.start().postCreate(null).resume().visible();
        // Lets posts made during start-up run before the first command is read.
        settle(300);
        String script = System.getProperty("host.script");
        try (BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without being echoed.
                if (line.isEmpty() || line.startsWith("#")) continue;
                synchronized (out) {
                    out.println("> " + line);
                }
                // Either quit or the end of input ends the loop, and both lead to the launcher
                // teardown below.
                if (line.equals("quit")) break;
                command(line);
                settle(300);
            }
        }
        launcher.pause().stop().destroy();
    }

    private void command(String line) throws Exception {
        List<String> words = split(line);
        // A trimmed non-empty line always yields at least one word, because any non-blank
        // character marks a word, so remove(0) cannot fail.
        String head = words.remove(0);
        switch (head) {
            case "plugins":
                plugins();
                return;
            case "wait":
                // Without an argument this waits 1000 ms; a non-numeric argument throws, which
                // ends the session with a failure.
                settle(words.isEmpty() ? 1000 : Long.parseLong(words.get(0)));
                return;
            case "debug":
                // As a debug build: apply_update_debug_args honours --updates only then.
                launcher.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
                println("the app is debuggable");
                return;
            case "key":
            case "back":
                // back is shorthand for "key BACK"; key with no name throws and ends the session.
                key(head.equals("back") ? "BACK" : words.get(0));
                return;
            default:
                break;
        }
        // Only the first dot splits, so "Bridge.add_folder" calls method add_folder on plug-in
        // Bridge.
        int dot = head.indexOf('.');
        if (dot < 0) {
            println("error: unknown command " + head + " (use Plugin.method args, plugins, debug, wait ms, key NAME, back, quit)");
            return;
        }
        call(head.substring(0, dot), head.substring(dot + 1), words);
    }

    private void plugins() {
        for (Map.Entry<String, String> entry : launcher.get().declaredPlugins().entrySet()) {
            String name = entry.getKey();
            GodotPlugin plugin = GodotPluginRegistry.getPluginRegistry().getPlugin(name);
            println(name + ": " + (plugin != null ? "loaded (" + entry.getValue() + ")" : notLoaded(name)));
        }
    }

    private String notLoaded(String name) {
        String why = launcher.get().getFailedPlugins().get(name);
        // Class-loading errors are shown as a plug-in that is not built; any other recorded reason
        // is shown as is, or "null" when none was recorded.
        if (why != null && (why.contains("ClassNotFoundException") || why.contains("NoClassDefFoundError"))) {
            return "not loaded: " + launcher.get().declaredPlugins().get(name) + " is not built yet";
        }
        return "not loaded: " + why;
    }

    private void call(String pluginName, String methodName, List<String> args) throws Exception {
        if (!launcher.get().declaredPlugins().containsKey(pluginName)) {
            println("error: no plug-in named " + pluginName);
            return;
        }
        GodotPlugin plugin = GodotPluginRegistry.getPluginRegistry().getPlugin(pluginName);
        if (plugin == null) {
            println("error: " + pluginName + " " + notLoaded(pluginName));
            plugins();
            return;
        }
        Method method = null;
        // Matches on name, annotation and argument count only; if several overloads match, the
        // last one returned by getMethods wins.
        for (Method candidate : plugin.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(UsedByGodot.class)
                    && candidate.getParameterCount() == args.size()) {
                method = candidate;
            }
        }
        if (method == null) {
            println("error: " + pluginName + " has no method " + methodName + " taking " + args.size() + " argument(s)");
            return;
        }
        Object[] values = new Object[args.size()];
        Class<?>[] types = method.getParameterTypes();
        // A word that cannot be converted throws here and ends the session.
        for (int i = 0; i < values.length; i++) values[i] = convert(args.get(i), types[i]);
        try {
            Object result = method.invoke(plugin, values);
            println(pluginName + "." + methodName + " = " + (method.getReturnType() == void.class ? "(void)" : show(result)));
        } catch (InvocationTargetException e) {
            println("error: " + pluginName + "." + methodName + " threw " + e.getCause());
        }
        // The call may have asked for an activity, so it is started now rather than at the next
        // settle.
        startPendingActivity();
    }

    private static Object convert(String text, Class<?> type) {
        // The word null passes a real null for String and Object parameters.
        if (type == String.class || type == Object.class) return text.equals("null") ? null : text;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        // parseBoolean gives false for anything but "true" in any case.
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type.isArray()) {
            // "1,2,3" for an int[] gives {1, 2, 3}, each part converted by the component type; an
            // empty word gives an empty array.
            String[] parts = text.isEmpty() ? new String[0] : text.split(",");
            Object array = Array.newInstance(type.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) Array.set(array, i, convert(parts[i], type.getComponentType()));
            return array;
        }
        throw new IllegalArgumentException("cannot pass " + text + " as " + type.getSimpleName());
    }

    /** Starts the activity a plug-in asked for, as Android would. */
    private void startPendingActivity() throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(launcher.get()).getNextStartedActivityForResult();
        // The request is taken from the shadow even when a game is already running, so a second
        // request made then is dropped.
        if (started == null || game != null) return;
        Intent intent = started.intent;
        String className = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        // Intents without an explicit component are only printed, not started.
        if (className == null) {
            println("started " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        gameIntent = intent;
        // setup() drives the new activity through create, start, resume and visible.
        game = Robolectric.buildActivity(type, intent).setup();
        println("started " + className);
    }

    private void key(String name) {
        if (game == null) {
            println("error: no activity to send keys to");
            return;
        }
        // "back" or "dpad_up" gets the KEYCODE_ prefix and upper case; a name that already has the
        // prefix is passed unchanged.
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            println("error: unknown key " + name);
            return;
        }
        long now = SystemClock.uptimeMillis();
        Activity activity = game.get();
        // A down then an up event with the same times make one key press.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        println("key " + KeyEvent.keyCodeToString(code));
    }

    /** Runs what was posted to the main thread for a while; ends a finished game and hands back its result. */
    private void settle(long millis) throws InterruptedException, ClassNotFoundException {
        long end = System.currentTimeMillis() + millis;
        // The loop runs at least once, so even "wait 0" pumps the looper a single time.
        do {
            // The main looper's clock moves on with real time, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startPendingActivity();
            // Checking after startPendingActivity lets a game that finishes during start-up be
            // closed in the same pass.
            if (game != null && game.get().isFinishing()) finishGame();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void finishGame() {
        ShadowActivity shadow = shadowOf(game.get());
        // Result code and data are read before destroy, while the shadow still holds them.
        int resultCode = shadow.getResultCode();
        Intent data = shadow.getResultIntent();
        game.pause().stop().destroy();
        game = null;
        println("finished with result " + resultCode + (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
        // The launcher receives the result as onActivityResult for the request that started the
        // game.
        shadowOf(launcher.get()).receiveResult(gameIntent, resultCode, data);
    }

    private void println(String text) {
        synchronized (out) {
            out.println(text);
        }
    }

    private static String format(Object[] args) {
        StringBuilder text = new StringBuilder("(");
        // A null argument array prints as "()".
        for (int i = 0; args != null && i < args.length; i++) text.append(i == 0 ? "" : ", ").append(show(args[i]));
        return text.append(")").toString();
    }

    private static String show(Object value) {
        if (value == null) return "null";
        if (value.getClass().isArray()) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) text.append(i == 0 ? "" : ", ").append(show(Array.get(value, i)));
            return text.append("]").toString();
        }
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    /** Words split on blanks; double quotes keep a word with blanks together; \" is a plain quote. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Backslash-quote adds a literal quote; a backslash before anything else is kept as a
            // plain character.
            if (c == '\\' && line.startsWith("\"", i + 1)) {
                word.append('"');
                any = true;
                i++;
            } else if (c == '"') {
                // Quote characters toggle quoting and are not kept, so "" alone makes an empty
                // word.
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                // Runs of blanks add no empty words, because any is false after each split.
                if (any) words.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        // An unclosed quote keeps everything after it in the last word.
        if (any) words.add(word.toString());
        return words;
    }
}
