/*
 * Turns a scene text resource into a world view, NPC actors and three lists of event scripts, then
 * advances those scripts once per frame. loadScene reads "/scene/<id>.txt" whole and splits it
 * into lines. Marker lines open and close blocks, which send their lines to the view, a new Actor
 * or a new ScriptRunner, and the finished lists are published to static arrays. updateCommonEvents
 * and updateBattleEvents share ScriptRunner.waitFrames as a frame delay. readLine is a separate
 * buffered reader that keeps its state in static fields, so only one stream can be read through it
 * at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Config {
    static final int EVENT_COUNT = 300;
    /**
     * One byte per event slot, 300 in all; clearEventStates sets every byte to 0.
     */
    static byte[] eventStates;
    static int tempValue;
    static ScriptRunner[] commonEvents;
    static ScriptRunner[] battleEvents;
    static boolean inputEnabled;
    static ScriptRunner[] initEvents;
    /**
     * Indices into battleEvents that may advance, parsed from strings by setAllowedBattleEvents.
     */
    public static int[] allowedBattleEvents;
    /**
     * Size of readLine's buffer, 2048 from the static block; readLine refills it in halves of this
     * size.
     */
    static int readChunkSize;
    static byte[] readBuffer;
    /**
     * Index of the next unread byte in readBuffer; bufferFilled counts the valid bytes, and
     * bufferEof becomes true once a read returned fewer bytes than were asked for.
     */
    static int readPos;
    static boolean bufferEof;
    static int bufferFilled;

    public static void clearEvents() {
        // initEvents is left as it is, so isInitDone keeps reporting on the last loaded init
        // script.
        commonEvents = null;
        battleEvents = null;
    }

    public static void clearEventStates() {
        for (int i = 0; i < Config.eventStates.length; ++i) {
            Config.eventStates[i] = 0;
        }
    }

    public static void updateCommonEvents() {
        // While a wait is pending, each call only counts it down and no event runs; a wait of 3
        // skips three calls.
        if (ScriptRunner.waitFrames > 0) {
            --ScriptRunner.waitFrames;
            return;
        }
        // The first common event with conditionMet set runs alone and the others pause. With the
        // flag set at indices 2 and 4, only index 2 ticks; with no flag set, every common event
        // ticks.
        int n = -1;
        for (int i = 0; i < Config.commonEvents.length; ++i) {
            if (Config.commonEvents[i].conditionMet) {
                n = i;
                break;
            }
        }
        if (n == -1) {
            for (int j = 0; j < Config.commonEvents.length; ++j) {
                Config.commonEvents[j].tick();
            }
        } else {
            Config.commonEvents[n].tick();
        }
    }

    public static void updateBattleEvents() {
        if (ScriptRunner.waitFrames > 0) {
            --ScriptRunner.waitFrames;
            return;
        }
        // A null allowedBattleEvents blocks every battle event; otherwise only events whose index
        // is listed advance.
        if (Config.battleEvents == null || Config.allowedBattleEvents == null) {
            return;
        }
        for (int i = 0; i < Config.battleEvents.length; ++i) {
            if (isBattleEventAllowed(i)) {
                Config.battleEvents[i].advance();
            }
        }
    }

    /**
     * Requires allowedBattleEvents to be non-null.
     */
    public static boolean isBattleEventAllowed(final int index) {
        for (int i = 0; i < Config.allowedBattleEvents.length; ++i) {
            if (index == Config.allowedBattleEvents[i]) {
                return true;
            }
        }
        return false;
    }

    public static void setAllowedBattleEvents(final String[] eventIds) {
        // An empty array produces an empty list, and under an empty list no battle event is
        // allowed either.
        if (eventIds == null) {
            Config.allowedBattleEvents = null;
            return;
        }
        Config.allowedBattleEvents = new int[eventIds.length];
        for (int i = 0; i < eventIds.length; ++i) {
            // Each id goes through ScriptRunner.parseIntValue; the input {"0","3"} allows indices
            // 0 and 3.
            Config.allowedBattleEvents[i] = ScriptRunner.parseIntValue(eventIds[i]);
        }
    }

    public static boolean isInitDone() {
        // A scene without init events counts as done; otherwise only the first init script's state
        // is checked.
        if (Config.initEvents == null) {
            return true;
        }
        return Config.initEvents[0].isFinished();
    }

    public static void loadScene(int sceneId) {
        Config.inputEnabled = true;
        int inScene = 0;
        int inNpc = 0;
        int inEvent = 0;
        final Vector npcList = new Vector();
        final Vector commonList = new Vector();
        final Vector battleList = new Vector();
        final Vector initList = new Vector();
        Actor actor = null;
        ScriptRunner scriptRunner = null;
        int npcIndex = 0;
        final String data = readResourceText(new StringBuffer().append("/scene/").append(sceneId).append(".txt").toString());
        final String[] lines = ScriptRunner.splitTrimmed(data, "\n");
        for (int index = 0; index < lines.length; ++index) {
            // Each line is trimmed, so indentation is allowed, but a marker must match exactly
            // after trimming.
            final String line = lines[index].trim();
            // Blocks do not nest. An open scene block takes every line up to endScene, even "npc"
            // or "event". Lines outside any block that are not markers are ignored.
            if (line.equals("scene")) {
                inScene = 1;
            } else if (inScene != 0) {
                if (line.equals("endScene")) {
                    inScene = 0;
                } else {
                    GameWorld.view.parseLine(line);
                }
            } else if (line.equals("npc")) {
                inNpc = 1;
                // npcIndex counts completed npc blocks, so each actor gets its position in
                // npcList.
                actor = new Actor(GameWorld.instance, npcIndex);
            } else if (inNpc != 0) {
                if (line.equals("endNpc")) {
                    inNpc = 0;
                    // The image is loaded only after the whole block has set the actor's
                    // properties.
                    actor.loadImage();
                    npcList.addElement(actor);
                    ++npcIndex;
                } else {
                    actor.parseProperty(line);
                }
            } else if (line.equals("event")) {
                inEvent = 1;
                scriptRunner = new ScriptRunner();
            } else if (inEvent != 0) {
                if (line.equals("endEvent")) {
                    inEvent = 0;
                    // The tree is built after all lines of the block are parsed. An event whose
                    // type is none of the three known types is built and then dropped.
                    scriptRunner.buildTree();
                    if (scriptRunner.type.equals("commonEvent")) {
                        commonList.addElement(scriptRunner);
                    } else if (scriptRunner.type.equals("battleEvent")) {
                        battleList.addElement(scriptRunner);
                    } else if (scriptRunner.type.equals("initEvent")) {
                        initList.addElement(scriptRunner);
                    }
                } else {
                    scriptRunner.parseLine(line);
                }
            }
        }
        // Dropping the buffer resets readLine, so its next call starts a new stream from the
        // beginning.
        Config.readBuffer = null;
        // commonEvents is always replaced, even by an empty array. battleEvents and initEvents are
        // replaced only when this scene has some, and otherwise keep the previous arrays.
        Config.commonEvents = new ScriptRunner[commonList.size()];
        commonList.copyInto(Config.commonEvents);
        commonList.removeAllElements();
        if (battleList.size() > 0) {
            Config.battleEvents = new ScriptRunner[battleList.size()];
            battleList.copyInto(Config.battleEvents);
            battleList.removeAllElements();
        }
        if (initList.size() > 0) {
            Config.initEvents = new ScriptRunner[initList.size()];
            initList.copyInto(Config.initEvents);
            initList.removeAllElements();
        }
        GameWorld.setNpcList(npcList);
        System.out.println("load complete");
    }

    // Reads one line from the stream, refilling the upper half of the buffer once the lower half is consumed
    public static String readLine(final InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            if (Config.readBuffer == null) {
                Config.readPos = 0;
                Config.readBuffer = new byte[Config.readChunkSize];
                // The buffer is read until it is full or the data ends; a fill under 2048 marks
                // the end of data.
                Config.bufferFilled = 0;
                int n;
                while (Config.bufferFilled < Config.readChunkSize && (n = stream.read(Config.readBuffer, Config.bufferFilled, Config.readChunkSize - Config.bufferFilled)) > 0) {
                    Config.bufferFilled += n;
                }
                Config.bufferEof = Config.bufferFilled < Config.readChunkSize;
            }
            // Scans from readPos for a newline byte (10) and decodes the bytes before it as UTF-8.
            // The newline is dropped, but a carriage return before it stays in the string.
            for (int i = Config.readPos; i < Config.bufferFilled; ++i) {
                if (Config.readBuffer[i] == 10) {
                    final String s = new String(Config.readBuffer, Config.readPos, i - Config.readPos, "UTF-8");
                    Config.readPos = i + 1;
                    // When the newline sits in the upper half and more data remains, the upper
                    // half moves down and the freed half is refilled. With 2048, a newline at 1500
                    // sets readPos to 1501, shifts it to 477, and refills bytes 1024..2047.
                    if (!Config.bufferEof && i >= Config.readChunkSize / 2) {
                        System.arraycopy(Config.readBuffer, Config.readChunkSize / 2, Config.readBuffer, 0, Config.readChunkSize / 2);
                        Config.readPos -= Config.readChunkSize / 2;
                        // The upper half is read until it is full or the data ends; any fill under
                        // 2048 marks the end of data.
                        int got = 0;
                        int n;
                        while (got < Config.readChunkSize / 2 && (n = stream.read(Config.readBuffer, Config.readChunkSize / 2 + got, Config.readChunkSize / 2 - got)) > 0) {
                            got += n;
                        }
                        Config.bufferFilled = Config.readChunkSize / 2 + got;
                        if (Config.bufferFilled < Config.readChunkSize) {
                            Config.bufferEof = true;
                        }
                    }
                    return s;
                }
            }
            // Returns null when no newline lies between readPos and bufferFilled, so text after
            // the last newline is never returned; an IOException also returns null.
            return null;
        } catch (IOException ex) {}
        return null;
    }

    static String readResourceText(final String s) {
        // Reads the whole resource into memory in 2048-byte chunks and decodes it as UTF-8. A
        // missing resource gives a null stream, and the first read then throws; that exception,
        // like any other, is printed, and the method returns null.
        final InputStream resourceAsStream = "".getClass().getResourceAsStream(s);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        String s2 = null;
        final byte[] array = new byte[2048];
        try {
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = resourceAsStream.read(array)) > 0) {
                dataOutputStream.write(array, 0, read);
            }
            s2 = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
            resourceAsStream.close();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s2;
    }

    static {
        Config.eventStates = new byte[EVENT_COUNT];
        Config.inputEnabled = true;
        Config.readChunkSize = 2048;
        Config.bufferFilled = 0;
    }
}
