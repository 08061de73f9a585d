/*
 * Static helpers shared by the screens. They load images (PNG through MIDP, .ps through
 * ByteReader) and text resources, and parse CRLF-separated key=value text into string or int
 * arrays. They also test rectangles, and draw null-tolerant images, outlined text, digit-strip
 * numbers and tiled dialog frames. Display text flows splitAndWrap, then wrapText, which measures
 * with the shared smallFont. backBuffer is shared by createBackBuffer, drawDialogFrame and
 * releaseBackBuffer, and digitBuffer is scratch space reused by every drawNumber call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 
 * 图片文本方法整合类
 * 
 */
public final class  ResourceUtil
{
    /**
     * 获得随机数
     * @param min 最小数
     * @param max 最大数
     * @return 最小数到最大数之内的随机数
     */
    public static int randomRange(int min, int max)
    {
        // The remainder lies between -(range-1) and range-1, and abs folds it onto 0..range-1. So
        // randomRange(2, 5) returns 2 to 5.
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * 加载图片
     * @param imgfile 图片路径名
     * @return 新创的图片，失败时返回null
     */
    public static Image loadImage(String imgfile)
    {
        Image img = null;
        try
        {
            // Null or empty names give null at once. A missing leading slash is added so the name
            // resolves from the resource root.
            if (imgfile == null || imgfile.equals("")) return null;
            if (!imgfile.startsWith("/")) imgfile = "/" + imgfile;
            // Extensions match case-insensitively. Any other extension is logged and gives null,
            // as does an exception thrown while loading.
            if (imgfile.toLowerCase().endsWith(".png"))
                // PNG等图片通过MIDP自带函数加载
                img = Image.createImage(imgfile);
            else if (imgfile.toLowerCase().endsWith(".ps"))
                // PS文件自定义函数加载
                img = loadPsImage(imgfile);
            else
                GameEngine.getInstance().log("不支持读取的文件格式" + imgfile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return img;
    }

    // 检测两个矩形是否碰撞的算法
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Strict comparisons mean rectangles sharing only an edge do not intersect. For example,
        // (0,0,10,10) and (10,0,5,5) fail because 10 < 10 is false.
        return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
    }

    // 判断两个矩形图片碰撞方向
    // 返回值为0表示重叠，1 2 3 4分别表示第一个矩形位于第二个矩形的左、右、上、下方
    public static int getCollisionSide(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Sides are tested left, right, above, below in that order, so a diagonal neighbour
        // reports a horizontal side. Touching counts as apart: x1 0, w1 10, x2 10 returns 1.
        if (x1 + w1 <= x2) return 1;
        else if (x1 >= x2 + w2) return 2;
        else if (y1 + h1 <= y2) return 3;
        else if (y1 >= y2 + h2) return 4;
        return 0;
    }

    /** 判断点是否在矩形内 */
    public static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh)
    {
        // A zero-size rectangle at the point is tested, so only strictly interior points hit.
        // Point (5,5) misses rectangle (5,5,10,10), while (6,6) hits.
        return rectsIntersect(x, y, 0, 0, rx, ry, rw, rh);
    }

    /** 由两个位合成一个值，b1为高位，b0为低位 */
    public static byte combineBits(int b1, int b0)
    {
        // Only 0 and 1 inputs map, as high bit times two plus low bit, so (1,0) gives 2. Any other
        // pair leaves 0.
        int value = 0;
        if (b1 == 0 && b0 == 0) value = 0;
        else if (b1 == 1 && b0 == 0) value = 2;
        else if (b1 == 0 && b0 == 1) value = 1;
        else if (b1 == 1 && b0 == 1) value = 3;
        return (byte) value;
    }

    /** 加载PS图片，PS为自定义压缩图片 */
    private static Image loadPsImage(String filename)
    {
        Image img = null;
        // ByteReader decodes the file; reset is called only after toImage has returned the image.
        ByteReader reader = new ByteReader(filename);
        img = reader.toImage();
        reader.reset();
        return img;
    }

    /**
     * 绘制图片
     * @param g 绘制句柄
     * @param img 图片对象
     * @param x 要绘制的图片的左上角的x坐标值
     * @param y 要绘制的图片的左上角的y坐标值
     * @param anchor 参考点 20:左上 24:右上 40:右下 36:左下 1:水平居中
     */
    public static final void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        // Both drawing wrappers return silently on a null image instead of passing it to Graphics.
        if (img == null) return;
        g.drawImage(img, x, y, anchor);
    }

