/*
 * Static helpers for a MIDP game drawn on a 240x320 screen: sprite, digit, gauge, panel and
 * outlined-text drawing, byte-array decoding, keyed int[] records kept in a Vector, and
 * full-screen transitions. Sprite parts flow from frame tables through partInfo source rectangles
 * into drawRegionTransformed, which maps a 0–7 transform index through transformCodes to a Sprite
 * transform constant. The decoders share the static cursor readPos: readShortArray and
 * writeShortArray set it to 0, while readShortMatrix continues from wherever the caller left it.
 * Transitions keep their state in static fields, so to start one from its first frame reset is
 * called first, then stepTransition once per frame until it returns true.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片绘制类
 */
public final class ImageDrawer {
    /**
     * Row 0 is used for direction 0 and keeps each part's transform index; row 1 swaps indices 0–3
     * with 4–7, so in direction 1 the unmirrored transforms of transformCodes become mirrored ones
     * and the reverse. Example: raw index 1 becomes 5, which transformCodes turns into 4.
     */
    private static final byte[][] flipIndices = {{0, 1, 2, 3, 4, 5, 6, 7}, {4, 5, 6, 7, 0, 1, 2, 3}};
    /**
     * TOP|LEFT for direction 0 and TOP|RIGHT for direction 1: with the x offset negated by
     * directionSigns, a part drawn over [originX+dx, originX+dx+w] in direction 0 covers
     * [originX-dx-w, originX-dx] in direction 1, a mirror about originX (w being the drawn width).
     */
    private static final int[] directionAnchors = {20, 24};
    /**
     * These are MIDP anchors. 20 is TOP|LEFT, 17 is TOP|HCENTER, 36 is BOTTOM|LEFT,
     * 24 is TOP|RIGHT and 40 is BOTTOM|RIGHT. drawDigits selects one by index.
     */
    private static final int[] digitAnchors = {20, 17, 36, 24, 40};
    private static final int[] directionSigns = {1, -1};
    /**
     * Maps this class's transform index to MIDP Sprite constants: 0–3 are TRANS_NONE, TRANS_ROT90,
     * TRANS_ROT180, TRANS_ROT270 and 4–7 are TRANS_MIRROR, TRANS_MIRROR_ROT270,
     * TRANS_MIRROR_ROT180, TRANS_MIRROR_ROT90.
     */
    private static int[] transformCodes = {0, 5, 3, 6, 2, 4, 1, 7};
    private static Random random = new Random();
    /**
     * Byte cursor shared by readShortMatrix, readEncodedShort, readShortArray and writeShortArray;
     * each call leaves it just past the last byte it touched.
     */
    public static int readPos;
    public static int tick;
    /**
     * Frame counter for transition modes 1–3; modes 1 and 2 add 1 per frame, mode 3 adds 3.
     */
    private static int phase = 0;
    /**
     * Half-width of mode 3's soft edge, in gradient-ramp units (0–199).
     */
    private static int fadeWidth = 20;
    /**
     * Alpha change per frame in modes 1 and 2, so alpha reaches its end value when phase is 51.
     */
    private static int fadeStep = 5;
    /**
     * ARGB colour of the transitions; modes 1–5 use only its low 24 bits and supply their own
     * alpha, while mode 0 draws it as is. reset sets it to 0.
     */
    private static int overlayColor = -2013265920;
    /**
     * Reused between frames and dropped by clearBuffers; holds one screen stripe in modes 0–2 and
     * one screen quarter in mode 3.
     */
    private static int[] pixelBuffer = null;
    /**
     * Receives the mirrored and rotated copies of pixelBuffer in mode 3.
     */
    private static int[] rotatedBuffer = null;
    /**
     * 200 ARGB values indexed by scaled squared distance in mode 3.
     */
    private static int[] gradientRamp = null;
    /**
     * Tile edge in modes 4 and 5: the screen splits into 15 columns by 20 rows of 16x16 tiles.
     */
    private static int cellSize = 16;
    /**
     * Half-width, in ring steps, of the soft edge drawn inside each tile.
     */
    private static int wipeBand = 4;
    /**
     * Grows by 30 per frame in modes 4 and 5; progress / cellSize + 1 is how many ring slots have
     * started, e.g. 60 gives 4.
     */
    private static int progress = 0;
    /**
     * One tile image per ring slot, a slot being a tile's distance from the centre tile;
     * cellPhases counts how far each slot's animation has run.
     */
    private static int[][] cellBuffers;
    private static int[] cellPhases;
    /**
     * Modes 0–2 cover the screen with this many horizontal stripes drawn from one small buffer.
     */
    private static int stripeCount = 20;
    private static int stateFlag = 0;
    /**
     * Width of each ringBounds bucket in findRadiusIndex.
     */
    private static int ringStep = 5;
    // ringBounds[b] is (b * ringStep)^2, the largest squared radius in bucket b of findRadiusIndex.
    private static final int[] ringBounds = new int[61];
    static {
        for (int b = 0; b < ringBounds.length; b++) {
            // Example: bucket 3 gives 15*15 = 225 and bucket 60 gives 300*300 = 90000.
            ringBounds[b] = b * ringStep * b * ringStep;
        }
    }
    private static int[] scratch = null;

