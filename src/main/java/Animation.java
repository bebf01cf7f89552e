import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet, and with index 75 the font. There is no art: every part of a frame is drawn as
 * a filled rectangle in the sheet's current palette colour, and text uses the host Font.
 *
 * An animation is a list of steps (frame id, duration in ms, offset x/y, flags). A frame id
 * owns parts, rectangles {x, y, w, h} relative to the unit's anchor. An animation id the sheet
 * does not define plays defaultSteps steps of frame id = animation id, and a frame id the sheet
 * does not define has one part, the default box. Flags: 1 mirror X, 2 mirror Y, 4 quarter turn.
 *
 * Sheet text, one entry a line, '#' starts a comment, numbers are decimal:
 *   pal RRGGBB ...                     up to 4 flat colours in hex, one per palette
 *   box x y w h [steps [ms]]           default frame, and the step count and ms of an undefined animation
 *   frame id [x y w h]...              parts of a frame id; no rectangles = a frame with no parts
 *   anim id step...                    step = frameId[:ms[:offsetX:offsetY[:flags]]]
 */
final class Animation {
    /**
     * Each step takes five ints in this order: frame id, ms, offset x, offset y, flags. Every step
     * index is a multiple of this.
     */
    private static final int STEP_SIZE = 5;
    /**
     * Set when the class loads. currentTime subtracts it so the int stays small; the cast to int
     * wraps after about 24.8 days of uptime.
     */
    private static final long START_TIME = System.currentTimeMillis();
    private static Font textFont;

    /**
     * One grey colour until a pal line is read. A pal line always brings at least one colour, so
     * colors is never empty and color() can take a modulo.
     */
    private int[] colors = {0xC0C0C0};
    private int palette;
    private int boxX = -8;
    private int boxY = -16;
    private int boxW = 16;
    private int boxH = 16;
    private int defaultSteps = 1;
    private int defaultTime = 50;
    // frames[id] = 4 shorts per part; null = the default box.
    private short[][] frames = new short[0][];
    // anims[id] = STEP_SIZE ints per step (frame id, ms, offsetX, offsetY, flags); null = default.
    private int[][] anims = new int[0][];
    /**
     * Scratch rectangle shared by getFrameRect, draw and drawFrame. Its contents are overwritten
     * by the next call, so no caller may keep it.
     */
    private final int[] work = new int[4];

    Animation() {
    }

    /** Milliseconds since the class was loaded; small enough that adding to it stays in range. */
    static int currentTime() {
        return (int) (System.currentTimeMillis() - START_TIME);
    }

