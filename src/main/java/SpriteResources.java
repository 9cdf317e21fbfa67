/*
 * Keeps the game's images and a fixed ring of deferred draw commands, plus a few numeric helpers.
 * Images come either lazily, one PNG per index of imageNames, or in two banks read from one packed
 * resource by loadImageBank. Each enqueue method first culls against the camera with isOnScreen,
 * then writes its values into the parallel arrays at queueHead, and advanceQueue records that slot
 * in drawOrder. drawQueuedItem later renders one slot by index: it subtracts the camera offset and
 * dispatches on the slot's kind. Image slots resolve their id through the Graphics overload of
 * drawImageRegion, which picks the lazy list, a bank or extraImages by range.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static, so the image caches and the draw queue are one shared state for the
 * whole program. Any code that fills a slot must call advanceQueue afterwards, or the slot is
 * never recorded.
 */
public final class SpriteResources {

    /**
     * Image ids below this value index the lazily loaded list. Ids from this value up to 999 are
     * split into a bank and a slot by division and remainder. For example, id 405 gives bank 1,
     * slot 5.
     */
    public static final int IMAGE_BANK_SIZE = 400;
    /**
     * An id's position in this array is the id itself, and the name at that position forms the
     * resource path /images/<name>.png. The order is not numeric: index 2 holds "10". Inserting a
     * name anywhere but the end shifts the ids of every name after it.
     */
    public static final String[] imageNames = {"0", "1", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "2", "20",
            "21", "22", "23", "24", "25", "26", "27", "28", "29", "3", "30", "31", "32", "33", "34", "35", "36", "37",
            "38", "39", "4", "40", "41", "42", "43", "44", "45", "46", "5", "6", "7", "8", "9", "acticon", "areaName",
            "arrow", "arrow2", "arrow3", "bbg1", "bbg2", "bbg3", "bbg4", "bbg5", "bg", "bgcloud", "bgfire", "bgfire2",
            "bglight", "bmenu", "bomb", "bossinjure", "bottom", "boxFlash", "buff", "chuzhan", "corner", "corner2",
            "cp", "deck", "deck01", "deck02", "deck03", "deck04", "deck05", "deck06", "deck07", "deck08", "deck09",
            "deck10", "deck11", "deck12", "deck13", "deck14", "deck15", "deck16", "deck17", "deck18", "deck19",
            "deck20", "deck21", "deck22", "deck23", "deck24", "deck25", "deck26", "deck27", "deck28", "deck29",
            "deck30", "deck31", "deck32", "deck33", "deck34", "deck35", "deck36", "deck37", "deck38", "deck39", "eff0",
            "eff1", "eff10", "eff11", "eff12", "eff13", "eff14", "eff15", "eff16", "eff17", "eff18", "eff19", "eff2",
            "eff20", "eff21", "eff22", "eff23", "eff24", "eff25", "eff26", "eff27", "eff28", "eff29", "eff3", "eff30",
            "eff31", "eff4", "eff5", "eff6", "eff7", "eff8", "eff9", "equip", "equipIcon", "exp", "f0", "f1", "f10",
            "f11", "f12", "f13", "f14", "f15", "f16", "f17", "f18", "f19", "f2", "f20", "f21", "f22", "f23", "f24",
            "f25", "f26", "f27", "f28", "f29", "f3", "f30", "f31", "f32", "f33", "f34", "f35", "f36", "f37", "f38",
            "f39", "f4", "f5", "f6", "f7", "f8", "f9", "face0", "face1", "face2", "face3", "face4", "face5", "face6",
            "face7", "flashNum", "frame", "goldstring", "guide", "halo", "head", "headborder", "headFrame",
            "headFrame1", "hitnum", "hpmp", "hpnum", "icon0", "icon1", "icon2", "icon3", "icon4", "icon5", "icon6",
            "icon7", "icon8", "icon9", "item", "itemicon", "itemnum", "itemyesno", "lava", "magicEff", "map",
            "mapCloud", "menu", "menuback", "menuFrame", "menuIcon", "menustring", "menustringbg", "menuword", "miss",
            "monternet", "mpnum", "n0", "n1", "n10", "n11", "n12", "n13", "n14", "n15", "n16", "n17", "n18", "n19",
            "n2", "n20", "n21", "n22", "n23", "n24", "n25", "n26", "n27", "n28", "n29", "n3", "n30", "n31", "n32",
            "n33", "n34", "n35", "n36", "n37", "n38", "n39", "n4", "n40", "n41", "n42", "n43", "n44", "n45", "n46",
            "n47", "n48", "n49", "n5", "n50", "n51", "n52", "n6", "n7", "n8", "n9", "num1", "num2", "open1", "prop1",
            "prop2", "propnumber", "quan", "round", "smoke", "st0", "st1", "st2", "st3", "star", "stone",
            "systemstring", "teamname", "time", "titleFrame", "titleFrame1", "valuenum", "x", "xiaolininjure", "xiyou",
            "yesOrNo", "zhaoyun", "skillicon", "crinumber", "eff32", "titlestring", "titlestring2", "titlearrow", "buy",
            "ex0", "ex1", "ex2", "ex3", "more_word"};
    /**
     * Each IMAGE_n constant equals n, so it is an index into imageNames and images and not a
     * reference to the name "n".
     */
    public static final short IMAGE_0 = 0;
    public static final short IMAGE_1 = 1;
    public static final short IMAGE_2 = 2;
    public static final short IMAGE_3 = 3;
    public static final short IMAGE_4 = 4;
    public static final short IMAGE_5 = 5;
    public static final short IMAGE_6 = 6;
    public static final short IMAGE_7 = 7;
    public static final short IMAGE_8 = 8;
    public static final short IMAGE_9 = 9;
    public static final short IMAGE_10 = 10;
    public static final short IMAGE_11 = 11;
    public static final short IMAGE_12 = 12;
    public static final short IMAGE_13 = 13;
    public static final short IMAGE_14 = 14;
    public static final short IMAGE_15 = 15;
    public static final short IMAGE_16 = 16;
    public static final short IMAGE_17 = 17;
    public static final short IMAGE_18 = 18;
    public static final short IMAGE_19 = 19;
    public static final short IMAGE_20 = 20;
    public static final short IMAGE_21 = 21;
    public static final short IMAGE_22 = 22;
    public static final short IMAGE_23 = 23;
    public static final short IMAGE_24 = 24;
    public static final short IMAGE_25 = 25;
    public static final short IMAGE_26 = 26;
    public static final short IMAGE_27 = 27;
    public static final short IMAGE_28 = 28;
    public static final short IMAGE_29 = 29;
    public static final short IMAGE_30 = 30;
    public static final short IMAGE_31 = 31;
    public static final short IMAGE_32 = 32;
    public static final short IMAGE_33 = 33;
    public static final short IMAGE_34 = 34;
    public static final short IMAGE_35 = 35;
    public static final short IMAGE_36 = 36;
    public static final short IMAGE_37 = 37;
    public static final short IMAGE_38 = 38;
    public static final short IMAGE_39 = 39;
    public static final short IMAGE_40 = 40;
    public static final short IMAGE_41 = 41;
    public static final short IMAGE_42 = 42;
    public static final short IMAGE_43 = 43;
    public static final short IMAGE_44 = 44;
    public static final short IMAGE_45 = 45;
    public static final short IMAGE_46 = 46;
    public static final short IMAGE_47 = 47;
    public static final short IMAGE_48 = 48;
    public static final short IMAGE_49 = 49;
    public static final short IMAGE_50 = 50;
    public static final short IMAGE_51 = 51;
    public static final short IMAGE_52 = 52;
    public static final short IMAGE_53 = 53;
    public static final short IMAGE_54 = 54;
    public static final short IMAGE_55 = 55;
    public static final short IMAGE_56 = 56;
    public static final short IMAGE_57 = 57;
    public static final short IMAGE_58 = 58;
    public static final short IMAGE_59 = 59;
    public static final short IMAGE_60 = 60;
    public static final short IMAGE_61 = 61;
    public static final short IMAGE_62 = 62;
    public static final short IMAGE_63 = 63;
    public static final short IMAGE_64 = 64;
    public static final short IMAGE_65 = 65;
    public static final short IMAGE_66 = 66;
    public static final short IMAGE_67 = 67;
    public static final short IMAGE_68 = 68;
    public static final short IMAGE_69 = 69;
    public static final short IMAGE_70 = 70;
    public static final short IMAGE_71 = 71;
    public static final short IMAGE_72 = 72;
    public static final short IMAGE_73 = 73;
    public static final short IMAGE_74 = 74;
    public static final short IMAGE_75 = 75;
    public static final short IMAGE_76 = 76;
    public static final short IMAGE_77 = 77;
    public static final short IMAGE_78 = 78;
    public static final short IMAGE_79 = 79;
    public static final short IMAGE_80 = 80;
    public static final short IMAGE_81 = 81;
    public static final short IMAGE_82 = 82;
    public static final short IMAGE_83 = 83;
    public static final short IMAGE_84 = 84;
    public static final short IMAGE_85 = 85;
    public static final short IMAGE_86 = 86;
    public static final short IMAGE_87 = 87;
    public static final short IMAGE_88 = 88;
    public static final short IMAGE_89 = 89;
    public static final short IMAGE_90 = 90;
    public static final short IMAGE_91 = 91;
    public static final short IMAGE_92 = 92;
    public static final short IMAGE_93 = 93;
    public static final short IMAGE_94 = 94;
    public static final short IMAGE_95 = 95;
    public static final short IMAGE_96 = 96;
    public static final short IMAGE_97 = 97;
    public static final short IMAGE_98 = 98;
    public static final short IMAGE_99 = 99;
    public static final short IMAGE_100 = 100;
    public static final short IMAGE_101 = 101;
    public static final short IMAGE_102 = 102;
    public static final short IMAGE_103 = 103;
    public static final short IMAGE_104 = 104;
    public static final short IMAGE_105 = 105;
    public static final short IMAGE_106 = 106;
    public static final short IMAGE_107 = 107;
    public static final short IMAGE_108 = 108;
    public static final short IMAGE_109 = 109;
    public static final short IMAGE_110 = 110;
    public static final short IMAGE_111 = 111;
    public static final short IMAGE_112 = 112;
    public static final short IMAGE_113 = 113;
    public static final short IMAGE_114 = 114;
    public static final short IMAGE_115 = 115;
    public static final short IMAGE_116 = 116;
    public static final short IMAGE_117 = 117;
    public static final short IMAGE_118 = 118;
    public static final short IMAGE_119 = 119;
    public static final short IMAGE_120 = 120;
    public static final short IMAGE_121 = 121;
    public static final short IMAGE_122 = 122;
    public static final short IMAGE_123 = 123;
    public static final short IMAGE_124 = 124;
    public static final short IMAGE_125 = 125;
    public static final short IMAGE_126 = 126;
    public static final short IMAGE_127 = 127;
    public static final short IMAGE_128 = 128;
    public static final short IMAGE_129 = 129;
    public static final short IMAGE_130 = 130;
    public static final short IMAGE_131 = 131;
    public static final short IMAGE_132 = 132;
    public static final short IMAGE_133 = 133;
    public static final short IMAGE_134 = 134;
    public static final short IMAGE_135 = 135;
    public static final short IMAGE_136 = 136;
    public static final short IMAGE_137 = 137;
    public static final short IMAGE_138 = 138;
    public static final short IMAGE_139 = 139;
    public static final short IMAGE_140 = 140;
    public static final short IMAGE_141 = 141;
    public static final short IMAGE_142 = 142;
    public static final short IMAGE_143 = 143;
    public static final short IMAGE_144 = 144;
    public static final short IMAGE_145 = 145;
    public static final short IMAGE_146 = 146;
    public static final short IMAGE_147 = 147;
    public static final short IMAGE_148 = 148;
    public static final short IMAGE_149 = 149;
    public static final short IMAGE_150 = 150;
    public static final short IMAGE_151 = 151;
    public static final short IMAGE_152 = 152;
    public static final short IMAGE_153 = 153;
    public static final short IMAGE_154 = 154;
    public static final short IMAGE_155 = 155;
    public static final short IMAGE_156 = 156;
    public static final short IMAGE_157 = 157;
    public static final short IMAGE_158 = 158;
    public static final short IMAGE_159 = 159;
    public static final short IMAGE_160 = 160;
    public static final short IMAGE_161 = 161;
    public static final short IMAGE_162 = 162;
    public static final short IMAGE_163 = 163;
    public static final short IMAGE_164 = 164;
    public static final short IMAGE_165 = 165;
    public static final short IMAGE_166 = 166;
    public static final short IMAGE_167 = 167;
    public static final short IMAGE_168 = 168;
    public static final short IMAGE_169 = 169;
    public static final short IMAGE_170 = 170;
    public static final short IMAGE_171 = 171;
    public static final short IMAGE_172 = 172;
    public static final short IMAGE_173 = 173;
    public static final short IMAGE_174 = 174;
    public static final short IMAGE_175 = 175;
    public static final short IMAGE_176 = 176;
    public static final short IMAGE_177 = 177;
    public static final short IMAGE_178 = 178;
    public static final short IMAGE_179 = 179;
    public static final short IMAGE_180 = 180;
    public static final short IMAGE_181 = 181;
    public static final short IMAGE_182 = 182;
    public static final short IMAGE_183 = 183;
    public static final short IMAGE_184 = 184;
    public static final short IMAGE_185 = 185;
    public static final short IMAGE_186 = 186;
    public static final short IMAGE_187 = 187;
    public static final short IMAGE_188 = 188;
    public static final short IMAGE_189 = 189;
    public static final short IMAGE_190 = 190;
    public static final short IMAGE_191 = 191;
    public static final short IMAGE_192 = 192;
    public static final short IMAGE_193 = 193;
    public static final short IMAGE_194 = 194;
    public static final short IMAGE_195 = 195;
    public static final short IMAGE_196 = 196;
    public static final short IMAGE_197 = 197;
    public static final short IMAGE_198 = 198;
    public static final short IMAGE_199 = 199;
    public static final short IMAGE_200 = 200;
    public static final short IMAGE_201 = 201;
    public static final short IMAGE_202 = 202;
    public static final short IMAGE_203 = 203;
    public static final short IMAGE_204 = 204;
    public static final short IMAGE_205 = 205;
    public static final short IMAGE_206 = 206;
    public static final short IMAGE_207 = 207;
    public static final short IMAGE_208 = 208;
    public static final short IMAGE_209 = 209;
    public static final short IMAGE_210 = 210;
    public static final short IMAGE_211 = 211;
    public static final short IMAGE_212 = 212;
    public static final short IMAGE_213 = 213;
    public static final short IMAGE_214 = 214;
    public static final short IMAGE_215 = 215;
    public static final short IMAGE_216 = 216;
    public static final short IMAGE_217 = 217;
    public static final short IMAGE_218 = 218;
    public static final short IMAGE_219 = 219;
    public static final short IMAGE_220 = 220;
    public static final short IMAGE_221 = 221;
    public static final short IMAGE_222 = 222;
    public static final short IMAGE_223 = 223;
    public static final short IMAGE_224 = 224;
    public static final short IMAGE_225 = 225;
    public static final short IMAGE_226 = 226;
    public static final short IMAGE_227 = 227;
    public static final short IMAGE_228 = 228;
    public static final short IMAGE_229 = 229;
    public static final short IMAGE_230 = 230;
    public static final short IMAGE_231 = 231;
    public static final short IMAGE_232 = 232;
    public static final short IMAGE_233 = 233;
    public static final short IMAGE_234 = 234;
    public static final short IMAGE_235 = 235;
    public static final short IMAGE_236 = 236;
    public static final short IMAGE_237 = 237;
    public static final short IMAGE_238 = 238;
    public static final short IMAGE_239 = 239;
    public static final short IMAGE_240 = 240;
    public static final short IMAGE_241 = 241;
    public static final short IMAGE_242 = 242;
    public static final short IMAGE_243 = 243;
    public static final short IMAGE_244 = 244;
    public static final short IMAGE_245 = 245;
    public static final short IMAGE_246 = 246;
    public static final short IMAGE_247 = 247;
    public static final short IMAGE_248 = 248;
    public static final short IMAGE_249 = 249;
    public static final short IMAGE_250 = 250;
    public static final short IMAGE_251 = 251;
    public static final short IMAGE_252 = 252;
    public static final short IMAGE_253 = 253;
    public static final short IMAGE_254 = 254;
    public static final short IMAGE_255 = 255;
    public static final short IMAGE_256 = 256;
    public static final short IMAGE_257 = 257;
    public static final short IMAGE_258 = 258;
    public static final short IMAGE_259 = 259;
    public static final short IMAGE_260 = 260;
    public static final short IMAGE_261 = 261;
    public static final short IMAGE_262 = 262;
    public static final short IMAGE_263 = 263;
    public static final short IMAGE_264 = 264;
    public static final short IMAGE_265 = 265;
    public static final short IMAGE_266 = 266;
    public static final short IMAGE_267 = 267;
    public static final short IMAGE_268 = 268;
    public static final short IMAGE_269 = 269;
    public static final short IMAGE_270 = 270;
    public static final short IMAGE_271 = 271;
    public static final short IMAGE_272 = 272;
    public static final short IMAGE_273 = 273;
    public static final short IMAGE_274 = 274;
    public static final short IMAGE_275 = 275;
    public static final short IMAGE_276 = 276;
    public static final short IMAGE_277 = 277;
    public static final short IMAGE_278 = 278;
    public static final short IMAGE_279 = 279;
    public static final short IMAGE_280 = 280;
    public static final short IMAGE_281 = 281;
    public static final short IMAGE_282 = 282;
    public static final short IMAGE_283 = 283;
    public static final short IMAGE_284 = 284;
    public static final short IMAGE_285 = 285;
    public static final short IMAGE_286 = 286;
    public static final short IMAGE_287 = 287;
    public static final short IMAGE_288 = 288;
    public static final short IMAGE_289 = 289;
    public static final short IMAGE_290 = 290;
    public static final short IMAGE_291 = 291;
    public static final short IMAGE_292 = 292;
    public static final short IMAGE_293 = 293;
    public static final short IMAGE_294 = 294;
    public static final short IMAGE_295 = 295;
    public static final short IMAGE_296 = 296;
    public static final short IMAGE_297 = 297;
    public static final short IMAGE_298 = 298;
    public static final short IMAGE_299 = 299;
    public static final short IMAGE_300 = 300;
    public static final short IMAGE_301 = 301;
    public static final short IMAGE_302 = 302;
    public static final short IMAGE_303 = 303;
    public static final short IMAGE_304 = 304;
    public static final short IMAGE_305 = 305;
    public static final short IMAGE_306 = 306;
    public static final short IMAGE_307 = 307;
    public static final short IMAGE_308 = 308;
    public static final short IMAGE_309 = 309;
    public static final short IMAGE_310 = 310;
    public static final short IMAGE_311 = 311;
    public static final short IMAGE_312 = 312;
    public static final short IMAGE_313 = 313;
    public static final short IMAGE_314 = 314;
    public static final short IMAGE_315 = 315;
    public static final short IMAGE_316 = 316;
    public static final short IMAGE_317 = 317;
    public static final short IMAGE_318 = 318;
    public static final short IMAGE_319 = 319;
    public static final short IMAGE_320 = 320;
    public static final short IMAGE_321 = 321;
    public static final short IMAGE_322 = 322;
    public static final short IMAGE_323 = 323;
    public static final short IMAGE_324 = 324;
    public static final short IMAGE_325 = 325;
    /**
     * These are Graphics anchor flag sums: 20 is TOP|LEFT (16+4), 36 is BOTTOM|LEFT (32+4) and 33
     * is BOTTOM|HCENTER (32+1).
     */
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    public static final int ANCHOR_HCENTER_BOTTOM = 33;
    /**
     * Lazy cache parallel to imageNames. A null entry means the image was never loaded, failed to
     * load or was released; getImage fills it on demand.
     */
    private static Image[] images = new Image[imageNames.length];
    /**
     * Read by the Graphics overload of drawImageRegion for ids of 1000 and above, using id % 1000,
     * so id 1003 reads slot 3.
     */
    private static Image[] extraImages = new Image[imageNames.length];
    /**
     * Two banks, each replaced as a whole by loadImageBank and cleared by releaseUnusedBanks.
     */
    private static Image[][] imageBanks = new Image[2][];
    public static final byte KIND_UNUSED_0 = 0;
    public static final byte KIND_UNUSED_1 = 1;
    public static final byte KIND_UNUSED_2 = 2;
    public static final byte KIND_UNUSED_3 = 3;
    /**
     * These values tag each queue slot in kinds and pick the case in drawQueuedItem. The value 3
     * has no case there, so a slot tagged with it draws nothing.
     */
    public static final byte KIND_ROUND_RECT = 0;
    public static final byte KIND_RECT = 1;
    public static final byte KIND_ARC = 2;
    public static final byte KIND_UNUSED_3B = 3;
    public static final byte KIND_TEXT = 4;
    public static final byte KIND_IMAGE = 5;
    public static final byte KIND_CLIPPED_TEXT = 6;
    /**
     * Capacity of every parallel slot array. queueHead wraps to 0 at this size, so the 601st item
     * written overwrites slot 0.
     */
    public static final int QUEUE_SIZE = 600;
    /**
     * Slot that the next enqueue call will write. It is advanced only by advanceQueue.
     */
    static int queueHead = 0;
    /**
     * Slot indices in the order they were queued, filled at position queueCount. advanceQueue
     * never wraps queueCount, so only 600 entries fit until queueCount is set back to 0.
     */
    public static short[] drawOrder = new short[QUEUE_SIZE];
    public static short queueCount = 0;
    /**
     * For image slots, regionX to regionH hold the source rectangle inside the image. For
     * clipped-text slots they hold the clip box in world coordinates, and the camera is subtracted
     * at draw time.
     */
    static short[] regionX = new short[QUEUE_SIZE];
    static short[] regionY = new short[QUEUE_SIZE];
    static short[] regionW = new short[QUEUE_SIZE];
    static short[] regionH = new short[QUEUE_SIZE];
    /**
     * World coordinates, truncated to short when stored, so values outside -32768..32767 wrap.
     */
    static short[] xs = new short[QUEUE_SIZE];
    static short[] ys = new short[QUEUE_SIZE];
    /**
     * Size for shape slots. arcA and arcB are passed to Graphics as arc width and height for round
     * rectangles, and as start and sweep angles for arcs.
     */
    static short[] shapeW = new short[QUEUE_SIZE];
    static short[] shapeH = new short[QUEUE_SIZE];
    static short[] arcA = new short[QUEUE_SIZE];
    static short[] arcB = new short[QUEUE_SIZE];
    static short[] layer = new short[QUEUE_SIZE];
    /**
     * Image id per slot, resolved by range in the Graphics overload of drawImageRegion.
     */
    static short[] imageIds = new short[QUEUE_SIZE];
    static int[] anchors = new int[QUEUE_SIZE];
    /**
     * Direction code 0 to 3, mapped to a Sprite transform when the slot is drawn. Any other value
     * draws untransformed.
     */
    static byte[] transform = new byte[QUEUE_SIZE];
    static boolean[] filled = new boolean[QUEUE_SIZE];
    static int[] colors = new int[QUEUE_SIZE];
    /**
     * Text slots are set back to null after drawing, so the queue does not keep strings alive.
     */
    static String[] texts = new String[QUEUE_SIZE];
    static byte[] kinds = new byte[QUEUE_SIZE];
    public static final byte UNUSED_15 = 15;
    /**
     * A frame is a flat list of five-value groups: part index into imageData, x offset, y offset,
     * x offset used when flipped, and direction. When flipped, the direction is XORed with 1,
     * which swaps 0 with 1 and 2 with 3. For example, the group {2, -10, 0, 4, 0} at x = 100 and
     * flipped queues part 2 at x = 104 with direction 1. The frame length must be a multiple of
     * five, and part indices must be non-negative since they index imageData.
     */
    public static void enqueueFrame(short imageId, byte[][] frameTable, byte[][] imageData, int x, int y, int frameIndex, boolean flipped, int drawLayer) {
        byte[] frame = frameTable[frameIndex];
        for(int offset = 0; offset < frame.length; offset += 5) {
            enqueueImageBytes(imageId,
                x + frame[offset + (flipped ? 3 : 1)],
                y + frame[offset + 2],
                imageData[frame[offset]],
                ANCHOR_BOTTOM_LEFT,
                (byte)(flipped ? (frame[offset + 4] ^ 1) : frame[offset + 4]),
                drawLayer);
        }
    }