    /**
     * 绘制描边文本。先在四个方向上绘制1px偏移的轮廓，再在中央绘制填充文字
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int unused2, int unused3,
                                        int mode) {
        // Indexed by mode, so mode must be 0, 1 or 2.
        int[] anchors = {36, 17, 40}; //左下、上中、右下
        // The outline colour is drawn four times at one-pixel offsets before the fill colour, so
        // the final centred draw covers the middle and leaves a one-pixel border around each
        // glyph.
        graphics.setColor(12386500);
        graphics.drawString(text, x - 1, y, anchors[mode]);
        graphics.drawString(text, x + 1, y, anchors[mode]);
        graphics.drawString(text, x, y - 1, anchors[mode]);
        graphics.drawString(text, x, y + 1, anchors[mode]);
        graphics.setColor(12580784);
        graphics.drawString(text, x, y, anchors[mode]);
    }

    /**
     * 以默认参数绘制整张图片。调用drawRegionTransformed，目标y为0，anchor为20，变换索引为4
     */
    public static void drawImageMirrored(Graphics graphics, Image image, int x, int unused1, int unused2) {
        // Index 4 maps through transformCodes to TRANS_MIRROR; the y argument is not used and the
        // image's top-left corner goes to (x, 0).
        drawRegionTransformed(image, 0, 0, image.getWidth(), image.getHeight(), x, 0, 20, 4, graphics);
    }

    /**
     * 以给定变换绘制整张图片。调用drawRegionTransformed，裁剪区域为整张图片，anchor为20，
     * 并使用传入的x、y与变换索引
     */
    public static void drawImageFlipped(Graphics graphics, Image image, int x, int y, int unused, int flip) {
        // flip is a transformCodes index and must be 0–7.
        drawRegionTransformed(image, 0, 0, image.getWidth(), image.getHeight(), x, y, 20, flip, graphics);
    }

    /**
     * 生成[low, high]范围内的随机整数
     *
     * @param low  下限
     * @param high 上限
     * @return 随机整数
     */
    public static final int randomInRange(int low, int high) {
        // A high of -1 returns 0 whatever low is.
        if (high == -1) {
            return 0;
        }
        // Masking the sign bit makes the random value non-negative; the modulus picks one of |high
        // - low| + 1 offsets added to low. Example: low 3, high 7 give 3 to 7; low 5, high 2 give
        // 5 to 8.
        return (random.nextInt() & Integer.MAX_VALUE) % (Math.abs(high - low) + 1) + low;
    }

    /**
     * 加载一组帧图像（总计9帧，命名格式为传入前缀加两位编号及.png）
     *
     * @param prefix 文件名前缀
     * @param unused 未使用的参数
     * @return 加载到的Image数组
     */
    public static final Image[] loadFrames(String prefix, int unused) {
        // Nine slots named prefix00.png to prefix08.png, since every index is below 10 and gets a
        // leading zero.
        Image[] images = new Image[9];
        // An IOException on one frame ends the loop, so that slot and all later ones stay null
        // while earlier ones keep their images.
        try {
            for (int index = 0; index < 9; index++) {
                String fileName;
                if (!(fileName = new StringBuffer().append(prefix).append(index < 10 ? "0" : "").append(Integer.toString(
                        index)).append(".png").toString()).equals("")) {
                    images[index] = Image.createImage(fileName);
                }
            }
        } catch (IOException ignored) {
        }
        return images;
    }

