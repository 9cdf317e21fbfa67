import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Config {
    static final int BUFFER_SIZE = 300;
    static byte[] eventStates;
    static int tempValue;
    static ScriptRunner[] commonEvents;
    static ScriptRunner[] battleEvents;
    static boolean inputEnabled;
    static ScriptRunner[] initEvents;
    public static int[] allowedScenes;
    static int readChunkSize;
    static byte[] readBuffer;
    static int readPos;
    static boolean bufferEof;
    static int bufferFilled;

    public static void clearEvents() {
        commonEvents = null;
        battleEvents = null;
    }

    public static void clearBuffer() {
        for (int i = 0; i < Config.eventStates.length; ++i) {
            Config.eventStates[i] = 0;
        }
    }

    /**
     * loadScene must have run since clearEvents, because commonEvents is used without a null
     * check.
     */
    public static void updateCommonEvents() {
        // waitFrames is shared with updateBattleEvents; if both run in one frame the wait drains
        // twice as fast.
        if (ScriptRunner.waitFrames > 0) {
            --ScriptRunner.waitFrames;
            return;
        }
        int n = -1;
        // The first event whose condition is met runs alone; only when none is met do all common
        // events tick.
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
        // A null allowedScenes blocks every battle event; otherwise only events whose index is
        // listed advance.
        if (Config.battleEvents == null || Config.allowedScenes == null) {
            return;
        }
        for (int i = 0; i < Config.battleEvents.length; ++i) {
            if (isSceneAllowed(i)) {
                Config.battleEvents[i].advance();
            }
        }
    }

    /**
     * Requires allowedScenes to be non-null.
     */
    public static boolean isSceneAllowed(final int _id) {
        for (int i = 0; i < Config.allowedScenes.length; ++i) {
            if (_id == Config.allowedScenes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null clears the list, which stops all battle events.
     */
    public static void setAllowedScenes(final String[] scenes) {
        if (scenes == null) {
            Config.allowedScenes = null;
            return;
        }
        Config.allowedScenes = new int[scenes.length];
        for (int i = 0; i < scenes.length; ++i) {
            Config.allowedScenes[i] = ScriptRunner.parseIntValue(scenes[i]);
        }
    }

    public static boolean isInitDone() {
        if (Config.initEvents == null) {
            return true;
        }
        // Only the first init event decides, and a scene without init events counts as done.
        return Config.initEvents[0].isFinished();
    }

    /**
     * Parses "/scene/<n>.txt" line by line. Inside a block, every line up to its end marker goes
     * to that block's parser, so block keywords there do not open new blocks and blocks never
     * nest.
     */
    public static void loadScene(int n) {
        Config.inputEnabled = true;
        int i = 0;
        int j = 0;
        int k = 0;
        final Vector vector = new Vector();
        final Vector vector2 = new Vector();
        final Vector vector3 = new Vector();
        final Vector vector4 = new Vector();
        Actor actor = null;
        ScriptRunner scriptRunner = null;
        int npcIndex = 0;
        final String data = readResourceText(new StringBuffer().append("/scene/").append(n).append(".txt").toString());
        final String[] splitTrimmed = ScriptRunner.splitTrimmed(data, "\n");
        for (int l = 0; l < splitTrimmed.length; ++l) {
            final String s = splitTrimmed[l].trim();
            if (s.equals("scene")) {
                i = 1;
            } else if (i != 0) {
                if (s.equals("endScene")) {
                    i = 0;
                } else {
                    GameWorld.view.parseLine(s);
                }
            } else if (s.equals("npc")) {
                j = 1;
                actor = new Actor(GameWorld.instance, npcIndex);
            } else if (j != 0) {
                if (s.equals("endNpc")) {
                    j = 0;
                    actor.loadImage();
                    vector.addElement(actor);
                    // npcIndex counts only finished npc blocks, matching each actor's position in
                    // the list passed to setNpcList.
                    ++npcIndex;
                } else {
                    actor.parseProperty(s);
                }
            } else if (s.equals("event")) {
                k = 1;
                scriptRunner = new ScriptRunner();
            } else if (k != 0) {
                if (s.equals("endEvent")) {
                    k = 0;
                    scriptRunner.buildTree();
                    // Events of any other type are built but dropped.
                    if (scriptRunner.type.equals("commonEvent")) {
                        vector2.addElement(scriptRunner);
                    } else if (scriptRunner.type.equals("battleEvent")) {
                        vector3.addElement(scriptRunner);
                    } else if (scriptRunner.type.equals("initEvent")) {
                        vector4.addElement(scriptRunner);
                    }
                } else {
                    scriptRunner.parseLine(s);
                }
            }
        }
        // Forces the next readLine to start with a fresh buffer.
        Config.readBuffer = null;
        // commonEvents is always replaced, with an empty array when the scene has none.
        // battleEvents and initEvents keep the previous scene's arrays when this scene has none.
        Config.commonEvents = new ScriptRunner[vector2.size()];
        vector2.copyInto(Config.commonEvents);
        vector2.removeAllElements();
        if (vector3.size() > 0) {
            Config.battleEvents = new ScriptRunner[vector3.size()];
            vector3.copyInto(Config.battleEvents);
            vector3.removeAllElements();
        }
        if (vector4.size() > 0) {
            Config.initEvents = new ScriptRunner[vector4.size()];
            vector4.copyInto(Config.initEvents);
            vector4.removeAllElements();
        }
        GameWorld.setNpcList(vector);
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
            // Returns the line without its newline, though a carriage return stays in it. With no
            // newline in the buffered bytes, including a final unterminated line, the result is
            // null.
            for (int i = Config.readPos; i < Config.bufferFilled; ++i) {
                if (Config.readBuffer[i] == 10) {
                    final String s = new String(Config.readBuffer, Config.readPos, i - Config.readPos, "UTF-8");
                    Config.readPos = i + 1;
                    // With 2048: a newline at 1500 sets readPos to 1501, which moves to 477, and
                    // up to 1024 new bytes fill positions 1024 to 2047.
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
            return null;
        } catch (IOException ex) {}
        return null;
    }

    /**
     * Reads the whole resource in 2048-byte chunks and decodes it as UTF-8; returns null if any
     * step throws.
     */
    static String readResourceText(final String s) {
        final InputStream resourceAsStream = "".getClass().getResourceAsStream(s);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        String s2 = null;
        final byte[] array = new byte[2048];
        try {
            int read;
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
        Config.eventStates = new byte[300];
        Config.inputEnabled = true;
        Config.readChunkSize = 2048;
        Config.bufferFilled = 0;
    }
}