    /**
     * 绘制图片的一块区域
     * @param g 绘制句柄
     * @param image 要绘制的图片对象
     * @param x_src X轴上的一个坐标值，表示要被拷贝的图片块的左上角的X坐标值
     * @param y_src Y轴上的一个坐标值，表示要被拷贝的图片块的左上角的Y坐标值
     * @param width_src 要被拷贝的图片块的宽度
     * @param height_src 要被拷贝的图片块的高度
     * @param transform 这个图片块在被绘制之前需要进行的变换 Sprite.TRANS_NONE: 不变换 Sprite.TRANS_ROT90: 绕参考点顺时针旋转90度 Sprite.TRANS_ROT180: 绕参考点顺时针旋转180度 Sprite.TRANS_ROT270: 绕参考点顺时针旋转270度 Sprite.TRANS_MIRROR: 关于通过并平行于y轴的直线翻转 Sprite.TRANS_MIRROR_ROT90: 先关于通过并平行于y轴的直线翻转，然后绕参考点顺时针旋转90度 Sprite.TRANS_MIRROR_ROT180: 先关于通过并平行于y轴的直线翻转，然后绕参考点顺时针旋转180度 Sprite.TRANS_MIRROR_ROT270: 先关于通过并平行于y轴的直线翻转，然后绕参考点顺时针旋转270度
     * @param x_dest 在要被绘制到的目标图片X轴上的坐标值
     * @param y_dest 在要被绘制到的目标图片Y轴上的坐标值
     * @param anchor 参考点 20:左上 24:右上 40:右下 36:左下 1:水平居中
     */
    public static final void drawImageRegion(
        Graphics g,
        Image image,
        int x_src,
        int y_src,
        int width_src,
        int height_src,
        int transform,
        int x_dest,
        int y_dest,
        int anchor)
    {
        if (image == null) return;
        g.drawRegion(image, x_src, y_src, width_src, height_src, transform, x_dest, y_dest, anchor);
    }

