/**
 * Static actor tables. The id lists and the image map are data, since loadSpriteData reads them
 * before any file; the rest is filled by GameWorld.loadSpriteData (/npcdata/) and
 * GameWorld.loadProps (/dat/prop.dat).
 */
public final class ActorTable {
    /**
     * Field models: slot n reads /npcdata/s&lt;id&gt;{c,f,m}.bin.
     */
    static byte[] spriteIds = {0, 10, 39};
    /**
     * Battle fighters, indexed by charId directly, so the list is 0, 1, 2 and so on.
     */
    static byte[] fighterIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
    /**
     * Animation-queue types drawn from /npcdata/e&lt;id&gt;*.bin.
     */
    static byte[] effectIds = {6, 12, 13, 14, 16, 17, 21, 22, 23, 27, 28, 29};
    /**
     * charId to the index of image "f&lt;charId&gt;" in SpriteResources.imageNames.
     */
    static short[] images = {147, 148, 159, 170, 181, 182, 183, 184, 185, 186, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180};

    /**
     * All nine model tables stay null until GameWorld.loadSpriteData fills them; nothing in this
     * class allocates them.
     */
    static byte[][][] spriteRects;
    static byte[][][] spriteFrames;
    static byte[][][][] spriteMoves;
    /**
     * The fighter tables follow fighterIds, whose entries equal their own index, so a charId
     * indexes them directly.
     */
    static byte[][][] fighterRects;
    static byte[][][] fighterFrames;
    static byte[][][][] fighterMoves;
    static byte[][][] effectRects;
    static byte[][][] effectFrames;
    static byte[][][][] effectMoves;

    /**
     * The four prop arrays stay null until GameWorld.loadProps has run.
     */
    static String[] propNames;
    static short[][] propStats;
    static int[][] propValues;
    static byte[][] propFlags;
}
