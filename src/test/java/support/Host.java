package support;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator without a display, set up the way its Headless launcher does it, with record
 * stores kept in memory. start() runs the MIDlet as the host does: its classes come from its own
 * class loader, fresh for each start, so the test reaches the canvas by reflection.
 */
public final class Host {
    public final Common emulator;

    public Host() {
        this(new String[0]);
    }

    /**
     * midlet holds extra launcher arguments; with none, only the emulator is set up and no MIDlet
     * is named.
     */
    private Host(String[] midlet) {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are looked up through the running MIDlet's class, so they come from its
            // own class loader.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        // "--rms memory" keeps record stores off the disk.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        args.addAll(Arrays.asList(midlet));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The bridge holds one emulator, so a later Host replaces this one.
        MIDletBridge.setMicroEmulator(emulator);
    }

    /** Starts the MIDlet; its settings store first holds the given records "key|value". */
    public static Host start(String... settings) throws Exception {
        Host host = new Host(new String[] {"--appclasspath", "target/classes", "FantasyWorlds"});
        // Settings go in before the MIDlet starts, so it finds them on its first read.
        host.putSettings(settings);
        host.emulator.initMIDlet(true);
        // The wait's result is not checked: start() returns after 10 s even with no canvas, and
        // calls that need canvas() then meet null.
        host.await(new Callable<Boolean>() {
            public Boolean call() { return host.canvas() != null; }
        }, 10000);
        return host;
    }

    public void putSettings(String... settings) throws Exception {
        RecordStore store = emulator.getRecordStoreManager().openRecordStore("Fantasy Worlds", true);
        // The length is counted in chars, which equals the byte count only for single-byte text
        // such as ASCII.
        for (String setting : settings) store.addRecord(setting.getBytes(), 0, setting.length());
        store.closeRecordStore();
    }

    public String setting(String key) throws Exception {
        RecordStore store = emulator.getRecordStoreManager().openRecordStore("Fantasy Worlds", true);
        // Record ids run from 1 to getNumRecords() while none are deleted; the first record with
        // the key wins.
        for (int i = 1; i <= store.getNumRecords(); i++) {
            String record = new String(store.getRecord(i));
            if (record.startsWith(key + "|")) return record.substring(key.length() + 1);
        }
        return null;
    }

    public Canvas canvas() {
        // null while no MIDlet or display is up, or while the current displayable is not a canvas.
        if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) return null;
        Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        return current instanceof Canvas ? (Canvas) current : null;
    }

    /** A key goes in as the phone sends it: pressed, then released; returns once the canvas has had both. */
    public void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        handled();
        // Further time for the MIDlet's own threads to act on the key before the next one.
        Thread.sleep(150);
    }

    /** Waits until the display's event queue has handed on what was put in it so far. */
    private void handled() throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The runnable is queued behind the events already given, so the latch opens once those
        // are through.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        // After 10 s it goes on anyway; the result of await is not looked at.
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Holds a game key down for a while, as a user walks. */
    public void hold(int gameAction, long millis) throws InterruptedException {
        // Key codes come from the canvas, since they differ by device.
        int key = canvas().getKeyCode(gameAction);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        handled();
        Thread.sleep(150);
    }

    public void pressGame(int gameAction) throws InterruptedException {
        press(canvas().getKeyCode(gameAction));
    }

    /**
     * Raw key codes for press(); pressGame() maps a game action instead.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /** Types text as multi-tap key presses would; a key pressed again for the next character waits for the first to settle. */
    public void type(String text) throws Exception {
        int lastKey = -1;
        for (char c : text.toCharArray()) {
            int key = -1;
            int taps = 0;
            // Read through the MIDlet's loader: a character at index t of row k takes t + 1
            // presses of key k, with row 10 belonging to '#'. A character in no row keeps key -1
            // and no presses, so it is skipped.
            char[][] table = (char[][]) staticField("graphics.WidgetKit", "keyTable");
            for (int k = 0; k < table.length && key < 0; k++)
                for (int t = 0; t < table[k].length; t++)
                    if (table[k][t] == Character.toLowerCase(c)) {
                        key = k == 10 ? '#' : '0' + k;
                        taps = t + 1;
                        break;
                    }
            // Another press of the same key would count as one more tap on the previous character.
            if (key == lastKey) Thread.sleep(800);
            for (int t = 0; t < taps; t++) press(key);
            lastKey = key;
        }
    }

    /** Bytes the MIDlet has sent so far. */
    public long bytesSent() throws Exception {
        // Loaded through the MIDlet's class loader; the test's own NetworkManager is another class
        // with its own statics.
        return (Long) canvas().getClass().getClassLoader().loadClass("net.NetworkManager")
            .getMethod("getBytesSent").invoke(null);
    }

    public Object get(String field) throws Exception {
        return get(canvas(), field);
    }

    public int number(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    public void set(String field, Object value) throws Exception {
        // Only the canvas class itself is searched, unlike the static set(), which also walks
        // superclasses.
        Field f = canvas().getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(canvas(), value);
    }

    public static void set(Object owner, String field, Object value) throws Exception {
        // Starts at the runtime class, so a field there hides one of the same name in a
        // superclass.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(owner, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    public static Object get(Object owner, String field) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    public Object staticField(String className, String field) throws Exception {
        // The class must come from the MIDlet's loader, or the value read belongs to a separate
        // copy of the class.
        Field f = canvas().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public void setStatic(String className, String field, Object value) throws Exception {
        Field f = canvas().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a method of the canvas as its own code would. */
    public Object call(String method, Object... args) throws Exception {
        // Matched by name and argument count only; with overloads of equal count, whichever
        // getDeclaredMethods lists first is taken, and that order is not fixed.
        for (Method m : canvas().getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The text a widget of the canvas shows, its line breaks and runs of spaces read as one space. */
    public String text(String widget) throws Exception {
        return shown(get(widget));
    }

    /** The text a widget shows, read as text(String) reads it. */
    public static String shown(Object area) throws Exception {
        char[] text = (char[]) get(area, "text");
        int length = (Integer) get(area, "textLength");
        // null text reads as empty and a length past the array is cut to its size; e.g. "Hello\n
        // world " reads "Hello world".
        return text == null ? "" : new String(text, 0, Math.min(length, text.length)).replaceAll("\\s+", " ").trim();
    }

    /** Waits for a condition; one that cannot be read yet (a widget not built, say) counts as not met. */
    public boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) return true;
            } catch (Exception notYet) {
                // read again
            }
            Thread.sleep(50);
        }
        // One last read after the time is up; an exception here goes to the caller.
        return Boolean.TRUE.equals(condition.call());
    }

    /** Waits until the canvas shows the given screen and sub state (-1: any). */
    public boolean awaitScreen(final int screen, final int subState, long millis) throws Exception {
        return await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // With no canvas shown, number() throws, which await counts as not met.
                return number("screen") == screen && (subState < 0 || number("subState") == subState);
            }
        }, millis);
    }

    /** Ends the MIDlet the way its loop ends it. */
    public void stop() throws Exception {
        // Without a canvas only the wait and the clear happen.
        if (canvas() != null) {
            call("disconnect");
            set("exitRequested", Boolean.TRUE);
        }
        // Time for the MIDlet's threads to see the flag before the bridge is cleared.
        Thread.sleep(300);
        MIDletBridge.clear();
    }
}