    /**
     * 读取文件内容
     * @param filename 文件名
     * @return 转换为字符串以后的文件内容
     */
    public static String readTextFile(String filename)
    {
        System.out.println("读取" + filename);
        // The name goes to Class.getResourceAsStream for ResourceUtil, so a leading slash resolves
        // from the resource root. A missing resource is logged and gives null.
        InputStream is = new ResourceUtil().getClass().getResourceAsStream(filename);
        if (is == null)
        {
            System.out.println("文件" + filename + "不存在");
            return null;
        }

        int readCount = 0;
        byte[] data = new byte[256];
        ByteArrayOutputStream bo = new ByteArrayOutputStream(data.length);
        try
        {
            while ((readCount = is.read(data)) != -1)
            {
                // The positions 7, 15, 23 and so on are counted from the start of each chunk that
                // read returns, not from the start of the file.
                if (filename.toLowerCase().endsWith(".cfg"))
                {
                    // cfg文件每8个字节中的第8个字节需要解密（加5）
                    for (int i = 7; i < readCount; i += 8)
                        data[i] = (byte) (data[i] + 5);
                }
                bo.write(data, 0, readCount);
            }
        }
        catch (IOException e)
        {
            // After a read error, the bytes buffered so far are still decoded and returned.
            e.printStackTrace();
        }

        byte[] result = bo.toByteArray();

        try
        {
            is.close();
            bo.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        String str = null;
        try
        {
            // If UTF-8 decoding is unsupported, str stays null and null is returned.
            str = new String(result, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        System.out.println("读取文件" + filename + "完成");
        return str;
    }

    /**
     * 取指定字符中间内容
     * @param str 源字符串
     * @param left 关键词左
     * @param right 关键词右
     * @return 取关键词中间内容
     */
    public static String substringBetween(String str, String left, String right)
    {
        // Null or empty text gives null. A null left starts at 0 and a null right runs to the end;
        // either marker missing gives null. Example: ("k[a]x", "[", "]") gives "a".
        if (str == null || str.equals("")) return null;
        String subStr = null;
        int start = 0, end = 0;
        if (left != null) start = str.indexOf(left);
        if (start > -1)
        {
            if (right == null)
            {
                if (left != null) subStr = str.substring(start + left.length());
                else subStr = str;
            }
            else
            {
                // The right marker is searched only after the left one, so "]a[b]" still yields
                // "b".
                end = str.indexOf(right, left != null ? start + left.length() : start);
                if (end > -1)
                {
                    if (left != null) subStr = str.substring(start + left.length(), end);
                    else subStr = str.substring(0, end);
                }
            }
        }
        return subStr;
    }

    /**
     * 拆分字符串并且进行换行
     * @param str 原始字符串
     * @param delimiter 默认分隔符
     * @param lineSize 每行文字宽度
     * @return 拆分并换行后的行数组
     */
    public static String[] splitAndWrap(String str, String delimiter, int lineSize)
    {
        String[] substr = null;
        // Since splitByDelimiter drops empty pieces, blank lines vanish. Text with no content
        // gives null rather than an empty array.
        String[] lines = splitByDelimiter(str, delimiter);
        Vector v = new Vector();
        for (int i = 0; lines != null && i < lines.length; i++)
        {
            String wrapped[] = wrapText(lines[i], lineSize);
            for (int j = 0; wrapped != null && j < wrapped.length; j++)
                v.addElement(wrapped[j]);
        }
        if (v.size() > 0)
        {
            substr = new String[v.size()];
            v.copyInto(substr);
        }
        return substr;
    }

    /**
     * 根据标记拆分文本
     * @param str 文本内容
     * @param delimiter 标记字符串
     * @return 拆分后的数组
     */
    private static String[] splitByDelimiter(String str, String delimiter)
    {
        // Only non-empty pieces are kept, and the array grows by one slot per piece. "a,,b," split
        // on "," gives {"a", "b"}, and input of delimiters only gives null.
        if (str == null || delimiter == null) return null;
        String[] substr = null;
        int oldpos = 0, pos = 0;
        while (oldpos < str.length())
        {
            pos = str.indexOf(delimiter, oldpos);
            // With no delimiter left, a non-empty tail becomes the final piece and the scan ends.
            if (pos == -1)
            {
                // 没有更多分隔符，取剩余部分
                if (!str.substring(oldpos).equals(""))
                {
                    if (substr == null)
                    {
                        substr = new String[1];
                    }
                    else
                    {
                        // 数组扩容一位
                        String[] copyArray = new String[substr.length + 1];
                        System.arraycopy(substr, 0, copyArray, 0, substr.length);
                        substr = copyArray;
                    }
                    substr[substr.length - 1] = str.substring(oldpos);
                }
                break;
            }

            if (!str.substring(oldpos, pos).equals(""))
            {
                if (substr == null)
                {
                    substr = new String[1];
                }
                else
                {
                    // 数组扩容一位
                    String[] copyArray = new String[substr.length + 1];
                    System.arraycopy(substr, 0, copyArray, 0, substr.length);
                    substr = copyArray;
                }
                substr[substr.length - 1] = str.substring(oldpos, pos);
            }
            // Skipping the whole delimiter length consumes multi-character delimiters such as CRLF
            // in one step.
            oldpos = pos + delimiter.length();
        }
        return substr;
    }

    /**
     * 文本按行宽度进行行拆分
     * @param txt 文本
     * @param lineSize 行宽度
     * @return 拆分后的行数组
     */
    public static String[] wrapText(String txt, int lineSize)
    {
        // A width of zero or less gives null. Null or empty text gives one empty line, so callers
        // still get a row.
        if (lineSize <= 0) return null;
        if (txt == null || txt.equals("")) return new String[] { "" };
        String[] ret = null;
        StringBuffer sb;
        sb = new StringBuffer("");
        for (int i = 0; i < txt.length(); i++) // 逐字累加，超出行宽则换行
        {
            sb.append(txt.charAt(i));
            // When the growing line measures wider than lineSize, the last character is removed
            // and the line stored. i is then stepped back so that character opens the next line.
            // Thirty equal-width characters with a limit of twelve widths give lines of 12, 12 and
            // 6.
            if (smallFont.stringWidth(sb.toString()) > lineSize)
            {
                sb.deleteCharAt(sb.length() - 1);
                if (ret == null)
                {
                    ret = new String[1];
                }
                else
                {
                    String[] copyArray = new String[ret.length + 1];
                    System.arraycopy(ret, 0, copyArray, 0, ret.length);
                    ret = copyArray;
                }
                ret[ret.length - 1] = sb.toString();
                sb.delete(0, sb.length());
                i--;
            }
        }
        // Text left over after the loop becomes the last line.
        if (sb.length() > 0)
        {
            if (ret == null)
            {
                ret = new String[1];
            }
            else
            {
                String[] copyArray = new String[ret.length + 1];
                System.arraycopy(ret, 0, copyArray, 0, ret.length);
                ret = copyArray;
            }
            ret[ret.length - 1] = sb.toString();
        }
        return ret;
    }

    /**
     * 根据指定的key值查找对应的字符串数据
     * key=xxx,xxx,xxx,xxx,xxx,xxx,xxx
     * @param data 源字符串数据
     * @param key 指定的key值
     * @return 查找对象的值
     */
    public static String getValueByKey(String data, String key)
    {
        // The first CRLF-separated line starting with key plus "=" wins. Key "hp" matches
        // "hp=10,20", giving "10,20", but not "hpmax=5"; no match gives null.
        if (data == null || key == null || data.equals("") || key.equals("")) return null;
        String value = null;
        String[] items = splitByDelimiter(data, "\r\n");
        for (int i = 0; items != null && i < items.length; i++)
        {
            if (items[i] != null
                && !items[i].equals("")
                && items[i].startsWith(key + "="))
            {
                value = items[i].substring((key + "=").length());
                break;
            }
        }
        return value;
    }

    /**
     * 根据Key值获得对应的整数值数组
     * @param data 源字符串数据
     * @param key 指定的key值
     * @return 整型值数组
     */
    public static int[] getIntArrayValue(String data, String key)
    {
        // Each comma piece goes to Integer.parseInt, which throws NumberFormatException on
        // anything but a plain integer, spaces included. A missing key gives null.
        return parseIntArray(getValueByKey(data, key), ",");
    }

    /**
     * 根据Key值获得对应的字符串数组
     * @param data 源字符串数据
     * @param key 指定的key值
     * @return 字符串数组
     */
    public static String[] getStringArrayValue(String data, String key)
    {
        // The value is split on commas with empty pieces dropped; a missing key gives null.
        return splitByDelimiter(getValueByKey(data, key), ",");
    }

    /**
     * 根据标记拆分字符串并且格式化为整型数组
     * @param str 字符串
     * @param delimiter 标记字符串
     * @return 拆分后的整型数组
     */
    private static int[] parseIntArray(String str, String delimiter)
    {
        // Empty text gives null rather than an empty array.
        if (str == null || str.equals("")) return null;
        int[] args = null;
        String[] value = null;
        value = splitByDelimiter(str, delimiter);
        if (value != null)
        {
            args = new int[value.length];
            for (int i = 0; i < value.length; i++)
            {
                args[i] = Integer.parseInt(value[i]);
            }
        }
        return args;
    }

    /**
     * 整型数组尾部添加一个整型成员
     * @param src 源整型数组
     * @param data 被添加的成员数据
     * @return 添加后的数组
     */
    public static int[] appendInt(int[] src, int data)
    {
        // A new array one longer is always returned, so callers must keep the result. A null src
        // counts as empty.
        if (src == null)
        {
            int[] atmp = new int[1];
            atmp[atmp.length - 1] = data;
            return atmp;
        }
        else
        {
            int[] atmp = new int[src.length + 1];
            System.arraycopy(src, 0, atmp, 0, src.length);
            atmp[atmp.length - 1] = data;
            return atmp;
        }
    }

    /** 释放背景缓存 */
    public static void releaseBackBuffer()
    {
        // Clearing the reference lets the next createBackBuffer build a fresh buffer; System.gc
        // asks the VM to reclaim the old one now.
        backBuffer = null;
        System.gc();
    }

    /**
     * 快速创建背景缓存
     * @param g 绘制句柄
     * @param w 背景宽度
     * @param h 背景高度
     * @param color 背景颜色
     */
    public static void createBackBuffer(Graphics g, int w, int h, int color)
    {
        // Built only while backBuffer is null, so a new size or color needs releaseBackBuffer
        // first.
        if (backBuffer == null)
        {
            // Each side is a quarter plus the remainder: w 240 and h 320 give 60 by 80.
            // drawDialogFrame tiles that four by four to cover 240 by 320.
            backBuffer = Image.createImage(w / 4 + w % 4, h / 4 + h % 4);
            Graphics gimg = backBuffer.getGraphics();
            gimg.setColor(color);
            gimg.fillRect(0, 0, w, h);
            ImageFilter.setMaskColor(0xB1000000);
            backBuffer = ImageFilter.getInstance().apply(backBuffer);
        }
    }

    /**
     * 绘制对话框的边框
     * @param g 绘制句柄
     * @param tl 左上角边框图片
     * @param bl 左下角边框图片
     * @param tc 上横框图片
     * @param bc 下横框图片
     * @param lr 左右横框图片
     * @param x 对话框左上角X坐标
     * @param y 对话框左上角Y坐标
     * @param w 对话框宽度
     * @param h 对话框高度
     * @param padding_top 内容距对话框顶边距离
     * @param padding_lr 内容距对话框左右边距离
     * @param padding_down 内容距对话框底边距离
     * @param color 背景颜色，只有当background为false的时候有效
     * @param background 是否使用背景缓存
     */
    public static void drawDialogFrame(
        Graphics g,
        Image tl,
        Image bl,
        Image tc,
        Image bc,
        Image lr,
        int x,
        int y,
        int w,
        int h,
        int padding_top,
        int padding_lr,
        int padding_down,
        int color,
        boolean background)
    {
        // 系统背景
        if (background)
        {
            // With background set, nothing is filled unless createBackBuffer has run. The 4-by-4
            // tiling starts at the padded inner corner and sets no clip.
            if (backBuffer != null)
            {
                for (int i = 0; i < 4; i++)
                {
                    for (int j = 0; j < 4; j++)
                    {
                        g.drawImage(backBuffer,
                            x + padding_lr + i * backBuffer.getWidth(),
                            y + padding_top + j * backBuffer.getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        else
        {
            // The solid path clips to the frame and fills inside the paddings. The clip is reset
            // at the end.
            g.setClip(x, y, w, h);
            g.setColor(color);
            g.fillRect(x + padding_lr, y + padding_top, w - 2 * padding_lr, h - padding_top
                - padding_down);
        }

        // 绘制边框
        drawImage(g, tl, x, y, Graphics.LEFT | Graphics.TOP);
        // The top-right corner is the top-left image mirrored and anchored by its right edge at x
        // + w. The right side and bottom-right corner reuse left pieces the same way, and every
        // piece must be non-null because their sizes are read directly.
        drawImageRegion(g,
            tl,
            0,
            0,
            tl.getWidth(),
            tl.getHeight(),
            Sprite.TRANS_MIRROR,
            x + w,
            y,
            Graphics.TOP | Graphics.RIGHT);
        // Top and bottom tiles are drawn in pairs, from both ends toward the middle. With w 200
        // and a 20-pixel corner, (100-20)/4 + 2 gives 22 pairs, so 4-pixel tiles from each end run
        // past the centre.
        int top_c_count = ((((w >> 1) - tl.getWidth()) >> 2) + 2);
        // Side tiles fill the height between corners in 4-pixel steps; h 160 with 20-pixel corners
        // gives 30.
        int lr_count = (h - tl.getHeight() - bl.getHeight()) >> 2;
        for (int i = 0; i < top_c_count; i++)
        {
            // The top edge sits padding_top below y, not at y.
            drawImage(g,
                tc,
                x + tl.getWidth() + i * tc.getWidth(),
                y + padding_top,
                Graphics.TOP | Graphics.LEFT);
            g.drawRegion(tc,
                0,
                0,
                tc.getWidth(),
                tc.getHeight(),
                Sprite.TRANS_NONE,
                x + w - tl.getWidth() - i * tc.getWidth(),
                y + padding_top,
                Graphics.TOP | Graphics.RIGHT);

            // The bottom edge sits at y + h + padding_down, below the frame height.
            drawImageRegion(g,
                bc,
                0,
                0,
                bc.getWidth(),
                bc.getHeight(),
                Sprite.TRANS_NONE,
                x + bl.getWidth() + i * bc.getWidth(),
                y + h + padding_down,
                Graphics.TOP | Graphics.LEFT);
            drawImageRegion(g,
                bc,
                0,
                0,
                bc.getWidth(),
                bc.getHeight(),
                Sprite.TRANS_NONE,
                x + w - bl.getWidth() - i * bc.getWidth(),
                y + h + padding_down,
                Graphics.TOP | Graphics.RIGHT);
        }
        for (int i = 0; i < lr_count; i++)
        {
            drawImageRegion(g,
                lr,
                0,
                0,
                lr.getWidth(),
                lr.getHeight(),
                Sprite.TRANS_NONE,
                x + padding_lr,
                y + tl.getHeight() + i * lr.getHeight(),
                Graphics.TOP | Graphics.LEFT);
            // The right side is the left image mirrored, anchored by its right edge at x + w -
            // padding_lr.
            drawImageRegion(g,
                lr,
                0,
                0,
                lr.getWidth(),
                lr.getHeight(),
                Sprite.TRANS_MIRROR,
                x + w - padding_lr,
                y + tl.getHeight() + i * lr.getHeight(),
                Graphics.TOP | Graphics.RIGHT);
        }
        // The bottom corners start right after the last side tile, so they follow lr_count rather
        // than h.
        drawImageRegion(g,
            bl,
            0,
            0,
            bl.getWidth(),
            bl.getHeight(),
            Sprite.TRANS_NONE,
            x,
            y + tl.getHeight() + lr_count * lr.getHeight(),
            Graphics.TOP | Graphics.LEFT);
        drawImageRegion(g,
            bl,
            0,
            0,
            bl.getWidth(),
            bl.getHeight(),
            Sprite.TRANS_MIRROR,
            x + w,
            y + tl.getHeight() + lr_count * lr.getHeight(),
            Graphics.TOP | Graphics.RIGHT);
        // The clip is reset to the 240 by 320 screen, whichever path ran.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 绘制描边的字符串
     * @param g 绘制句柄
     * @param str 字符串
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     * @param color 字体颜色
     * @param bordercolor 边框颜色
     * @param anchor 参考点 20:左上 24:右上 40:右下 36:左下 1:水平居中
     */
    public static void drawOutlinedString(
        Graphics g,
        String str,
        int x,
        int y,
        int color,
        int bordercolor,
        int anchor)
    {
        // The border color is drawn at all eight one-pixel neighbours first, then the main color
        // on top. g is left set to color.
        g.setColor(bordercolor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x, y - 1, anchor);

        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.drawString(str, x, y + 1, anchor);

        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * 绘制指定的整数
     * @param g 绘制句柄
     * @param number 整数
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     * @param digit 数字图片
     * @param w 数字图片宽度
     * @param h 数字图片高度
     * @param anchor 对齐方式 4:左对齐 8:右对齐 1:水平居中
     */
    public static void drawNumber(
        Graphics g,
        int number,
        int x,
        int y,
        Image digit,
        int w,
        int h,
        int anchor)
    {
        // Counts decimal digits: 307 gives 3, and any value below 10, negatives included, gives 1.
        int tmp = number;
        byte count = 1;
        while (tmp > 9)
        {
            tmp /= 10;
            count++;
        }
        byte subNo = 0;
        tmp = number;
        // The shared buffer is made on first use and replaced with one twice as long when a number
        // has more digits than it holds.
        if (digitBuffer == null) digitBuffer = new byte[10]; // 默认缓存十位数字

        if (count > digitBuffer.length)
            digitBuffer = new byte[digitBuffer.length * 2];
        // Filling from the last index stores the most significant digit first: 307 becomes 3, 0,
        // 7.
        subNo = (byte) (count - 1);
        for (int i = 0; i < count; i++)
        {
            digitBuffer[subNo--] = (byte) (tmp % 10);
            tmp /= 10;
        }
        for (int i = 0; i < count; i++)
        {
            subNo = digitBuffer[i];
            // Entries outside 0–9 are skipped; this includes the negative remainder a negative
            // number leaves.
            if (subNo < 0 || subNo > 9) continue; // 如果不是数字，略过
            // left
            if ((anchor & Graphics.LEFT) == Graphics.LEFT)
            {
                // digit is a strip holding digit n at x = n*w. LEFT starts at x: 307 with w 8 and
                // x 100 draws at 100, 108, 116.
                g.drawRegion(digit, subNo * w, 0, w, h, 0, x + i * w, y, Graphics.TOP
                    | Graphics.LEFT);
            }
            // right
            else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            {
                // RIGHT ends at x: the same example draws at 76, 84, 92.
                g.drawRegion(digit, subNo * w, 0, w, h, 0, x - (count - i) * w, y, Graphics.TOP
                    | Graphics.LEFT);
            }
            // center
            else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            {
                // HCENTER centres on x at 100 - 12 + i*8, giving 88, 96, 104. LEFT is tested
                // first, and an anchor with none of the three bits draws nothing.
                g.drawRegion(digit, subNo * w, 0, w, h, 0, x - count * w / 2 + i * w, y,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** 当前系统字体 */
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    /** 当前系统字体高度 */
    public static int fontHeight = smallFont.getHeight();
    /** 系统随机数 */
    private static Random random = new Random(System.currentTimeMillis());
    /** 数字位缓存 */
    public static byte[] digitBuffer = null;
    /** 背景缓存图片 */
    public static Image backBuffer = null;
}