    /** Reads a sheet resource. A missing resource, or one with no sheet line, changes nothing. */
    void load(String resourceName) {
        if (resourceName == null) {
            return;
        }
        String text;
        try {
            InputStream in = getClass().getResourceAsStream(resourceName);
            if (in == null) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; ++i) {
                    // Each byte becomes one char, so only ASCII is read as intended; multi-byte
                    // characters arrive as several chars, which are harmless inside comments.
                    sb.append((char) (buf[i] & 0xFF));
                }
            }
            in.close();
            text = sb.toString();
        } catch (Exception e) {
            return;
        }
        // Parsing runs outside the try block, so only reading errors are swallowed here; bad
        // numbers are handled line by line in parse.
        parse(text);
    }

    /**
     * Builds the new tables in locals and commits them only if at least one line was understood.
     * Frames and animations are then replaced as a whole, not merged; colours and the box change
     * only when their lines are present.
     */
    private void parse(String text) {
        int[] newColors = null;
        int[] box = null;
        short[][] newFrames = new short[0][];
        int[][] newAnims = new int[0][];
        boolean any = false;
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            int eol = text.indexOf('\n', pos);
            if (eol < 0) {
                eol = len;
            }
            String line = text.substring(pos, eol);
            pos = eol + 1;
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            String[] tok = tokens(line);
            if (tok.length == 0) {
                continue;
            }
            String key = tok[0];
            try {
                if (key.equals("pal")) {
                    // At most 4 colours are taken and any extra are ignored. A bare "pal" line
                    // changes nothing.
                    int count = Math.min(4, tok.length - 1);
                    if (count > 0) {
                        newColors = new int[count];
                        for (int i = 0; i < count; ++i) {
                            // Parsed as a long so that values up to FFFFFFFF fit before the cast;
                            // Integer.parseInt would reject them in base 16.
                            newColors[i] = (int) Long.parseLong(tok[i + 1], 16);
                        }
                        any = true;
                    }
                } else if (key.equals("box") && tok.length >= 5) {
                    // Missing step count and ms default to 1 and 50, and both are later raised to
                    // at least 1.
                    box = new int[]{Integer.parseInt(tok[1]), Integer.parseInt(tok[2]),
                            Integer.parseInt(tok[3]), Integer.parseInt(tok[4]),
                            tok.length > 5 ? Integer.parseInt(tok[5]) : 1,
                            tok.length > 6 ? Integer.parseInt(tok[6]) : 50};
                    any = true;
                } else if (key.equals("frame") && tok.length >= 2) {
                    int id = Integer.parseInt(tok[1]);
                    // Tokens left over after whole groups of four are ignored. For example, "frame
                    // 3 1 2 3 4 5" gives one part, and "frame 3" gives a frame with no parts.
                    int parts = (tok.length - 2) / 4;
                    short[] data = new short[parts * 4];
                    for (int i = 0; i < data.length; ++i) {
                        // Values outside the short range wrap.
                        data[i] = (short) Integer.parseInt(tok[i + 2]);
                    }
                    // Negative ids are parsed but dropped. A later line with the same id replaces
                    // the earlier one.
                    if (id >= 0) {
                        if (id >= newFrames.length) {
                            // Grows to exactly id + 1. Ids with no line stay null and so use the
                            // default box; a large id allocates that many slots.
                            short[][] bigger = new short[id + 1][];
                            System.arraycopy(newFrames, 0, bigger, 0, newFrames.length);
                            newFrames = bigger;
                        }
                        newFrames[id] = data;
                        any = true;
                    }
                } else if (key.equals("anim") && tok.length >= 3) {
                    int id = Integer.parseInt(tok[1]);
                    int steps = tok.length - 2;
                    int[] data = new int[steps * STEP_SIZE];
                    for (int s = 0; s < steps; ++s) {
                        // One bad step throws NumberFormatException, and the whole anim line is
                        // dropped.
                        parseStep(tok[s + 2], data, s * STEP_SIZE);
                    }
                    if (id >= 0) {
                        if (id >= newAnims.length) {
                            int[][] bigger = new int[id + 1][];
                            System.arraycopy(newAnims, 0, bigger, 0, newAnims.length);
                            newAnims = bigger;
                        }
                        newAnims[id] = data;
                        any = true;
                    }
                }
            } catch (NumberFormatException e) {
                // A malformed line is skipped.
            }
        }
        if (!any) {
            return;
        }
        if (newColors != null) {
            colors = newColors;
        }
        if (box != null) {
            boxX = box[0];
            boxY = box[1];
            boxW = box[2];
            boxH = box[3];
            // Kept at 1 or more, so stepCount and stepTime are never 0 for an undefined animation.
            defaultSteps = Math.max(1, box[4]);
            defaultTime = Math.max(1, box[5]);
        }
        frames = newFrames;
        anims = newAnims;
        // Any successful reload starts again at palette 0.
        palette = 0;
    }

    // step = frameId[:ms[:offsetX:offsetY[:flags]]]
    private static void parseStep(String s, int[] out, int at) {
        // The ms default is 50; the other fields stay 0 because the array is new. Example:
        // "7:100:-2:0:1" gives {7, 100, -2, 0, 1}, and "7" gives {7, 50, 0, 0, 0}. An empty field
        // such as "7::3" throws NumberFormatException. Fields after the fifth are ignored.
        out[at + 1] = 50;
        int field = 0;
        int start = 0;
        for (int i = 0; i <= s.length() && field < STEP_SIZE; ++i) {
            if (i == s.length() || s.charAt(i) == ':') {
                out[at + field] = Integer.parseInt(s.substring(start, i));
                ++field;
                start = i + 1;
            }
        }
    }

    /** The blank-separated words of a line; GameCanvas reads its level lines with it too. */
    static String[] tokens(String line) {
        int count = 0;
        String[] out = new String[8];
        int i = 0;
        int n = line.length();
        while (i < n) {
            // Every char up to and including ' ' separates words, so tabs and a trailing '\r'
            // vanish.
            while (i < n && line.charAt(i) <= ' ') {
                ++i;
            }
            int start = i;
            while (i < n && line.charAt(i) > ' ') {
                ++i;
            }
            if (i > start) {
                if (count == out.length) {
                    String[] bigger = new String[count * 2];
                    System.arraycopy(out, 0, bigger, 0, count);
                    out = bigger;
                }
                out[count++] = line.substring(start, i);
            }
        }
        String[] result = new String[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    // ---- steps and frames ----

    private int[] steps(int anim) {
        return anim >= 0 && anim < anims.length ? anims[anim] : null;
    }

    /** Number of steps of an animation (at least 1). Used by Animator. */
    int stepCount(int anim) {
        int[] s = steps(anim);
        // An anim line needs at least one step, so a defined animation also has 1 step or more.
        return s == null ? defaultSteps : s.length / STEP_SIZE;
    }

    /** Duration in ms of a step at the normal speed. Used by Animator. */
    int stepTime(int anim, int frame) {
        int[] s = steps(anim);
        if (s == null) {
            return defaultTime;
        }
        return s[stepIndex(s, frame) + 1];
    }

    private static int stepIndex(int[] s, int frame) {
        // Out-of-range steps are clamped to the first or last step instead of throwing.
        int count = s.length / STEP_SIZE;
        if (frame < 0) {
            frame = 0;
        } else if (frame >= count) {
            frame = count - 1;
        }
        return frame * STEP_SIZE;
    }

    /** Frame id of step frame of animation anim; an undefined animation shows frame id = anim. */
    int getFrameId(int anim, int frame) {
        int[] s = steps(anim);
        return s == null ? anim : s[stepIndex(s, frame)];
    }

    int partCount(int frameId) {
        short[] f = frameId >= 0 && frameId < frames.length ? frames[frameId] : null;
        // An undefined frame has one part, the default box; a frame defined with no rectangles has
        // 0 parts.
        return f == null ? 1 : f.length / 4;
    }

    // Fills r = {x, y, w, h} with the untransformed part; false if the part does not exist.
    private boolean rawPart(int frameId, int part, int[] r) {
        short[] f = frameId >= 0 && frameId < frames.length ? frames[frameId] : null;
        if (f == null) {
            if (part != 0) {
                return false;
            }
            r[0] = boxX;
            r[1] = boxY;
            r[2] = boxW;
            r[3] = boxH;
            return true;
        }
        if (part < 0 || part * 4 >= f.length) {
            return false;
        }
        r[0] = f[part * 4];
        r[1] = f[part * 4 + 1];
        r[2] = f[part * 4 + 2];
        r[3] = f[part * 4 + 3];
        return true;
    }

    // Quarter turn maps (x, y) to (-y, x); then the mirrors flip about the anchor.
    private static void transform(int[] r, int flags) {
        if ((flags & 4) != 0) {
            int x = r[0];
            r[0] = -(r[1] + r[3]);
            r[1] = x;
            int w = r[2];
            r[2] = r[3];
            r[3] = w;
        }
        if ((flags & 1) != 0) {
            r[0] = -(r[0] + r[2]);
        }
        if ((flags & 2) != 0) {
            r[1] = -(r[1] + r[3]);
        }
    }

    /** box = {x, y, w, h} of the part, transformed by flags (step offset and step turn not applied). */
    void getPartRect(int anim, int frame, int part, int[] box, int flags) {
        if (!rawPart(getFrameId(anim, frame), part, box)) {
            box[0] = box[1] = box[2] = box[3] = 0;
            return;
        }
        transform(box, flags);
    }

    // A part as placed by its step: step quarter turn, unit flags, then the offset mirrored with the unit.
    private boolean placedPart(int anim, int frame, int part, int[] r, int flags) {
        if (!rawPart(getFrameId(anim, frame), part, r)) {
            return false;
        }
        // Only the turn bit of the step's flags is used here. It is applied before the unit's
        // flags so that a mirrored unit mirrors the turned part.
        transform(r, frameFlags(anim, frame) & 4);
        transform(r, flags);
        int ox = frameOffsetX(anim, frame);
        int oy = frameOffsetY(anim, frame);
        // The offset flips with the unit, so a mirrored unit's step moves the other way.
        r[0] += (flags & 1) != 0 ? -ox : ox;
        r[1] += (flags & 2) != 0 ? -oy : oy;
        return true;
    }

    /** box = {left, top, right, bottom} of the whole step, transformed and moved by (x, y). */
    void getFrameRect(int[] box, int anim, int frame, int x, int y, int flags) {
        int[] r = work;
        int count = partCount(getFrameId(anim, frame));
        int l = 0;
        int t = 0;
        int rt = 0;
        int b = 0;
        // With no parts, the loop never runs and the result is the point (x, y) repeated twice.
        // Part 0 seeds all four edges.
        for (int i = 0; i < count; ++i) {
            placedPart(anim, frame, i, r, flags);
            if (i == 0 || r[0] < l) {
                l = r[0];
            }
            if (i == 0 || r[1] < t) {
                t = r[1];
            }
            if (i == 0 || r[0] + r[2] > rt) {
                rt = r[0] + r[2];
            }
            if (i == 0 || r[1] + r[3] > b) {
                b = r[1] + r[3];
            }
        }
        box[0] = l + x;
        box[1] = t + y;
        box[2] = rt + x;
        box[3] = b + y;
    }

    int frameFlags(int anim, int frame) {
        int[] s = steps(anim);
        return s == null ? 0 : s[stepIndex(s, frame) + 4];
    }

    int frameOffsetX(int anim, int frame) {
        int[] s = steps(anim);
        return s == null ? 0 : s[stepIndex(s, frame) + 2];
    }

    int frameOffsetY(int anim, int frame) {
        int[] s = steps(anim);
        return s == null ? 0 : s[stepIndex(s, frame) + 3];
    }

    // ---- palette ----

    int getPalette() {
        return palette;
    }

    void setPalette(int p) {
        palette = p;
    }

    private int color() {
        // A negative palette uses colour 0; larger values wrap. For example, palette 5 with 4
        // colours draws colour 1.
        int p = palette < 0 ? 0 : palette;
        return colors[p % colors.length];
    }

    // ---- drawing ----

    /** Draws step frame of anim at screen (x, y). The last two arguments are an extra offset. */
    void draw(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        // Animator passes -1 for nothing playing.
        if (g == null || anim < 0) {
            return;
        }
        int[] r = work;
        g.setColor(color());
        int count = partCount(getFrameId(anim, frame));
        for (int i = 0; i < count; ++i) {
            if (placedPart(anim, frame, i, r, flags)) {
                g.fillRect(x + dx + r[0], y + dy + r[1], r[2], r[3]);
            }
        }
    }

    /**
     * Draws a frame id directly: no step, step offset or step turn is involved.
     */
    void drawFrame(Graphics g, int frameId, int x, int y, int flags) {
        if (g == null) {
            return;
        }
        int[] r = work;
        g.setColor(color());
        int count = partCount(frameId);
        for (int i = 0; i < count; ++i) {
            if (rawPart(frameId, i, r)) {
                transform(r, flags);
                g.fillRect(x + r[0], y + r[1], r[2], r[3]);
            }
        }
    }

    // ---- text ----

    private static Font font() {
        if (textFont == null) {
            // Created on first use and shared by every sheet.
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        return textFont;
    }

    /**
     * Splits text into lines no wider than maxWidth (0 or less: no wrapping), breaking at spaces
     * and at '\n'. Result: [0] = line count, then {start, end, width} per line. maxLines -1 = no limit.
     */
    short[] wrapText(String text, int maxWidth, int maxLines) {
        if (text == null || text.length() == 0) {
            // Empty or null text gives {0}, meaning zero lines.
            return new short[1];
        }
        Font f = font();
        short[] out = new short[1 + 3 * 8];
        int count = 0;
        int n = text.length();
        int pos = 0;
        while (pos < n) {
            if (maxLines >= 0 && count >= maxLines) {
                break;
            }
            int paraEnd = text.indexOf('\n', pos);
            if (paraEnd < 0) {
                paraEnd = n;
            }
            int end = paraEnd;
            // The scan below starts one char past pos, so every line takes at least one char even
            // if that char is wider than maxWidth; this keeps the loop moving. It then breaks at
            // the last space up to the first char that does not fit, or mid-word if the line has
            // no space.
            if (maxWidth > 0 && f.substringWidth(text, pos, paraEnd - pos) > maxWidth) {
                // The longest prefix that fits, then back up to the last space in it.
                int fit = pos + 1;
                while (fit < paraEnd && f.substringWidth(text, pos, fit + 1 - pos) <= maxWidth) {
                    ++fit;
                }
                end = fit;
                for (int i = Math.min(fit, paraEnd - 1); i > pos; --i) {
                    if (text.charAt(i) == ' ') {
                        end = i;
                        break;
                    }
                }
            }
            int trimmed = end;
            // Trailing spaces are left out of the stored end and width but still consumed through
            // end.
            while (trimmed > pos && text.charAt(trimmed - 1) == ' ') {
                --trimmed;
            }
            if (1 + 3 * (count + 1) > out.length) {
                short[] bigger = new short[out.length * 2];
                System.arraycopy(out, 0, bigger, 0, out.length);
                out = bigger;
            }
            // Stored as shorts, so offsets above 32767 wrap.
            out[1 + 3 * count] = (short) pos;
            out[2 + 3 * count] = (short) trimmed;
            out[3 + 3 * count] = (short) f.substringWidth(text, pos, trimmed - pos);
            ++count;
            pos = end;
            // A hard break consumes exactly one '\n', so "a\n\nb" gives three lines, the middle
            // one empty. Leading spaces are skipped only after a soft break.
            if (pos < n && text.charAt(pos) == '\n') {
                ++pos;
            } else {
                while (pos < n && text.charAt(pos) == ' ') {
                    ++pos;
                }
            }
        }
        short[] result = new short[1 + 3 * count];
        System.arraycopy(out, 0, result, 0, result.length);
        result[0] = (short) count;
        return result;
    }

    /** Draws one string with a MIDP anchor (VCENTER is turned into TOP, moved up by half a line). */
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (g == null || text == null) {
            return;
        }
        Font f = font();
        g.setFont(f);
        g.setColor(color());
        // MIDP drawString rejects VCENTER, so it is replaced by TOP with y moved up half a line.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= f.getHeight() / 2;
        }
        // MIDP rejects an anchor that names only one axis; the missing axis is added here.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        } else if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        } else if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws lines firstLine .. firstLine+maxLines-1 of a wrapText result, centred on x, the first
     * top at y and lineH apart. Characters at or after charLimit are not drawn (-1 = all).
     */
    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int firstLine, int maxLines, int lineH, int charLimit) {
        if (g == null || text == null || lines == null) {
            return;
        }
        Font f = font();
        g.setFont(f);
        g.setColor(color());
        int count = lines[0];
        // last is exclusive. With maxLines -1, every line from firstLine on is drawn.
        int last = maxLines < 0 ? count : Math.min(count, firstLine + maxLines);
        for (int i = Math.max(0, firstLine); i < last; ++i) {
            int start = lines[1 + 3 * i];
            int end = lines[2 + 3 * i];
            // charLimit counts from the start of the whole text, so raising it each frame reveals
            // the text line by line.
            if (charLimit >= 0 && end > charLimit) {
                end = charLimit;
            }
            // Guards against a lines table made for a longer string.
            if (end > text.length()) {
                end = text.length();
            }
            if (end <= start) {
                continue;
            }
            // The left edge is that of the whole line, so a partly drawn line does not move.
            g.drawSubstring(text, start, end - start, x - lines[3 + 3 * i] / 2, y + (i - firstLine) * lineH,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
