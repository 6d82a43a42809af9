/*
 * Boots the MIDlet inside MicroEmulator with an in-memory record store and no window, then drives
 * it by key events and reflective field access. The constructor waits first for a fresh MIDlet,
 * then for a current Displayable from that MIDlet's class loader, and keeps that Displayable as
 * screen. atMenu and atLevel build on the constructor to reach the menu or a started level. press,
 * frames and waitFor pace the tests against the game's frameCount and screen fields.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the host starts it, presses its keys and
 * reads the game's fields. The game's classes come from the emulator's class loader, so they are
 * reached by reflection.
 */
final class Game {
    /**
     * Key codes passed to the display's keyPressed; tests also press digit characters such as '0'
     * and '1'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, BACK = -7;
    final Common common;
    final MIDlet midlet;
    final DisplayAccess display;
    final Object screen;
    /**
     * Holds the previous Game's MIDlet, so that a new Game waits until the emulator has replaced
     * it.
     */
    private static MIDlet last;

    Game() {
        this(null);
    }

    /** Starts the game; with a record store manager, on the records of an earlier run. */
    Game(RecordStoreManager records) {
        // A minimal emulator context: a display with no window, and resources loaded through the
        // running MIDlet's class.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // The --rms memory option keeps records in memory, so each run starts empty unless an
        // earlier manager is passed in.
        common.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "Container.GameMIDlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        if (records != null) {
            common.setRecordStoreManager(records);
        }
        common.initMIDlet(true);
        // One 15-second deadline covers both waits below; on timeout, the fields take whatever is
        // current then.
        long end = System.currentTimeMillis() + 15000;
        while (((MIDletBridge.getCurrentMIDlet() == null) || (MIDletBridge.getCurrentMIDlet() == last))
                && (System.currentTimeMillis() < end)) {
            Thread.yield();
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        last = midlet;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The screen field must be the game's own Displayable, so anything loaded by another class
        // loader is waited out.
        while (((display.getCurrent() == null)
                || (display.getCurrent().getClass().getClassLoader() != midlet.getClass().getClassLoader()))
                && (System.currentTimeMillis() < end)) {
            Thread.yield();
        }
        screen = display.getCurrent();
    }

    /** Skips both splash screens with a key and waits for the main menu. */
    static Game atMenu(RecordStoreManager records) {
        Game game = new Game(records);
        // The game shows screen 112 and then screen 115, each left with '0', and then reaches the
        // main menu, screen 1.
        game.waitScreen(112);
        game.press('0');
        game.waitScreen(115);
        game.press('0');
        game.waitScreen(1);
        return game;
    }

    /** Starts the level from the level list, with the levels up to it unlocked. */
    static Game atLevel(int level) {
        Game game = atMenu(null);
        ((byte[]) game.get(game.get("scoreStore"), "bytes"))[2] = (byte) level;
        game.press(FIRE);
        game.waitScreen(110);
        for (int i = 0; i < level; i++) {
            game.press(DOWN);
            game.frames(1);
        }
        game.press(FIRE);
        // Level 0 opens a dialog first (screen 120), so screen is then forced to 2; pendingDialog
        // is set to -1 for every level so that no queued dialog opens.
        game.waitFor(() -> game.getInt("screen") == (level == 0 ? 120 : 2));
        if (level == 0) {
            game.set("screen", 2);
        }
        game.set("pendingDialog", -1);
        return game;
    }

    /**
     * Clearing the thread field is how the tests stop the game loop.
     */
    void stop() {
        set("thread", null);
    }

    /** Holds the key for two frames, so that the game loop sees it. */
    void press(int key) {
        display.keyPressed(key);
        // The 150 ms hold is meant to span two frames of the loop; a shorter press could fall
        // between polls.
        sleep(150);
        display.keyReleased(key);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for n frames of the game loop. */
    void frames(int n) {
        // Counts from the current frameCount, so the wait is n frames from now, however long the
        // test took to get here.
        long until = getLong("frameCount") + n;
        waitFor(() -> getLong("frameCount") >= until);
    }

    void waitScreen(int id) {
        waitFor(() -> getInt("screen") == id);
    }

    void waitFor(java.util.function.BooleanSupplier condition) {
        // Polls every 10 ms and fails the test after 15 seconds, naming the screen it was stuck
        // on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out on screen " + getInt("screen"));
            }
            sleep(10);
        }
    }

    Object player() {
        return get("player");
    }

    Object get(String name) {
        return get(screen, name);
    }

    int getInt(String name) {
        return (Integer) get(name);
    }

    long getLong(String name) {
        return (Long) get(name);
    }

    void set(String name, Object value) {
        set(screen, name, value);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object target, String name) {
        return (Integer) get(target, name);
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the game's method of that name, public or private, on the game thread's objects. */
    Object call(Object target, String name, Object... args) {
        // Walks up the class chain and takes the first declared method with that name and argument
        // count; overloads of the same arity are not told apart.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Creates one of the game's classes, such as a Projectile, in the game's class loader. */
    Object create(String className, Object... args) {
        try {
            // Loading through the screen's class loader gives the same classes the game uses; the
            // first public constructor is taken, so the arguments must fit it.
            Class<?> c = Class.forName("unnamed." + className, true, screen.getClass().getClassLoader());
            return c.getConstructors()[0].newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) {
        // Superclasses are searched too, so fields declared in GameObject can be reached on any of
        // its subclasses.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