    /**
     * 加载单张图像
     *
     * @param path 图像路径
     * @return Image或null
     */
    public static final Image loadImage(String path) {
        // Returns null when the resource cannot be read, so callers check before drawing.
        try {
            return Image.createImage(path);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * 按帧绘制多段region到屏幕上。partInfo每5个short为一组（图索引、srcX、srcY、width、height）
     * frames中对应索引的帧信息（每4个short为一组：partIdx、xOffset、yOffset、rawTransform）。
     * 最终绘制有偏移（originX + xOffset * dirSign，originY + yOffset）
     *
     * @param graphics  Graphics对象
     * @param images    图像数组，索引由partInfo决定
     * @param partInfo  每组5个short，定义各个图像部件的source rect
     * @param frames    每帧的多个部件引用信息
     * @param frameIdx  当前帧索引
     * @param originX   绘制锚点X
     * @param originY   绘制锚点Y
     * @param dir       方向索引（0/1）
     */
    public static void drawSpriteFrames(Graphics graphics, Image[] images, short[] partInfo, short[][] frames,
                                        int frameIdx, int originX, int originY, int dir) {
        // Each part uses four shorts of the frame row (part << 2 is part * 4): part record, x
        // offset, y offset, transform index; record r selects partInfo[r*5 .. r*5+4] = image
        // index, srcX, srcY, width, height. Example: {2, 10, -4, 1} in direction 1 draws
        // images[partInfo[10]] at originX - 10, originY - 4, anchored TOP|RIGHT, with
        // flipIndices[1][1] = 5, i.e. Sprite code 4.
        for (int part = 0; part < frames[frameIdx].length / 4; part++) {
            // Parts whose image slot is null are skipped, so frames missing after loadFrames leave
            // gaps instead of failing.
            if (images[partInfo[frames[frameIdx][part << 2] * 5]] != null) {
                drawRegionTransformed(images[partInfo[frames[frameIdx][part << 2] * 5]],
                        partInfo[frames[frameIdx][part << 2] * 5 + 1], partInfo[frames[frameIdx][part << 2] * 5 + 2],
                        partInfo[frames[frameIdx][part << 2] * 5 + 3], partInfo[frames[frameIdx][part << 2] * 5 + 4],
                        originX + frames[frameIdx][(part << 2) + 1] * directionSigns[dir],
                        frames[frameIdx][(part << 2) + 2] + originY, directionAnchors[dir],
                        flipIndices[dir][frames[frameIdx][(part << 2) + 3]], graphics);
            }
        }
    }

    /**
     * 按单一图像绘制多段region。与drawSpriteFrames类似但使用单张image
     */
    public static void drawSpriteFrame(Graphics graphics, Image image, short[] partInfo, short[][] frames,
                                       int frameIdx, int originX, int originY, int dir) {
        // The image index at offset 0 of each partInfo record is ignored; every part comes from
        // the single image, and nothing is drawn when it is null.
        for (int part = 0; part < frames[frameIdx].length / 4; part++) {
            if (image != null) {
                drawRegionTransformed(image, partInfo[frames[frameIdx][part << 2] * 5 + 1],
                        partInfo[frames[frameIdx][part << 2] * 5 + 2], partInfo[frames[frameIdx][part << 2] * 5 + 3],
                        partInfo[frames[frameIdx][part << 2] * 5 + 4],
                        originX + frames[frameIdx][(part << 2) + 1] * directionSigns[dir],
                        frames[frameIdx][(part << 2) + 2] + originY, directionAnchors[dir],
                        flipIndices[dir][frames[frameIdx][(part << 2) + 3]], graphics);
            }
        }
    }

    /**
     * 核心绘图调用：对Graphics.drawRegion的包装，应用变换数组transformCodes[transform]
     *
     * @param image  源图像
     * @param srcX   区域X
     * @param srcY   区域Y
     * @param width  区域宽度
     * @param height 区域高度
     * @param destX  目标X
     * @param destY  目标Y
     * @param anchor anchor常量
     * @param transform 变换索引 (映射到transformCodes)
     * @param graphics Graphics对象
     */
    public static void drawRegionTransformed(Image image, int srcX, int srcY, int width, int height, int destX,
                                             int destY, int anchor, int transform, Graphics graphics) {
        // transform must be 0–7 or the lookup throws ArrayIndexOutOfBoundsException.
        graphics.drawRegion(image, srcX, srcY, width, height, transformCodes[transform], destX, destY, anchor);
    }

    /**
     * 从字节流中读取编码的shorts二维数组（先写行数再每行写列数）
     * 调用readEncodedShort读取行数与列数，元素按小端short读取
     *
     * @param data   输入字节数组
     * @param unused 未使用
     * @return 读取的二维shorts数组
     */
    public static short[][] readShortMatrix(byte[] data, int unused) {
        // readPos is not reset here, so the caller positions it. Row and column counts use
        // encoding 1, a signed byte plus 100: byte 0xA0 (-96) gives 4, and a byte below -100 gives
        // a negative size and throws NegativeArraySizeException.
        short[][] matrix = new short[readEncodedShort(data, 1)][];
        for (int row = 0; row < matrix.length; row++) {
            matrix[row] = new short[readEncodedShort(data, 1)];
            for (int col = 0; col < matrix[row].length; col++) {
                // Java evaluates the left operand of | first, so the first byte read is the low
                // one: bytes 0x34, 0x12 give 0x1234.
                matrix[row][col] = (short) ((data[readPos++] & 0xFF) | ((data[readPos++] & 0xFF) << 8));
            }
        }
        return matrix;
    }

    /**
     * 根据flag读取一个short编码值（0: signed byte, 1: signed byte + 100, 2: big-endian short, otherwise little-endian short）
     *
     * @param data 输入字节数组
     * @param encoding 编码标识
     * @return 返回decoded short
     */
    private static short readEncodedShort(byte[] data, int encoding) {
        // Each branch moves readPos by one byte (encodings 0 and 1) or two (the others).
        if (encoding == 0) {
            return (short) data[readPos++];
        } else if (encoding == 1) {
            return (short) (data[readPos++] + 100);
        } else if (encoding == 2) {
            // Left-to-right evaluation makes the first byte the high one here, the opposite of the
            // default branch.
            return (short) (((data[readPos++] & 0xFF) << 8) | (data[readPos++] & 0xFF));
        } else {
            return (short) ((data[readPos++] & 0xFF) | ((data[readPos++] & 0xFF) << 8));
        }
    }

    /**
     * 从字节数组读取short数组（假定大端序），读取长度为data.length>>1
     */
    public static short[] readShortArray(byte[] data) {
        // Restarts at the first byte; count is length >> 1, so an odd trailing byte is ignored,
        // e.g. 5 bytes give 2 shorts.
        readPos = 0;
        int count = data.length >> 1;
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            values[index] = (short) (((data[readPos++] & 0xFF) << 8) | (data[readPos++] & 0xFF));
        }
        return values;
    }

    /**
     * 将short数组写成字节数组（大端）
     */
    public static byte[] writeShortArray(short[] values) {
        // readPos doubles as the write cursor and ends at 2 * length; the big-endian output is the
        // layout readShortArray reads back.
        readPos = 0;
        int length = values.length;
        byte[] bytes = new byte[length << 1];
        for (int i = 0; i < length; i++) {
            short s = values[i];
            bytes[readPos++] = (byte) (s >> 8);
            // The byte cast keeps the low eight bits.
            bytes[readPos++] = (byte) s;
        }
        return bytes;
    }

    /**
     * 从data中按短字符数组方式读取字符串（每个字符由两个字节组成，高位在前）
     *
     * @param data   输入字节
     * @param offset 起始偏移
     * @param length 字符个数
     * @return String
     */
    public static String readString(byte[] data, int offset, int length) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < length; index++) {
            buffer.append((char) ((data[offset + (index << 1)] << 8) | (0xFF & data[offset + (index << 1) + 1])));
        }
        return buffer.toString();
    }

    /**
     * 在Vector中累加数值（不存在则插入）: entries element 存储为int[]{key, value}
     */
    public static void accumulateValue(Vector entries, int key, int amount) {
        // Negative keys are ignored by this and the other adders, so they are never stored.
        if (key < 0) {
            return;
        }
        int pos;
        // indexOfKey finds the most recently added record with this key; only that one is updated.
        if ((pos = indexOfKey(entries, key)) == -1) {
            entries.addElement(new int[]{key, amount});
            return;
        }
        ((int[]) entries.elementAt(pos))[1] += amount;
    }

    /**
     * 插入记录 int[]{key,0,0,0}（key为负时忽略）
     */
    public static void addEntry(Vector entries, int key) {
        if (key < 0) {
            return;
        }
        // Records share the layout key at [0] and value at [1], which getValue and subtractValue
        // read.
        entries.addElement(new int[]{key, 0, 0, 0});
    }

    /**
     * 添加含4或5元素的记录：valueD为-1时只存储前4个元素
     */
    public static void addRecord(Vector entries, int key, int valueA, int valueB, int valueC, int valueD) {
        if (key < 0) {
            return;
        }
        // -1 marks a four-element record, so code reading [4] checks the record length first.
        if (-1 != valueD) {
            entries.addElement(new int[]{key, valueA, valueB, valueC, valueD});
            return;
        }
        entries.addElement(new int[]{key, valueA, valueB, valueC});
    }

    /**
     * 同accumulateValue，但记录带第三个元素，插入或累加时都将其设为100
     */
    public static void addTimedEntry(Vector entries, int key, int amount, int unused) {
        if (key < 0) {
            return;
        }
        int pos;
        if ((pos = indexOfKey(entries, key)) == -1) {
            // Element [2] is set to 100 on insert and on every update; an existing record for the
            // key needs at least three elements or the store throws
            // ArrayIndexOutOfBoundsException.
            entries.addElement(new int[]{key, amount, 100});
            return;
        }
        ((int[]) entries.elementAt(pos))[1] += amount;
        ((int[]) entries.elementAt(pos))[2] = 100;
    }

    /**
     * 获取Vector中指定key的value，若不存在返回0
     */
    public static int getValue(Vector entries, int key) {
        if (key < 0) {
            return 0;
        }
        int pos;
        if ((pos = indexOfKey(entries, key)) == -1) {
            return 0;
        }
        return ((int[]) entries.elementAt(pos))[1];
    }

    /**
     * 在Vector中查找key（从后向前），返回索引或-1
     */
    public static int indexOfKey(Vector entries, int key) {
        // Searches from the end so the newest of duplicate keys wins; every element must be an
        // int[] or the cast throws ClassCastException.
        for (int index = entries.size() - 1; index >= 0; index--) {
            if (key == ((int[]) entries.elementAt(index))[0]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * 从Vector中减少对应key的value；若减到<=0则删除该条目
     */
    public static void subtractValue(Vector entries, int key, int amount) {
        int pos;
        // The subtraction happens only when the key is found; a result of zero or less removes the
        // record, e.g. value 3 minus 5 leaves -2 and is removed.
        if ((pos = indexOfKey(entries, key)) != -1 && (((int[]) entries.elementAt(pos))[1] -=
                amount) <= 0) {
            entries.removeElementAt(pos);
        }
    }

    /**
     * 用数字图片逐字符绘制数字串。kind选择字符宽高，index选择anchor
     * 当遇到'/'字符时，绘制图片中x=60处的分隔符图案
     */
    public static void drawDigits(Graphics graphics, Image image, int kind, String text, int x, int y, int index) {
        // {width, height} per kind. Digit d comes from the strip at x = d * width, y = 0, and each
        // character advances the destination by width.
        byte[][] sizes = {{10, 14}, {6, 9}, {8, 12}, {9, 13}};
        for (int pos = 0; pos < text.length(); pos++) {
            char ch;
            // '/' always comes from x = 60 in the strip, at the current kind's size.
            if ((ch = text.charAt(pos)) == '/') {
                graphics.drawRegion(image, 60, 0, sizes[kind][0], sizes[kind][1], 0,
                        x + pos * sizes[kind][0], y, digitAnchors[index]);
            } else {
                // Any character other than '/' and 0–9 makes parseInt throw NumberFormatException.
                // Example: kind 0, "12" at x 100 draws src x 10 at 100 and src x 20 at 110; the
                // anchor applies to each glyph on its own.
                graphics.drawRegion(image, Integer.parseInt(text.substring(pos, pos + 1)) * sizes[kind][0], 0,
                        sizes[kind][0], sizes[kind][1], 0, x + pos * sizes[kind][0], y, digitAnchors[index]);
            }
        }
    }

    /**
     * 绘制一个带边框和分层填充的长条。colorSet从内置的5组颜色中选择一组
     */
    public static final void drawGauge(Graphics graphics, int x, int y, int value, int maxValue, int colorSet,
                                       int barWidth, int unused) {
        int[][] colors = {
                {3020291, 13186106, 16696518, 16449536, 16679702},
                {3020291, 13019712, 16774078, 15977740, 16580352},
                {3020291, 4245071, 14876121, 848687, 12320747},
                {3020291, 11596287, 9814527, 6196710, 7778047},
                {13479605, 14605311, 12359167, 10051302, 6969412}
        };
        int gaugeHeight = 4;
        // Integer scaling of value into barWidth: value 30, maxValue 100, barWidth 50 give 15.
        // maxValue 0 throws ArithmeticException.
        int filled = value * barWidth / maxValue;
        graphics.setColor(colors[colorSet][0]);
        // A full-height rectangle plus a wider one trimmed by a row top and bottom form a border
        // with notched corners.
        graphics.fillRect(x, y, barWidth + 1, gaugeHeight);
        graphics.fillRect(x - 1, y + 1, barWidth + 3, gaugeHeight - 2);
        graphics.setColor(colors[colorSet][1]);
        graphics.fillRect(x, y + 1, filled, 2);
        graphics.setColor(colors[colorSet][3]);
        graphics.fillRect(x, y + 1 + gaugeHeight - 4, filled, 2);
        graphics.setColor(colors[colorSet][4]);
        // A one-pixel line inset by a pixel at each end, e.g. 13 pixels for filled 15; with filled
        // below 3 the width is zero or less and nothing is drawn.
        graphics.fillRect(x + 1, y + 1 + gaugeHeight - 3, filled - 2, 1);
    }

    /**
     * 矩形碰撞检测
     *
     * @return 如果两个矩形相交则为true
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict comparisons, so rectangles that only share an edge do not overlap: (0,0,10,10)
        // and (10,0,5,5) fail on 10 > 10.
        if (x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2) {
            return true;
        }
        return false;
    }

    /**
     * 重置全局过渡状态变量（phase、fadeStep、overlayColor、progress等）并清理缓冲区。
     */
    public static void reset(int unused, int mode) {
        // Clears the counters so the next stepTransition starts at its first frame; overlayColor 0
        // makes the following transitions use black RGB.
        phase = 0;
        fadeWidth = 20;
        fadeStep = 5;
        overlayColor = 0;
        if (mode == 4 || mode == 5) {
            // The wipes in modes 4 and 5 restart their progress; the other modes do not use it.
            ImageDrawer.progress = 0;
        }
        // The arrays are rebuilt lazily at the sizes the next mode needs.
        clearBuffers();
    }

    /**
     * 清除临时建立的渐变/缓冲区数组，释放内存
     */
    private static void clearBuffers() {
        // Dropping the references lets the arrays be garbage-collected; stepTransition reallocates
        // any it needs on its next call.
        pixelBuffer = null;
        rotatedBuffer = null;
        gradientRamp = null;
        cellBuffers = null;
        cellPhases = null;
    }

    /**
     * 执行一帧的过渡动画。根据mode选择不同过渡实现（淡入淡出、圆形渐变、格子展开等）
     * 返回false表示过渡未完成，返回true表示过渡已结束。内部使用多个数组和临时缓冲区实现像素级变换
     */
    public static final boolean stepTransition(Graphics graphics, int mode, boolean unused, int unused1,
                                                   int unused2) {
        // Modes 1–5 build their own alpha, so only the RGB part of overlayColor is kept.
        int rgb = overlayColor & 16777215;
        int alpha = 0;
        if (mode == 0 || mode == 1 || mode == 2) {
            int finished = 0;
            int colorValue = 0;
            // Mode 0 draws overlayColor unchanged each frame and never reports completion.
            if (mode == 0) {
                colorValue = overlayColor;
            } else if (mode == 1) {
                // Mode 1 fades from opaque to clear: at phase 52 alpha would be -5, so phase steps
                // back to 51, alpha 0 is drawn once more and the transition ends.
                if (255 - phase * fadeStep < 0) {
                    phase--;
                    finished = 1;
                }
                // + binds tighter than <<, so the alpha byte is (255 - phase*fadeStep) << 24.
                colorValue = rgb | (255 - phase * fadeStep << 24);
            } else if (mode == 2) {
                // Mode 2 is the reverse: the frame where phase*5 passes 255 redraws phase 51 at
                // alpha 255 and ends.
                if (phase * fadeStep > 255) {
                    phase--;
                    finished = 1;
                }
                colorValue = rgb | (phase * fadeStep << 24);
            }
            int stripeCount = ImageDrawer.stripeCount;
            // 320/20 + 1 = 17 rows per stripe, so the buffer holds 4080 pixels instead of a full
            // screen; 20 stripes cover 340 rows and the rows past 320 fall off screen.
            int stripeH = 320 / stripeCount + 1;
            int total = stripeH * 240;
            if (pixelBuffer == null || pixelBuffer.length != total) {
                pixelBuffer = new int[total];
            }
            // The buffer is always filled with one value, so its first pixel tells whether the
            // colour changed.
            if (pixelBuffer[0] != colorValue) {
                for (int p = 0; p < pixelBuffer.length; p++) {
                    pixelBuffer[p] = colorValue;
                }
            }
            for (int s = 0; s < stripeCount; s++) {
                // processAlpha true blends the colour over what is already on screen.
                graphics.drawRGB(pixelBuffer, 0, 240, 0, s * stripeH, 240, stripeH, true);
            }
            // The final frame is drawn before true is returned, and phase does not advance on it.
            if (finished != 0) {
                clearBuffers();
                return true;
            }
            phase++;
        } else if (mode == 3) {
            int finished = 0;
            int fadeWidth = ImageDrawer.fadeWidth;
            // 255/20 = 12, then /2 = 6 by integer division, so ramp alpha runs from 7 to 247
            // across the soft edge.
            int slope = 255 / fadeWidth / 2;
            if (gradientRamp == null) {
                gradientRamp = new int[200];
            }
            int edge;
            // edge starts at 220 and drops by 2 per phase unit, 6 per frame; at phase 120 it
            // reaches -20, and stepping back to phase 119 gives edge -18 for the last frame.
            if ((edge = (fadeWidth + 200 - (phase << 1))) <= -fadeWidth) {
                finished = 1;
                edge = fadeWidth + 200 - ((--phase) << 1);
            }
            // 19200 = 160 x 120, one screen quarter; the other three are drawn from flipped
            // copies.
            if (pixelBuffer == null || pixelBuffer.length != 19200) {
                pixelBuffer = new int[19200];
            }
            if (rotatedBuffer == null || rotatedBuffer.length != 19200) {
                rotatedBuffer = new int[19200];
            }
            // The ramp index is scaled squared distance; beyond the edge band alpha is 255 and
            // inside it 0, so the clear circle shrinks as edge falls.
            for (int idx = 0; idx < gradientRamp.length; idx++) {
                int dist;
                int value;
                if ((dist = idx - edge) > fadeWidth) {
                    value = 255;
                } else if (dist < -fadeWidth) {
                    value = 0;
                } else {
                    value = 127 + dist * slope;
                }
                gradientRamp[idx] = rgb | (value << 24);
            }
            int upper = edge + fadeWidth;
            int lower;
            if ((lower = edge - fadeWidth) < 0) {
                lower = 0;
            }
            // Squared pixel distance maps linearly onto ramp index as dsq * 199 / 40000; the
            // farthest pixel, 159² + 119² = 39442, gives index 196, inside the 200-entry ramp.
            // Example: upper 120 gives upperSq 24120.
            int upperSq = upper * 40000 / 199;
            int lowerSq = lower * 40000 / 199;
            // The buffer is stored 120 wide and 160 tall: x (0–159) is the buffer row and the
            // vertical distance from the centre, y (0–119) the column and the horizontal distance.
            for (int x = 0; x < 160; x++) {
                int xSq = x * x;
                int row = x * 120;
                for (int y = 0; y < 120; y++) {
                    int dsq;
                    if ((dsq = xSq + y * y) > upperSq) {
                        pixelBuffer[row + y] = -16777216;
                    } else if (dsq < lowerSq) {
                        pixelBuffer[row + y] = 0;
                    } else {
                        pixelBuffer[row + y] = gradientRamp[dsq * 199 / 40000];
                    }
                }
            }
            if (pixelBuffer != null) {
                // The unflipped quarter goes bottom-right with its corner at the screen centre
                // (120,160); rotatePixels mode 2 fills the bottom-left, mode 3 the top-left and
                // mode 1 the top-right. rotatedBuffer is reused, so each copy is drawn before the
                // next call overwrites it.
                graphics.drawRGB(pixelBuffer, 0, 120, 120, 160, 120, 160, true);
                graphics.drawRGB(rotatePixels(pixelBuffer, rotatedBuffer, 120, 160, 2), 0, 120, 0, 160, 120,
                        160, true);
                graphics.drawRGB(rotatePixels(pixelBuffer, rotatedBuffer, 120, 160, 3), 0, 120, 0, 0, 120,
                        160, true);
                graphics.drawRGB(rotatePixels(pixelBuffer, rotatedBuffer, 120, 160, 1), 0, 120, 120, 0, 120,
                        160, true);
            }
            if (finished != 0) {
                clearBuffers();
                return true;
            }
            // Three units per frame move edge by 6 ramp units.
            phase += 3;
        } else if (mode == 4 || mode == 5) {
            int band = ImageDrawer.wipeBand;
            // With band 4 the soft edge spans 9 steps, so step is 255/9 = 28 and alphas run 127 ±
            // 112.
            int step = 255 / ((band << 1) + 1);
            int half = cellSize / 2;
            int radiusPx;
            // half 8 gives radiusPx 1600/120 = 13 and radiusSq 169; ring holds one ARGB value per
            // ring step.
            int radiusSq = (radiusPx = half * 200 / 120) * radiusPx;
            // Example: progress 0, 30 and 60 give 1, 2 and 4 started slots.
            int count = ImageDrawer.progress / cellSize + 1;
            int cols = 240 / cellSize;
            int rows = 320 / cellSize;
            int midCol = cols / 2;
            int midRow = rows / 2;
            int[] ring = new int[radiusPx];
            if (cellBuffers == null) {
                // Sized for the farthest tile from the centre tile (7,10): squared tile distance
                // 49 + 100 = 149, for which findRadiusIndex returns 13. Tile slot indices,
                // ceil(sqrt(d)) - 1, reach at most 12.
                cellBuffers = new int[findRadiusIndex(midCol * midCol + midRow * midRow, 0)][];
            }
            if (cellPhases == null) {
                cellPhases = new int[cellBuffers.length];
            }
            // Caps count at the slot count so the loop stays in range.
            if (count > cellBuffers.length) {
                count = cellBuffers.length;
            }
            for (int cell = 0; cell < count; cell++) {
                if (cellBuffers[cell] == null) {
                    cellBuffers[cell] = new int[cellSize * cellSize];
                }
                // Each slot animates for radiusPx + band = 17 calls, rebuilding its tile image on
                // each.
                if (cellPhases[cell] < radiusPx + band) {
                    int offset = -band + cellPhases[cell];
                    for (int p = 0; p < ring.length; p++) {
                        int delta;
                        // Mode 4 grows an opaque disc from the tile centre, with steps past the
                        // front clear and steps behind it opaque; mode 5 uses the opposite alphas
                        // and opens a growing hole.
                        if ((delta = p - offset) > band) {
                            alpha = (mode == 4) ? 0 : 255;
                        } else if (delta < -band) {
                            alpha = (mode == 4) ? 255 : 0;
                        } else if (mode == 4) {
                            alpha = 127 - delta * step;
                        } else if (mode == 5) {
                            alpha = 127 + delta * step;
                        }
                        ring[p] = rgb | (alpha << 24);
                    }
                    int last = radiusPx - 1;
                    int hi = offset + band;
                    int lo;
                    if ((lo = offset - band) < 0) {
                        lo = 0;
                    }
                    // hi and lo, in ring steps, are scaled by radiusSq / last (169/12) into
                    // squared pixel distances; beyond upperR a pixel takes the outer value, below
                    // lowerR the inner one, and between them the ring entry for its distance.
                    int upperR = hi * radiusSq / last;
                    int lowerR = lo * radiusSq / last;
                    for (int py = 0; py < cellSize; py++) {
                        int dy2 = (py - half) * (py - half);
                        int rowBase = py * cellSize;
                        for (int px = 0; px < cellSize; px++) {
                            int dsq;
                            // Tile pixel distances reach 8² + 8² = 128, which gives ring index 11,
                            // within ring's 13 entries.
                            int ringIdx = findRadiusIndex(dsq = dy2 + (px - half) * (px - half), 1);
                            if (dsq > upperR) {
                                cellBuffers[cell][rowBase + px] = (mode == 4) ? 0 : -16777216;
                            } else if (dsq < lowerR) {
                                cellBuffers[cell][rowBase + px] = (mode == 4) ? -16777216 : 0;
                            } else {
                                cellBuffers[cell][rowBase + px] = ring[ringIdx];
                            }
                        }
                    }
                    // Counts only while below the limit, so a finished slot stays finished.
                    cellPhases[cell]++;
                }
            }
            int complete = 1;
            graphics.setColor(rgb);
            for (int row = 0; row < rows; row++) {
                // Each screen tile picks its slot by tile distance from the centre tile, so rings
                // of tiles start one after another outward as count grows.
                int dy2 = (row - midRow) * (row - midRow);
                for (int col = 0; col < cols; col++) {
                    int dsq;
                    int ringIdx = findRadiusIndex(dsq = dy2 + (col - midCol) * (col - midCol), 1);
                    // Slot not started: mode 5 keeps the tile covered with solid colour, mode 4
                    // leaves it untouched.
                    if (cellBuffers[ringIdx] == null) {
                        if (mode == 5) {
                            graphics.fillRect(col * cellSize, row * cellSize, cellSize, cellSize);
                        }
                    } else if (cellPhases[ringIdx] >= radiusPx + band) {
                        if (mode == 4) {
                            graphics.fillRect(col * cellSize, row * cellSize, cellSize, cellSize);
                        }
                    } else {
                        // Any tile still animating keeps the transition incomplete.
                        complete = 0;
                        graphics.drawRGB(cellBuffers[ringIdx], 0, cellSize, col * cellSize, row * cellSize,
                                cellSize, cellSize, true);
                    }
                }
            }
            // complete stays 1 only when no tile drew an in-progress buffer. progress and the slot
            // arrays are left as they are; reset with mode 4 or 5 clears them.
            if (complete != 0) {
                if (mode == 4) {
                    // Mode 4 finishes with one solid fill over the whole screen.
                    graphics.fillRect(0, 0, 240, 320);
                }
                return true;
            }
            ImageDrawer.progress += 30;
        }
        return false;
    }

    /**
     * 查找满足r*r>=value的最小整数r：mode为0时返回r，mode为1时返回r-1，否则返回-1
     */
    private static int findRadiusIndex(int value, int mode) {
        // Negative input returns -1.
        if (value < 0) {
            return -1;
        }
        int bucket;
        // The nested comparisons narrow value to a group of five buckets, then a short scan finds
        // the smallest bucket b (from 1) with value <= (5b)², which holds the radii 5b-4 to 5b.
        if (value <= ringBounds[30]) {
            if (value <= ringBounds[15]) {
                if (value <= ringBounds[5]) {
                    for (bucket = 1; bucket <= 5 && value > ringBounds[bucket]; bucket++) {
                        ;
                    }
                } else if (value <= ringBounds[10]) {
                    for (bucket = 6; bucket <= 10 && value > ringBounds[bucket]; bucket++) {
                        ;
                    }
                } else {
                    for (bucket = 11; bucket <= 15 && value > ringBounds[bucket]; bucket++) {
                        ;
                    }
                }
            } else if (value <= ringBounds[20]) {
                for (bucket = 16; bucket <= 20 && value > ringBounds[bucket]; bucket++) {
                    ;
                }
            } else if (value <= ringBounds[25]) {
                for (bucket = 21; bucket <= 25 && value > ringBounds[bucket]; bucket++) {
                    ;
                }
            } else {
                for (bucket = 26; bucket <= 30 && value > ringBounds[bucket]; bucket++) {
                    ;
                }
            }
        } else if (value <= ringBounds[45]) {
            if (value <= ringBounds[35]) {
                for (bucket = 31; bucket <= 35 && value > ringBounds[bucket]; bucket++) {
                    ;
                }
            } else if (value <= ringBounds[40]) {
                for (bucket = 36; bucket <= 40 && value > ringBounds[bucket]; bucket++) {
                    ;
                }
            } else {
                for (bucket = 41; bucket <= 45 && value > ringBounds[bucket]; bucket++) {
                    ;
                }
            }
        } else if (value <= ringBounds[50]) {
            for (bucket = 46; bucket <= 50 && value > ringBounds[bucket]; bucket++) {
                ;
            }
        } else if (value <= ringBounds[55]) {
            for (bucket = 51; bucket <= 55 && value > ringBounds[bucket]; bucket++) {
                ;
            }
        } else {
            for (bucket = 56; bucket <= 60 && value > ringBounds[bucket]; bucket++) {
                ;
            }
        }
        int last;
        // Scans the bucket's five radii for the first r with r*r >= value. Example: 149 falls in
        // bucket 3 (225), r runs 11..15, 13 matches, so mode 0 returns 13 and mode 1 returns 12.
        // Bucket 0 is never chosen, so value 0 gives 1 in mode 0 and 0 in mode 1; any other mode
        // returns -1.
        for (int r = (last = bucket * ringStep) - ringStep + 1; r <= last; r++) {
            if (r * r >= value) {
                if (mode == 0) {
                    return r;
                }
                if (mode == 1) {
                    return r - 1;
                }
            }
        }
        return -1;
    }

    /**
     * 对像素数组进行旋转/镜像操作
     *
     * @param src           源像素数组
     * @param dst           目标像素数组
     * @param width         像素宽度
     * @param height        像素高度
     * @param mode 旋转方式（0,1,2,3,4,5,6,7）
     * @return 目标像素数组
     */
    private static int[] rotatePixels(int[] src, int[] dst, int width, int height, int mode) {
        // dst needs width * height elements and must be a different array from src, since modes
        // 1–3 would read cells they already overwrote. Modes 0, 4, 7 and other values return dst
        // as it was.
        if (mode == 5) { //横向转纵向
            for (int row = 0; row < height; row++) {
                int srcRow = row * width;
                int dstCol = -1 - row;
                int srcCol = 0;
                int dstRow = 1;
                for (; srcCol < width; srcCol++, dstRow++) {
                    // Writes dst[(srcCol + 1) * height - 1 - row], a quarter turn into rows height
                    // long; source (row 0, col 0) lands at index height - 1.
                    dst[dstRow * height + dstCol] = src[srcRow + srcCol];
                }
            }
        } else if (mode == 3) { //旋转180度
            // Index i maps to last - i, a half turn.
            int last = width * height - 1;
            for (int row = 0; row < height; row++) {
                int srcBase = row * width;
                int dstBase = last - row * width;
                for (int col = 0; col < width; col++) {
                    dst[dstBase - col] = src[srcBase + col];
                }
            }
        } else if (mode == 6) { //纵向转横向
            int lastCol = width - 1;
            for (int row = 0; row < height; row++) {
                int dstBase = lastCol * height + row;
                int srcBase = row * width;
                for (int col = 0; col < width; col++) {
                    // Writes dst[(width - 1 - col) * height + row], the quarter turn opposite to
                    // mode 5.
                    dst[dstBase - col * height] = src[srcBase + col];
                }
            }
        } else if (mode != 0 && mode != 7) {
            // Reverses the row order and keeps each row as it is.
            if (mode == 1) { //纵向翻转
                int lastRow = height - 1;
                for (int row = 0; row < height; row++) {
                    int srcBase = row * width;
                    int dstBase = (lastRow - row) * width;
                    for (int col = 0; col < width; col++) {
                        dst[dstBase + col] = src[srcBase + col];
                    }
                }
            } else if (mode != 4) {
                // Reverses each row and keeps the row order.
                if (mode == 2) { //左右相反
                    int lastCol = width - 1;
                    for (int row = 0; row < height; row++) {
                        int srcBase;
                        int dstBase = (srcBase = row * width) + lastCol;
                        for (int col = 0; col < width; col++) {
                            dst[dstBase - col] = src[srcBase + col];
                        }
                    }
                }
            }
        }
        return dst;
    }

    /**
     * 直接以白色填充整个屏幕矩形
     */
    public static final void clearScreen(Graphics graphics, int unused1, int unused2, int unused3, int unused4,
                                          int unused5) {
        // Fills the fixed 240x320 area that the transitions in this class also assume.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * 沿目标方向以固定步长向目标移动一步，不会越过目标
     *
     * @param current 当前值
     * @param target  目标值
     * @param step    每次步长
     * @param unused  未使用
     * @return 移动后的值
     */
    public static short stepToward(int current, int target, int step, boolean unused) {
        int next;
        // Moves by step only while that stays strictly short of target, otherwise snaps to it:
        // current 10, target 3, step 5 give 5, then 3. The short cast truncates results outside
        // the short range.
        if (current > target && (current - step) > target) {
            next = current - step;
        } else if (current < target && (current + step) < target) {
            next = current + step;
        } else {
            next = target;
        }
        return (short) next;
    }

    public static int combineBytes(byte high, byte low) {
        // high is sign-extended, so the result is a signed 16-bit value: 0xFF, 0x00 give -256.
        return (high << 8) | (low & 0xFF);
    }

    public static int absValue(int value) {
        // Math.abs(Integer.MIN_VALUE) stays negative.
        return Math.abs(value);
    }

    /**
     * 从二进制数据提取多行文本（跳过前2字节，每个字符为2字节小端编码）。以'\n'拆分返回字符串数组
     * 如果解码出现异常，返回null
     *
     * @param data 输入字节数组
     * @return 行字符串数组或null
     */
    public static String[] readLines(byte[] data) {
        try {
            StringBuffer buffer = new StringBuffer("");
            int pos;
            int lo;
            int hi;
            // Starts after a two-byte header; each character is the low byte then the high byte.
            // An odd data length makes the last read run past the end, and the catch returns null.
            for (pos = 2; pos < data.length; ) {
                // Adding 256 turns the signed byte into 0–255.
                if ((lo = data[pos++]) < 0) {
                    lo += 256;
                }
                if ((hi = data[pos++]) < 0) {
                    hi += 256;
                }
                buffer.append((char) (lo + (hi << 8)));
            }
            String text = buffer.toString();
            Vector lines = new Vector<>();
            int start = 0;
            int end = 0;
            // end equals idx at each check, so each '\n' closes the segment begun at start; the
            // extra pass at idx == length adds trailing text only when it is non-empty. Example:
            // "a\n\nb\n" gives "a", "", "b".
            for (int idx = 0; idx <= text.length(); idx++) {
                if (idx == text.length() ? start < end : text.charAt(idx) == '\n') {
                    lines.addElement(text.substring(start, end));
                    start = end + 1;
                }
                end++;
            }
            String[] result = new String[lines.size()];
            for (int idx = 0; idx < lines.size(); idx++) {
                result[idx] = (String) lines.elementAt(idx);
            }
            return result;
        } catch (Exception e) {
            // Any exception, including an out-of-range read, prints its trace and yields null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 在给定y坐标绘制一个背景面板（填充、边框与简单的四角）
     */
    public static void drawPanel(Graphics graphics, int unused1, int y, int unused3, int unused4, int unused5,
                                  int unused6) {
        // The box is fixed at x 78, 80 by 19, with only y taken from the arguments; the rounded
        // outline sits one pixel outside it.
        graphics.setColor(15658734);
        graphics.fillRect(78, y, 80, 19);
        graphics.setColor(1915805);
        graphics.drawRoundRect(77, y - 1, 82, 21, 2, 2);
        graphics.setColor(3257781);
        graphics.drawRect(78, y, 80, 19);
        // drawRect with width and height 1 outlines a 2x2 block, marking each inner corner.
        graphics.drawRect(78, y, 1, 1);
        graphics.drawRect(157, y, 1, 1);
        graphics.drawRect(78, y + 19 - 1, 1, 1);
        graphics.drawRect(157, y + 19 - 1, 1, 1);
    }

    /**
     * 返回使用小号字体时该字符串所需要的渲染宽度
     *
     * @param text 要测量的字符串
     * @return 宽度（像素）
     */
    public static int smallTextWidth(String text) {
        // The width depends on the device's small system font.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text);
    }

    /**
     * 将图片绘制到屏幕底部（y=300位置）
     */
    public static void drawImageBottom(Graphics graphics, Image image, int x, int unused1, int unused2) {
        // Anchor 20 is TOP|LEFT, so the image's top edge sits at y 300, 20 pixels above the bottom
        // of the 320-pixel screen.
        graphics.drawImage(image, x, 300, 20);
    }
}