    /**
     * Same layout as the byte overload, with short frames and short regions that are passed on
     * unchanged to enqueueImageShorts.
     */
    public static void enqueueFrame(short imageId, short[][] frameTable, short[][] imageData, int x, int y, int frameIndex, boolean flipped, int drawLayer) {
        short[] frame = frameTable[frameIndex];
        for(int offset = 0; offset < frame.length; offset += 5) {
            enqueueImageShorts(imageId, x + frame[offset + (flipped ? 3 : 1)], y + frame[offset + 2], imageData[frame[offset]], ANCHOR_BOTTOM_LEFT, (byte)(flipped ? (frame[offset + 4] ^ 1) : frame[offset + 4]), drawLayer);
        }
    }

    /**
     * Short frame values, so offsets can exceed the byte range, combined with byte region data
     * that enqueueImageBytes reads as unsigned.
     */
    public static void enqueueFrame(short imageId, short[][] frameTable, byte[][] imageData, int x, int y, int frameIndex, boolean flipped, int drawLayer) {
        short[] frame = frameTable[frameIndex];
        for(int offset = 0; offset < frame.length; offset += 5) {
            enqueueImageBytes(imageId,
                x + frame[offset + (flipped ? 3 : 1)],
                y + frame[offset + 2],
                imageData[frame[offset]],
                ANCHOR_BOTTOM_LEFT,
                (byte)(flipped ? (frame[offset + 4] ^ 1) : frame[offset + 4]),
                drawLayer);
        }
    }

