import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: boots the game in headless MicroEmulator, plays keys as the phone sends them and
 * notes the pages the game asks the phone to open.
 */
final class Phone {

    /**
     * Key codes as the canvas receives them.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static Phone last;

    final Vector<String> requests = new Vector<String>();
    final Common emulator;
    MM midlet;
    GameCanvas2 canvas;

    private Phone() {
        emulator = (Common) MIDletBridge.getMicroEmulator();
        // The proxy replaces the emulator MIDletBridge hands out. It notes each platformRequest
        // URL and passes every call on.
        InvocationHandler recorder = (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                requests.add((String) args[0]);
            }
            return method.invoke(emulator, args);
        };
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{MicroEmulator.class}, recorder));
    }

    /**
     * A new emulator, with empty record stores, running the game.
     */
    static Phone start() throws Exception {
        if (last != null) {
            // its run loop would read the keys too: GameCanvas2 keeps them in static fields
            last.canvas.quitRequested = true;
            frames(4);
        }
        // "--rms memory" keeps record stores in memory, so each start begins with none.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "MM"});
        Phone phone = new Phone();
        phone.await(null);
        last = phone;
        return phone;
    }

    /**
     * Ends the game as its own quit does and starts it again; the record stores stay.
     */
    void restart() throws Exception {
        MM old = midlet;
        canvas.quitRequested = true;
        waitFor("the game to end", this::ended);
        // The MIDlet starts again in the same emulator, so the in-memory stores are kept.
        emulator.initMIDlet(true);
        await(old);
    }

    private void await(MM old) throws Exception {
        // The canvas is current only once startApp has run. old makes sure this is the new
        // instance.
        waitFor("the game to start", () -> MIDletBridge.getCurrentMIDlet() instanceof MM
                && MIDletBridge.getCurrentMIDlet() != old
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = (MM) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas2) Display.getDisplay(midlet).getCurrent();
    }

    boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof MM);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Waits up to fifteen seconds for the condition.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        // 1500 tries 10 ms apart is 15 s.
        for (int i = 0; i < 1500; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Presses a key and releases it once the run loop has taken it.
     */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            // The flag is static and cleared by the run loop once it handles the key, so the
            // release never comes before the key is taken.
            waitFor("key " + key + " to be taken", () -> !GameCanvas2.keyEventPending);
            canvas.keyReleased(key);
            frames(2);
        }
    }

    /**
     * Holds a key down for n frames.
     */
    void hold(int key, int n) throws Exception {
        // Unlike press, this does not wait for the key to be taken.
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(2);
    }

    /**
     * Lets the run loop go round about n times.
     */
    static void frames(int n) throws Exception {
        // 80 ms is taken as about one round of the loop.
        Thread.sleep(80L * n);
    }

    GameCanvas world() throws Exception {
        return (GameCanvas) field(canvas, "world");
    }

    /**
     * A private field of the game's, read as the screen shows it.
     */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Puts data in record 1 of the named record store.
     */
    static void store(String name, byte[] data) throws Exception {
        RecordStore record = RecordStore.openRecordStore(name, true);
        // Add first, then set, so the data always sits in record 1, as writeFlags does.
        if (record.getNumRecords() == 0) {
            record.addRecord(data, 0, data.length);
        } else {
            record.setRecord(1, data, 0, data.length);
        }
        record.closeRecordStore();
    }

    /**
     * Saves as the in-game 保存进度 does, then clears the world's copy.
     */
    void save(int roleLevel, int chapter, int questStage, int highScore) throws Exception {
        GameCanvas world = world();
        world.roleFlags[0] = (byte) roleLevel;
        world.chapter = (byte) chapter;
        world.questStage = (byte) questStage;
        world.highScore = highScore;
        // Cleared after writing, so loaded() shows what came back from storage rather than what
        // was set here.
        canvas.writeSaveData();
        world.highScore = world.roleFlags[0] = world.chapter = world.questStage = 0;
    }

    /**
     * Role level, chapter, quest stage and high score, as loadSaveData reads them.
     */
    int[] loaded() throws Exception {
        Method load = GameCanvas2.class.getDeclaredMethod("loadSaveData");
        load.setAccessible(true);
        load.invoke(canvas);
        GameCanvas world = world();
        return new int[]{world.roleFlags[0], world.chapter, world.questStage, world.highScore};
    }

    /**
     * A save with the save flag set, then a restart that reads it.
     */
    void saved(int roleLevel, int chapter, int questStage, int highScore) throws Exception {
        toMenu(RIGHT_SOFT).save(roleLevel, chapter, questStage, highScore);
        // Byte 0 of "flags2" set to 1 marks that a save exists, as 保存进度 writes it.
        store("flags2", new byte[]{1, 0, 0});
        restart();
    }

    /**
     * From the start to the main menu, answering the music question with key.
     */
    Phone toMenu(int key) throws Exception {
        // Keys are taken only once promptTimer reaches 10.
        waitFor("the music question", () -> canvas.state == 12 && world().promptTimer == 10);
        press(key);
        waitFor("the main menu", () -> canvas.state == 60 && canvas.subState == 0);
        return this;
    }

    /**
     * Moves the main menu's selection to entry and confirms it.
     */
    void choose(int entry) throws Exception {
        // entry must be 0 to 7; any other value never matches and the loop does not end.
        while ((Byte) field(canvas, "menuSelection") != entry) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
    }
}