    /**
     * The comparison uses <=, so a drawn value equal to percent still counts: a draw of 30 with
     * percent 30 returns true.
     */
    public static boolean chance(int percent) {
        if(GameWorld.randomInt(100) <= percent) {
            return true;
        }
        return false;
    }

	/**
	 * Loads the named entries of /imgMapPackage.dat into imageBanks[index], in the order of
	 * imgNames. The file holds a two-byte header, a two-byte entry count, that many names each
	 * prefixed by a one-byte length, 2*count four-byte start and end offsets, and then the image
	 * bytes. Entries are read in ascending file order, so the stream only moves forward.
	 */
	public static void loadImageBank(String[] imgNames, int index) {
		
		DataInputStream in=null;
		short count=0;
		String[] names=null;
		
		// The resource is opened through String's class with an absolute path. If it is absent,
		// the first read inside the try throws, and the method returns before touching the bank.
		in=new DataInputStream("".getClass().getResourceAsStream("/imgMapPackage.dat"));
		try{
			// The two-byte header value is compared with the character 'A'. On a mismatch the
			// method returns and leaves the old bank in place.
			if((char)readShort(in)!='A'){
				System.out.println("map file format error");
				in.close();
				return;
			}
			
			count=(short)readShort(in);
			names=new String[count];
			for(int i=0;i<names.length;i++){				
				// read() gives a length from 0 to 255, so no name can exceed 255 UTF-8 bytes.
				byte[] b=new byte[in.read()];
				in.readFully(b);
				names[i]=new String(b,"UTF-8");
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// Without the names no image can be found, so the previous bank stays in place.
			try{in.close();}catch(Exception e2){}
			return;
		}
		// The bank is replaced before any image is decoded. A failure in the second try therefore
		// leaves a new bank that is only partly filled.
		imageBanks[index]=null;
		imageBanks[index]=new Image[imgNames.length];
		
		// offset1 keeps each requested name's entry index in request order, and offset2 gets the
		// same values to be sorted. A name that is not in the file leaves its index at 0.
		int[] offset1=new int[imgNames.length];
		int[] offset2=new int[imgNames.length];
		
		for(int i=0;i<imgNames.length;i++){
			for(int j=0;j<names.length;j++){
				if(imgNames[i].equals(names[j])){
					offset1[i]=j;
					offset2[i]=j;
				}
			}			
		}
		//排序
		for(int i=0;i<offset2.length;i++){
			for(int j=i+1;j<offset2.length;j++){
				if(offset2[i]>offset2[j]){
					offset2[i]^=offset2[j];
					offset2[j]^=offset2[i];
					offset2[i]^=offset2[j];
				}
			}
		}
		try{
			// Two ints per entry: the start at 2k and the end at 2k+1, so an entry's length is the
			// end minus the start.
			int[] posInFile=new int[(count<<1)];
			for(int i=0;i<posInFile.length;i++){
				posInFile[i]=readInt(in);
			}
			int skip=0,len=0,lastIndex=0,imginFile=0,imgPos;
			byte[] imgTmp;
			for(int i=0;i<offset2.length;i++){
				imginFile=offset2[i];
				imgPos=posInFile[(imginFile<<1)];
				len=(posInFile[(imginFile<<1)+1]-imgPos);
				// Positions count from the first byte after the offset table, and lastIndex tracks
				// how far into that area the stream has moved. For example, with entries at 0..500
				// and 900..1200, the first read skips 0 and reads 500 bytes, and the second skips
				// 400 and reads 300.
				skip=(posInFile[(imginFile<<1)]-lastIndex);
				imgTmp=new byte[len];
				in.skipBytes(skip);				
				in.readFully(imgTmp,0,len);
				
				// The decoded image is stored in the first requested slot whose entry index
				// matches, then the search stops.
				for(int j=0;j<offset1.length;j++){
					if(offset1[j]==offset2[i]){
						imageBanks[index][j]=Image.createImage(imgTmp,0,imgTmp.length);
						break;
					}
				}
				
				imgTmp=null;
				lastIndex=(imgPos+len);
			}
			in.close();
		}
		catch(Exception e){
			e.printStackTrace();
			try{in.close();}catch(Exception e2){}
		}
	}

    /**
     * The result is the root scaled by 100. n = 1 runs 10000, 5000, 2500 and so on down to 100.
     * The shift applies to the whole sum because + binds tighter than >>. n * 10000 is computed as
     * a long, so n must stay below about 9.2e14 for the product not to overflow.
     */
    public static final long integerSqrt(long n) {
        if (n > 0) {
            long x = Math.max(10000, n);
            // This is a Newton iteration on x*x = n*10000, starting from 10000 or n, whichever is
            // larger and so never below the root, so the result is about sqrt(n)*100. For example,
            // n = 4 gives 200. The loop stops when the estimate no longer falls. Zero and negative
            // input return 0.
            long lastX = n * 10000L / x + x >> 1;
            while (lastX < x) {
                x = lastX;
                lastX = n * 10000L / x + x >> 1;
            }

            return x;
        } else {
            return 0;
        }
    }

	/**
	 * Big-endian 32-bit read built from four single-byte reads, with the first byte highest.
	 */
	public static final int readInt(InputStream in) throws Exception{
		return (in.read()<<24)|(in.read()<<16)|(in.read()<<8)|in.read(); 
	}

	/**
	 * Big-endian 16-bit read. Unlike DataInputStream.readShort, it raises no EOFException at end
	 * of stream, and the -1 results feed into the value.
	 */
	public static final short readShort(InputStream in) throws Exception{
		return (short)((in.read()<<8)|in.read());		 
	}

    /**
     * Creates a blank, mutable image of the given size.
     */
    static public Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Loads /images/<imgName>.png. On failure it prints the name and the stack trace and returns
     * null.
     */
    static public Image loadImage(String imgName) {
        Image image = null;
        try {
            image = Image.createImage("/images/" + imgName + ".png");
        } catch (Exception e) {
            System.out.println("imgName:" + imgName);
            e.printStackTrace();
        }
        return image;
    }

	/**
	 * Lazy cache lookup. A failed load leaves the slot null, so the next call tries loading again
	 * and this call returns null. imgID must be less than imageNames.length.
	 */
	public static Image getImage(int imgID){
		Image img=images[imgID];
		
		if(img==null){
			images[imgID]=loadImage(imageNames[imgID]);
			img=images[imgID];
		}
		return img;		
	}

	/**
	 * The bank comes from imgID / 400 and the slot from imgID % 400, while bankID takes no part.
	 * Id 410 reads bank 1, slot 10.
	 */
	public static Image getBankImage(int imgID,int bankID){
		return imageBanks[imgID/IMAGE_BANK_SIZE][imgID%IMAGE_BANK_SIZE];
	}

    /**
     * Only drops the cached reference, and the next getImage for this id loads the PNG again.
     */
    public static void unloadImageResource(int imgID) {
        images[imgID] = null;
    }

    /**
     * Clears every cached image whose index is not listed in exempts. An empty exempts array
     * clears them all, and each index is checked against the whole list.
     */
    public static void releaseUnusedImages(int[] exempts) {
        for(int i = 0; i < images.length; i++) {
            boolean release = true;
            for(int j = 0; j < exempts.length; j++) {
                if(exempts[j] == i) {
                    release = false;
                    break;
                }
            }

            if(release) {
				unloadImageResource(i);				
            }
        }
    }

    /**
     * Same rule for the two banks: every bank not listed in exempts is set to null.
     */
    public static void releaseUnusedBanks(int[] exempts) {
        for(int i = 0; i < imageBanks.length; i++) {
            boolean release = true;
            for(int j = 0; j < exempts.length; j++) {
                if(exempts[j] == i) {
                    release = false;
                    break;
                }
            }

            if(release) {
				imageBanks[i]=null;
            }
        }
    }

	/**
	 * drawLayer is the value stored in the layer array.
	 */
	public static void drawString(byte kind,String text,int x,int y,int anchor,int color,int drawLayer){
		
		texts[queueHead]=text;
		kinds[queueHead]=kind;
		xs[queueHead]=(short)x;
		ys[queueHead]=(short)y;
		anchors[queueHead]=anchor;
		colors[queueHead]=color;
		SpriteResources.layer[queueHead]=(short)drawLayer;
		
		advanceQueue();

	}

	/**
	 * The box is stored in world coordinates. drawQueuedItem subtracts the camera from it before
	 * using it as a clip when the kind is KIND_CLIPPED_TEXT.
	 */
	public static void enqueueTextBox(byte kind,String text,int x,int y,int x1,int y1,int x2,int y2,int anchor,int color,int drawLayer){
		
		texts[queueHead]=text;
		kinds[queueHead]=kind;
		xs[queueHead]=(short)x;//text draw position X
		ys[queueHead]=(short)y;//text draw position Y
		anchors[queueHead]=anchor;//text anchor
		colors[queueHead]=color;//text color
		layer[queueHead]=(short)drawLayer;//draw layer
		regionX[queueHead]=(short)x1;//text box X
		regionY[queueHead]=(short)y1;//text box Y
		regionW[queueHead]=(short)x2;//text box width
		regionH[queueHead]=(short)y2;//text box height
		
		advanceQueue();
	}

    /**
     * The item is queued only if isOnScreen accepts its position, size and anchor. An anchor
     * missing from isOnScreen's list drops the item with no error.
     */
    public static void drawCurvedShape(byte kind, int x1, int y1, int shapeW, int shapeH, int arcA, int arcB, boolean fill, int anchor, int color, int drawLayer) {
        if (isOnScreen(x1, y1, shapeW, shapeH, anchor)) {
            kinds[queueHead] = kind;
            xs[queueHead] = (short) x1;
            ys[queueHead] = (short) y1;
            SpriteResources.shapeW[queueHead] = (short) shapeW;
            SpriteResources.shapeH[queueHead] = (short) shapeH;
            SpriteResources.arcA[queueHead] = (short) arcA;
            SpriteResources.arcB[queueHead] = (short) arcB;
            filled[queueHead] = fill;
            anchors[queueHead] = anchor;
            colors[queueHead] = color;
            layer[queueHead] = (short) drawLayer;
            advanceQueue();
        }
    }

	/**
	 * This overload takes no arc or fill: the shape is outlined, with arcA and arcB at 0.
	 */
	public static void enqueueShape(byte kind,int x1,int y1,int shapeW,int shapeH,int anchor,int color,int drawLayer){

		// Culled the same way as drawCurvedShape, and stored as an outline.
		if(isOnScreen(x1,y1,shapeW,shapeH,anchor)){
			kinds[queueHead]=kind;
			xs[queueHead]=(short)x1;
			ys[queueHead]=(short)y1;
			SpriteResources.shapeW[queueHead]=(short)shapeW;
			SpriteResources.shapeH[queueHead]=(short)shapeH;
			SpriteResources.arcA[queueHead]=0;
			SpriteResources.arcB[queueHead]=0;
			filled[queueHead]=false;
			anchors[queueHead]=anchor;
			colors[queueHead]=color;
			layer[queueHead]=(short)drawLayer;

			advanceQueue();
		}
	}

	/**
	 * Queues a shape with a chosen fill, after the same culling by position, size and anchor as
	 * the other shape methods.
	 */
	public static void drawShape(byte kind, int x1, int y1, int shapeW, int shapeH, boolean fill, int anchor, int color, int drawLayer) {
		
		if(isOnScreen(x1,y1,shapeW,shapeH,anchor)){
			kinds[queueHead]=kind;
			xs[queueHead]=(short)x1;
			ys[queueHead]=(short)y1;
			SpriteResources.shapeW[queueHead]=(short)shapeW;
			SpriteResources.shapeH[queueHead]=(short)shapeH;
			SpriteResources.anchors[queueHead]=anchor;
			colors[queueHead]=color;
			filled[queueHead]=fill;
			layer[queueHead]=(short)drawLayer;

			advanceQueue();
		}
	}

	/**
	 * Queued without culling, and only the source x is written to the region arrays. The id
	 * arrives as a byte, so it is limited to -128..127.
	 */
	public static void enqueueImageRef(byte kind,byte imgId,int x,int y,int srcX,int anchor,byte dir,int drawLayer){
			
		imageIds[queueHead]=imgId;
		xs[queueHead]=(short)x;
		ys[queueHead]=(short)y;
		regionX[queueHead]=(short)srcX;
		anchors[queueHead]=anchor;
		transform[queueHead]=dir;
		SpriteResources.layer[queueHead]=(short)drawLayer;
		kinds[queueHead]=kind;
				
		advanceQueue();
				
	}

	/**
	 * The whole image is queued as its source region. Its width and height are read before
	 * anything is queued, so the PNG must load, and this call also loads it into the cache if it
	 * is not there yet.
	 */
	public static void drawImage(int imgId, int x, int y, int anchor, byte dir, int drawLayer) {
			
		if(isOnScreen(x,y,getImage(imgId).getWidth(),getImage(imgId).getHeight(),anchor)) {
					
			imageIds[queueHead]=(short)imgId;
			xs[queueHead]=(short)x;
			ys[queueHead]=(short)y;
			regionX[queueHead]=0;//src
			regionY[queueHead]=0;//src
			regionW[queueHead]=(short)getImage(imgId).getWidth();//src
			regionH[queueHead]=(short)getImage(imgId).getHeight();//src
			anchors[queueHead]=anchor;
			transform[queueHead]=dir;
			SpriteResources.layer[queueHead]=(short)drawLayer;
			kinds[queueHead]=KIND_IMAGE;

			advanceQueue();	
		}		
	}

	/**
	 * Queues text the same way as drawString. slot is not stored.
	 */
	public static void enqueueLabel(byte kind,String text,int x,int y,int anchor,int slot,int color,int drawLayer){
		
		texts[queueHead]=text;
		kinds[queueHead]=kind;
		xs[queueHead]=(short)x;
		ys[queueHead]=(short)y;
		anchors[queueHead]=anchor;
		colors[queueHead]=color;
		SpriteResources.layer[queueHead]=(short)drawLayer;
		
		advanceQueue();
	}

	/**
	 * imgData holds srcX, srcY, width and height as unsigned bytes, so each value falls in the
	 * range 0 to 255.
	 */
	public static void enqueueImageBytes(int imgId,int x,int y,byte[] imgData,int anchor,byte dir,int drawLayer){
		
		// Culling uses the region's width and height from bytes 2 and 3.
		if(isOnScreen(x,y,unsignedByte(imgData[2]),unsignedByte(imgData[3]),anchor)) {
			
			regionX[queueHead]=(short)unsignedByte(imgData[0]);//src
			regionY[queueHead]=(short)unsignedByte(imgData[1]);//src
			regionW[queueHead]=(short)unsignedByte(imgData[2]);//src
			regionH[queueHead]=(short)unsignedByte(imgData[3]);//src
			
			imageIds[queueHead]=(short)imgId;			
			xs[queueHead]=(short)x;
			ys[queueHead]=(short)y;
			anchors[queueHead]=anchor;
			transform[queueHead]=dir;
			SpriteResources.layer[queueHead]=(short)drawLayer;
			
			kinds[queueHead]=KIND_IMAGE;
			
			advanceQueue();		
		}
	}

	public static void enqueueImageShorts(int imgId,int x,int y,short[] imgData,int anchor,byte dir,int drawLayer){
		
		// Short region values are stored unchanged, so they keep their sign.
		if(isOnScreen(x,y,imgData[2],imgData[3],anchor)){
			
			imageIds[queueHead]=(short)imgId;			
			xs[queueHead]=(short)x;
			ys[queueHead]=(short)y;
			regionX[queueHead]=imgData[0];
			regionY[queueHead]=imgData[1];
			regionW[queueHead]=imgData[2];
			regionH[queueHead]=imgData[3];
			anchors[queueHead]=anchor;
			transform[queueHead]=dir;
			SpriteResources.layer[queueHead]=(short)drawLayer;
			
			kinds[queueHead]=KIND_IMAGE;
			advanceQueue();		
		}
	}

	public static void drawImageInts(int imgId,int x,int y,int[] imgData,int anchor,byte dir,int drawLayer){
		
		// Int region values are cast to short, so values outside -32768..32767 wrap when stored.
		if(isOnScreen(x,y,imgData[2],imgData[3],anchor)){
			
			imageIds[queueHead]=(short)imgId;			
			xs[queueHead]=(short)x;
			ys[queueHead]=(short)y;
			regionX[queueHead]=(short)imgData[0];
			regionY[queueHead]=(short)imgData[1];
			regionW[queueHead]=(short)imgData[2];
			regionH[queueHead]=(short)imgData[3];
			anchors[queueHead]=anchor;
			transform[queueHead]=dir;
			SpriteResources.layer[queueHead]=(short)drawLayer;
			
			kinds[queueHead]=KIND_IMAGE;
			advanceQueue();
			
		}
	}

	public static void drawImageRegion(int imgId,int x,int y,int srcX,int srcY,int srcWidth,int srcHeight,int anchor,byte dir,int drawLayer){
		
		// Culling uses the source width and height, which is also the drawn size because no
		// scaling takes place.
		if(isOnScreen(x,y,srcWidth,srcHeight,anchor)){
			
			imageIds[queueHead]=(short)imgId;			
			xs[queueHead]=(short)x;
			ys[queueHead]=(short)y;
			regionX[queueHead]=(short)srcX;
			regionY[queueHead]=(short)srcY;
			regionW[queueHead]=(short)srcWidth;
			regionH[queueHead]=(short)srcHeight;
			anchors[queueHead]=anchor;
			transform[queueHead]=dir;
			SpriteResources.layer[queueHead]=(short)drawLayer;
			
			kinds[queueHead]=KIND_IMAGE;
			advanceQueue();
			
		}
	}

	/**
	 * Records the current slot and then advances queueHead with wrap-around. At queueHead 599,
	 * slot 599 is recorded and queueHead becomes 0.
	 */
	private static void advanceQueue(){
		
		drawOrder[queueCount++]=(short)queueHead;
		queueHead++;
		
		if(queueHead==QUEUE_SIZE){
			queueHead=0;
		}
	}

	public static void drawQueuedItem(Graphics g, int index) {
		
		// World coordinates become screen coordinates by subtracting the camera position.
		int dispX=(xs[index]-Camera.cameraX);
		int dispY=(ys[index]-Camera.cameraY);
		
		switch(kinds[index]){
		case KIND_ROUND_RECT:
			// Shape kinds reset the clip to the full 240x320 area. Image slots are drawn under
			// whatever clip is current; the other cases set a clip of their own before drawing.
			g.setClip(0,0,240,320);
			
			// Graphics shape calls take a top-left corner, so any anchor other than top-left is
			// treated as a bottom edge. A y of 200 with a height of 30 is drawn from 170.
			if(anchors[index]!=ANCHOR_TOP_LEFT){
				dispY=dispY-shapeH[index];
			}
			g.setColor(colors[index]);
			if(filled[index]){
				g.fillRoundRect(dispX,dispY, shapeW[index],shapeH[index], arcA[index], arcB[index]);
			}
			else{
				
				g.drawRoundRect(dispX,dispY, shapeW[index],shapeH[index], arcA[index], arcB[index]);
			}
			
			break;
		case KIND_RECT://rect
			g.setClip(0,0,240,320);
			
			if(anchors[index]!=ANCHOR_TOP_LEFT){
				dispY=dispY-shapeH[index];
			}
			g.setColor(colors[index]);
			
			if(filled[index]){
				g.fillRect(dispX,dispY, shapeW[index],shapeH[index]);
			}
			else{
				g.drawRect(dispX,dispY, shapeW[index],shapeH[index]);
			}
			break;
		case KIND_ARC://arc
			
			g.setClip(0,0,240,320);
			if(anchors[index]!=ANCHOR_TOP_LEFT){
				dispY=dispY-shapeH[index];
			}
			g.setColor(colors[index]);
			if(filled[index]){
				
				g.fillArc(dispX,dispY, shapeW[index],shapeH[index], arcA[index], arcB[index]);
			}
			else{
				
				g.drawArc(dispX,dispY, shapeW[index],shapeH[index], arcA[index], arcB[index]);
			}
			break;
		case KIND_TEXT://text
			// For the HCENTER|BOTTOM anchor the text is moved down by half a font height: with
			// fontHeight 16, y becomes y + 8.
			drawText(g ,texts[index] ,dispX ,dispY+(anchors[index]==(ANCHOR_HCENTER_BOTTOM)?(GameCanvas.fontHeight/2):0) ,anchors[index] ,colors[index]);
			texts[index]=null;
			break;
		case KIND_IMAGE://image
			// The anchor goes straight to drawRegion, which handles anchor placement itself, so no
			// height is subtracted here.
			drawImageRegion(g, imageIds[index], dispX, dispY, regionX[index], regionY[index],regionW[index], regionH[index], anchors[index], transform[index]);
			break;
		case KIND_CLIPPED_TEXT://clip text
			// The stored box is converted to screen coordinates and limits the text. The full clip
			// is restored afterwards so that later items are not cut.
			g.setClip(regionX[index]-Camera.cameraX,regionY[index]-Camera.cameraY,regionW[index],regionH[index]);
			g.setColor(colors[index]);
			g.drawString(texts[index],dispX,dispY,anchors[index]);
			texts[index]=null;
			g.setClip(0,0,240,320);
			break;
		}
	}

    public static int unsignedByte(byte val) {
        // Reads a signed byte as 0..255, so -1 gives 255.
        return val < 0 ? val + 256 : val;
    }

    public static boolean testBit(short value, byte bitPos) {
        // The shift binds tighter than &, so the value is shifted and then masked. Value 5 with
        // bitPos 2 gives 1, which returns true.
        return (1 & value >> bitPos) == 1;
    }

	/**
	 * The id range picks the source: below 400 the lazy list, from 400 to 999 a bank, and 1000 or
	 * above extraImages[id % 1000]. dir 1, 2 and 3 map to mirror, mirror plus 180° and 180°
	 * rotation, and any other value means none. An empty size or a negative source skips drawing.
	 * A region that runs past the image edge is trimmed: srcX 48 with width 32 on a 64-wide image
	 * draws 16 columns.
	 */
	public static void drawImageRegion(Graphics g, int imgId, int disX, int disY, int srcX, int srcY, int imgWidth, int imgHeight, int anchor, int dir) {
		
		Image img;
		
		if(imgId<IMAGE_BANK_SIZE) {
			
			img = getImage(imgId);
		}
		else {
			
			if(imgId<1000) {
				
				img = getBankImage(imgId,0);
			}
			else {
				
				img = extraImages[imgId % 1000];	
			}
		}
		
		int transform=0;
		
		switch(dir) {
		case 1:
			transform=Sprite.TRANS_MIRROR;
			break;
		case 2:
			transform=Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			transform=Sprite.TRANS_ROT180;
			break;
		}
				
		if(imgWidth<=0 || imgHeight<=0 || srcX<0 || srcY<0) {
			return;
		}
		
		if(srcX+imgWidth>img.getWidth()) {
			imgWidth=img.getWidth()-srcX;
		}
		
		if(srcY+imgHeight>img.getHeight()) {
			imgHeight=img.getHeight()-srcY;
		}
		
		g.drawRegion(img, srcX, srcY, imgWidth, imgHeight, transform, disX, disY, anchor);
	}

	/**
	 * Only top-left and bottom-left anchors are tested against the 240x320 view, with the camera
	 * subtracted. Centre (3), top-centre (17), top-right (24), bottom-centre (33) and bottom-right
	 * (40) always pass, and any other anchor fails. For bottom-left, y is the bottom edge, so with
	 * cameraY 0 and height 40, y = 350 passes because the top at 310 is still inside.
	 */
	public static final boolean isOnScreen(int dispX, int dispY, int imgWidth, int imgHeight, int anchor) {
		switch(anchor){
			case 3:
				return true;
			case 17:
				return true;
			case ANCHOR_TOP_LEFT:
				return (dispX-Camera.cameraX>-imgWidth && dispX-Camera.cameraX<240
			            && dispY-Camera.cameraY>-imgHeight && dispY-Camera.cameraY<320);	
			case 24:
				return true;
			case ANCHOR_HCENTER_BOTTOM:
				return true;
			case ANCHOR_BOTTOM_LEFT:
				return (dispX-Camera.cameraX>-imgWidth && dispX-Camera.cameraX<240
							&& dispY-Camera.cameraY>0 && dispY-Camera.cameraY<320+imgHeight);
			case 40:
				return true;
			default:
				return false;
		}
	}

    /**
     * Each rectangle is given by its left x and its bottom y, and its top is found by subtracting
     * its height. Strict comparisons mean that rectangles which only share an edge do not overlap:
     * A at x 0 with width 10 and B at x 10 give false.
     */
    public static boolean rectsOverlap(int xa, int anchorYa, int widthA, int heightA, int xb, int anchorYb, int widthB, int heightB) {
        int topA = anchorYa - heightA;
        int topB = anchorYb - heightB;
        return xa < xb + widthB && xb < xa + widthA && topA < topB + heightB && topB < topA + heightA;
    }

    /**
     * The clip is reset to the full screen first so that a clip left by an earlier item has no
     * effect.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
