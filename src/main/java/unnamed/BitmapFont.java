package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public int lineHeight;
    private byte[] glyphWidth;
    private short[] glyphX;
    private short[] glyphY;
    private short charSpacing;
    private int framesMax;
    public int imageIndex;
    public String[] strings;
    public boolean[] needsEscape;
    public String charMap;
    public boolean loaded;
    public int currentIndex = -1;
    public int spaceWidth;
    public int nbspWidth;
    public int alignFlags = 4;
    public int savedAlignFlags;
    public static int maxLines;
    private static StringBuffer[] buffers;
    private static int[] bytes;
    public static StringBuffer sharedBuffer;
    private static int[] lineState;
    private static int[] pairResult;
    private static int[] fragmentState;
    private static int[] layoutResult;

    // Result layout: [entry count, start, width, start, width, ...]
    private int[] wrapLines(boolean newArray, StringBuffer text, int maxWidth, int linesPerEntry, int maxEntries, int start) {
        if(maxWidth <= 0) {
            maxWidth = Integer.MAX_VALUE;
        }

        bytes[0] = start;
        int resultIndex = 0 + 1;
        int count = 0;
        int[] pair = null;

        int index;
        int[] result;
        while(linesPerEntry > 0 && count < maxEntries) {
            int limit;
            if(maxWidth <= 0) {
                limit = Integer.MAX_VALUE;
            } else {
                limit = maxWidth;
            }

            int lineLimit = linesPerEntry * 1;
            int lineCount = 0;
            int entryWidth = 0;

            while(true) {
                if(start >= text.length()) {
                    pairResult[0] = -1;
                    pairResult[1] = entryWidth;
                    pair = pairResult;
                    break;
                }

                if(text.charAt(start) == '\n' && linesPerEntry > 1 && lineCount % linesPerEntry == 0) {
                    ++start;
                }

                if(lineCount >= lineLimit) {
                    pairResult[0] = start;
                    pairResult[1] = entryWidth;
                    pair = pairResult;
                    break;
                }

                this.measureLine(fragmentState, limit, text, start);
                if(lineCount < lineLimit || linesPerEntry == 1) {
                    if(fragmentState[3] > entryWidth) {
                        entryWidth = fragmentState[3];
                    }

                    start = fragmentState[2];
                }

                ++lineCount;
            }

            start = pair[0];
            if(start < 0) {
                break;
            }

            ++count;
            bytes[resultIndex++] = pair[1];
            bytes[resultIndex++] = start;
        }

        bytes[resultIndex++] = pair[1];
        if(newArray) {
            result = new int[resultIndex + 1];
        } else {
            result = layoutResult;
        }

        result[0] = resultIndex >> 1;

        for(index = 0; index < resultIndex; ++index) {
            result[index + 1] = bytes[index];
        }

        return result;
    }

    // Measures one line from start; result holds [start, end, next, width, break type, height].
    private void measureLine(int[] result, int maxWidth, StringBuffer text, int start) {
        if(maxWidth <= 0) {
            maxWidth = Integer.MAX_VALUE;
        }

        int trailing = 0;
        int breakType = -1;
        int pos = start;
        int pendingSpace = 0;
        int totalWidth = 0;
        result[5] = this.lineHeight;
        int fragmentCount = 0;
        int prevTrailing;
        int prevBreakType;
        int lineWidth;

        fragments:
        while(true) {
            prevTrailing = trailing;
            int widthBefore = totalWidth;
            prevBreakType = breakType;
            if(pos >= text.length() || pos < 0) {
                lineWidth = widthBefore;
                break;
            }

            int accepted = 0;
            int[] fragment = lineState;
            int fragmentLimit;
            if(maxWidth <= 0) {
                fragmentLimit = Integer.MAX_VALUE;
            } else {
                fragmentLimit = maxWidth;
            }

            int charCount = 0;
            fragment[4] = this.lineHeight;
            int scan = pos;
            int fragmentWidth = 0;
            fragment[3] = 0;

            while(true) {
                if(scan < text.length()) {
                    fragment[2] = fragmentWidth;
                    if(charCount > 0) {
                        fragmentWidth += this.charSpacing;
                    }

                    ++charCount;
                    char ch = text.charAt(scan);
                    if(ch == '\u0002') {
                        scan = scan + 1 + 1;
                        ++scan;
                        continue;
                    }

                    int glyph = this.charMap.indexOf(ch);
                    if(glyph < 0) {
                        ++scan;
                        continue;
                    }

                    fragmentWidth += this.glyphWidth[glyph];
                    if(ch == '\n') {
                        fragment[3] = 4;
                    } else if(" \u200b".indexOf(ch) >= 0) {
                        if(0 == 0) {
                            fragment[3] = 0;
                        } else {
                            fragment[3] = 1;
                        }
                    } else if("".indexOf(ch) >= 0) {
                        fragment[3] = 1;
                    } else if("".indexOf(ch) >= 0) {
                        fragment[3] = 2;
                    } else {
                        if(fragmentWidth <= fragmentLimit) {
                            fragment[3] = 1;
                            ++scan;
                            continue;
                        }

                        if(fragmentWidth <= fragmentLimit) {
                            ++scan;
                            continue;
                        }

                        if(scan > pos) {
                            fragmentWidth = fragmentWidth - this.glyphWidth[glyph] - 0;
                            --scan;
                            if(charCount > 0) {
                                fragmentWidth -= this.charSpacing;
                            }
                        } else {
                            fragment[3] = 1;
                        }
                    }
                }

                fragment[0] = scan;
                fragment[1] = fragmentWidth;
                if(scan == text.length()) {
                    fragment[3] = 5;
                    fragment[2] = fragmentWidth;
                }

                ++fragmentCount;
                int fragmentEnd = lineState[0];
                breakType = lineState[3];
                // Skip leading spaces
                if(0 == 0 && fragmentEnd == start && breakType == 0) {
                    ++pos;
                    totalWidth = widthBefore;
                    breakType = prevBreakType;
                    trailing = prevTrailing;
                    ++start;
                    continue fragments;
                }

                int fragmentFullWidth = lineState[1];
                totalWidth = widthBefore + fragmentFullWidth + 0;
                int fragmentBreakWidth = lineState[2];
                trailing = fragmentFullWidth - fragmentBreakWidth;
                lineWidth = widthBefore + fragmentBreakWidth + 0;
                if(widthBefore > 0) {
                    totalWidth += this.charSpacing;
                    lineWidth += this.charSpacing;
                }

                if(breakType != 4) {
                    if(breakType != 0) {
                        if(breakType != 1) {
                            if(breakType != 2) {
                                if(breakType == 5) {
                                    if(lineWidth > maxWidth && fragmentCount != 1) {
                                        lineWidth = widthBefore;
                                        break;
                                    }

                                    pendingSpace = 0;
                                    pos = fragmentEnd;
                                    break;
                                }

                                totalWidth = widthBefore;
                            } else {
                                if(totalWidth > maxWidth) {
                                    if(lineWidth > maxWidth && fragmentCount != 1) {
                                        lineWidth = widthBefore;
                                        break;
                                    }

                                    pendingSpace = 0;
                                    pos = fragmentEnd + 1;
                                    break;
                                }

                                accepted = 1;
                                pendingSpace = 0;
                                pos = fragmentEnd + 1;
                            }
                        } else {
                            if(totalWidth > maxWidth && fragmentCount != 1) {
                                lineWidth = widthBefore;
                                break;
                            }

                            pos = fragmentEnd + 1;
                            accepted = 1;
                            pendingSpace = 0;
                        }
                    } else {
                        if(totalWidth > maxWidth) {
                            if(lineWidth > maxWidth && fragmentCount != 1) {
                                lineWidth = widthBefore;
                                break;
                            }

                            pos = fragmentEnd + 1;
                            pendingSpace = 0;
                            break;
                        }

                        accepted = 1;
                        if(prevBreakType == 0 && fragmentEnd == pos) {
                            pendingSpace += trailing;
                        } else {
                            pendingSpace = trailing;
                        }

                        pos = fragmentEnd + 1;
                    }

                    if(accepted != 0 && lineState[4] > result[5]) {
                        result[5] = lineState[4];
                    }

                    continue fragments;
                }

                if(lineWidth <= maxWidth) {
                    if(lineState[4] > result[5]) {
                        result[5] = lineState[4];
                    }

                    pos = fragmentEnd + 1;
                    widthBefore = lineWidth;
                }

                lineWidth = widthBefore;
                pendingSpace = 0;
                break;
            }

            break;
        }

        if(prevBreakType == 0) {
            lineWidth -= pendingSpace;
        }

        result[4] = prevBreakType;
        result[0] = start;
        result[2] = pos;
        switch(prevBreakType) {
        case 0:
        case 4:
            result[1] = pos;
            break;
        default:
            result[1] = pos;
            break;
        }

        result[3] = lineWidth + 0;
        if(prevBreakType == 3) {
            result[3] += prevTrailing;
        }
    }

    public final void drawStringAligned(Graphics graphics, int x, int y, StringBuffer text) {
        int screenWidth = GameCanvas.screenWidth;
        int offset;
        if((this.alignFlags & 1) == 0) {
            offset = x;
        } else {
            offset = 0;
        }

        this.drawText(graphics, x, y, screenWidth - offset, text, 0);
    }

    // '\u0001' plus an index below 10 is replaced by that buffer's text; '\u0002' skips the next two chars.
    private static boolean expandEscapes(StringBuffer text) {
        boolean expanded = false;

        for(int pos = 0; pos < text.length(); ++pos) {
            char ch = text.charAt(pos);
            if(ch == '\u0002') {
                pos = pos + 1 + 1;
            }

            if(ch == '\u0001') {
                int argPos = pos + 1;
                if(argPos >= text.length()) {
                    text.deleteCharAt(pos);
                    return expanded;
                }

                char slot = text.charAt(argPos);
                text.delete(pos, argPos + 1);
                if(slot < '\n') {
                    for(int index = BitmapFont.buffers[slot].length() - 1; index >= 0; --index) {
                        text.insert(pos, BitmapFont.buffers[slot].charAt(index));
                    }

                    pos += BitmapFont.buffers[slot].length();
                }

                // The loop steps on by one, so the character after the escape is checked too
                --pos;
                expanded = true;
            }
        }

        return expanded;
    }

    public final void restoreAlign() {
        this.alignFlags = this.savedAlignFlags;
    }

    public final int charAdvance(char ch) {
        if(this.loaded) {
            int glyph = this.charMap.indexOf(ch);
            return this.glyphWidth[glyph] + this.charSpacing;
        } else {
            return 0;
        }
    }

    public final void setAlign(int flags) {
        this.savedAlignFlags = this.alignFlags;
        this.alignFlags = flags;
    }

    public final int[] wrapText(boolean newArray, StringBuffer text, int maxWidth, int linesPerEntry, int start) {
        return this.wrapLines(newArray, text, maxWidth, linesPerEntry, Integer.MAX_VALUE, start);
    }

    public final String getString(int index) {
        if(this.loaded) {
            BitmapFont.sharedBuffer.setLength(0);
            BitmapFont.sharedBuffer.append(this.strings[index]);
            expandEscapes(BitmapFont.sharedBuffer);
            return BitmapFont.sharedBuffer.toString();
        } else {
            return null;
        }
    }

    public final int getStringWidth(int index) {
        if(this.loaded) {
            BitmapFont.sharedBuffer.setLength(0);
            BitmapFont.sharedBuffer.append(this.strings[index]);
            if(this.needsEscape[index]) {
                expandEscapes(BitmapFont.sharedBuffer);
            }

            return this.measureWidth(BitmapFont.sharedBuffer);
        } else {
            return 0;
        }
    }

    public final void drawAligned(Graphics graphics, int x, int y, int index) {
        int screenWidth = GameCanvas.screenWidth;
        int offset;
        if((this.alignFlags & 1) != 0) {
            offset = 0;
        } else {
            offset = x;
        }

        this.drawIndexed(graphics, x, y, screenWidth - offset, index, 0);
    }

    public final int[] wrapIndexed(boolean newArray, int index, int maxWidth, int linesPerEntry, int start) {
        if(this.loaded) {
            BitmapFont.sharedBuffer.setLength(0);
            BitmapFont.sharedBuffer.append(this.strings[index]);
            if(this.needsEscape[index]) {
                expandEscapes(BitmapFont.sharedBuffer);
            }

            return this.wrapLines(newArray, BitmapFont.sharedBuffer, maxWidth, linesPerEntry, Integer.MAX_VALUE, start);
        } else {
            return null;
        }
    }

    public final void drawIndexed(Graphics graphics, int x, int y, int maxWidth, int index, int start) {
        if(this.loaded) {
            BitmapFont.sharedBuffer.setLength(0);
            BitmapFont.sharedBuffer.append(this.strings[index]);
            if(this.needsEscape[index]) {
                expandEscapes(BitmapFont.sharedBuffer);
            }

            this.drawText(graphics, x, y, maxWidth, BitmapFont.sharedBuffer, start);
        }
    }

    public final int measureWidth(StringBuffer text) {
        int[] result = new int[6];
        this.measureLine(result, 0, text, 0);
        return result[3];
    }

    public final void drawText(Graphics graphics, int x, int y, int maxWidth, StringBuffer text, int start) {
        int[] lines = this.wrapLines(false, text, maxWidth, 1, Integer.MAX_VALUE, start);
        Image image = GameUtil.images[this.imageIndex];
        int lineCount = lines[0];

        for(int line = 0; line - 0 < lineCount && line - 0 < BitmapFont.maxLines - 0; ++line) {
            int entry = 1 + (line << 1);
            int pos = lines[entry];
            int end;
            if(line + 1 < lineCount) {
                end = lines[1 + (line + 1 << 1)];
            } else {
                end = text.length();
            }

            int penX;
            if((this.alignFlags & 1) == 0) {
                if((this.alignFlags & 8) != 0) {
                    penX = x - lines[entry + 1];
                } else {
                    penX = x;
                }
            } else {
                penX = x - (lines[entry + 1] >> 1);
            }

            for(; pos < end; ++pos) {
                char ch = text.charAt(pos);
                if(ch != '\u0002') {
                    int glyph = this.charMap.indexOf(ch);
                    if(glyph >= 0) {
                        if(this.glyphWidth[glyph] > 0 && (this.glyphX[glyph] >= 0 || this.glyphY[glyph] >= 0)) {
                            // Soft hyphens are only drawn at the end of a line
                            if("\u00ad".indexOf(text.charAt(pos)) < 0 || pos == end - 1) {
                                GameUtil.drawClipped(graphics, image, penX, y, this.glyphWidth[glyph], this.lineHeight, this.glyphX[glyph], this.glyphY[glyph]);
                                penX += this.glyphWidth[glyph] + this.charSpacing;
                            }
                        } else {
                            penX += this.glyphWidth[glyph] + this.charSpacing;
                        }
                    }
                } else {
                    pos = pos + 1 + 1;
                }
            }

            y += this.lineHeight;
        }
    }

    public final void load(String path) {
        int mapIndex;
        if(path.equals("/loading.utf8")) {
            mapIndex = 1;
        } else {
            mapIndex = 124;
        }

        this.strings = null;
        DataInputStream data = null;
        InputStream input = null;
        InputStream resource;
        DataInputStream stream;
        int closeStep;
        int failStep;

        try {
            resource = this.getClass().getResourceAsStream(path);
            if(resource == null) {
                input = resource;
                throw new IOException();
            }

            input = resource;
            stream = new DataInputStream(resource);
            data = stream;
            short count = stream.readShort();
            this.strings = new String[count];
            this.needsEscape = new boolean[count];

            for(int index = 0; index < count; ++index) {
                String line = stream.readUTF();
                this.strings[index] = line;
                BitmapFont.sharedBuffer.setLength(0);
                BitmapFont.sharedBuffer.append(this.strings[index]);
                this.needsEscape[index] = expandEscapes(BitmapFont.sharedBuffer);
            }

            this.currentIndex = mapIndex;
            BitmapFont.sharedBuffer.setLength(0);
            BitmapFont.sharedBuffer.append(this.strings[this.currentIndex]);
            BitmapFont.sharedBuffer.append(' ');
            BitmapFont.sharedBuffer.append('\u00a0');
            BitmapFont.sharedBuffer.append('\n');
            this.charMap = BitmapFont.sharedBuffer.toString();
            closeStep = 0;
        } catch (IOException ex) {
            for(failStep = 0; failStep < 2; ++failStep) {
                try {
                    switch(failStep) {
                    case 0:
                        if(input != null) {
                            input.close();
                            input = null;
                        }
                        break;
                    case 1:
                        if(data != null) {
                            data.close();
                            data = null;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (IOException ignored) {
                }
            }

            this.loaded = true;
            return;
        } catch (Throwable ex) {
            for(failStep = 0; failStep < 2; ++failStep) {
                try {
                    switch(failStep) {
                    case 0:
                        if(input != null) {
                            input.close();
                            input = null;
                        }
                        break;
                    case 1:
                        if(data != null) {
                            data.close();
                            data = null;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (IOException ignored) {
                }
            }

            throw ex;
        }

        for(; closeStep < 2; ++closeStep) {
            try {
                switch(closeStep) {
                case 0:
                    if(resource != null) {
                        resource.close();
                        resource = null;
                    }
                    break;
                case 1:
                    if(stream != null) {
                        stream.close();
                        stream = null;
                    }
                    break;
                default:
                    break;
                }
            } catch (IOException ignored) {
            }
        }

        this.loaded = true;
    }

    public BitmapFont(int imageIndex, String path) {
        InputStream input = null;
        DataInputStream data = null;
        this.savedAlignFlags = 4;
        InputStream resource;
        int closeStep;
        int failStep;

        try {
            this.imageIndex = imageIndex;
            GameUtil.loadImage(this.imageIndex);
            int width = GameUtil.images[this.imageIndex].getWidth();
            resource = this.getClass().getResourceAsStream(path);
            if(resource == null) {
                input = resource;
                throw new IOException();
            }

            input = resource;
            DataInputStream stream = new DataInputStream(resource);
            data = stream;
            stream.readByte();
            this.framesMax = stream.readByte() & 255;
            this.lineHeight = stream.readByte() & 255;
            this.spaceWidth = stream.readByte();
            this.nbspWidth = stream.readByte();
            this.charSpacing = stream.readByte();
            this.framesMax += 5;
            this.glyphX = new short[this.framesMax];
            this.glyphY = new short[this.framesMax];
            this.glyphWidth = new byte[this.framesMax];

            int glyph;
            for(glyph = 0; glyph < this.framesMax - 5; ++glyph) {
                this.glyphWidth[glyph] = stream.readByte();
                this.glyphX[glyph] = stream.readShort();

                // Wrap positions past the image width onto the following rows
                while(this.glyphX[glyph] >= width) {
                    this.glyphX[glyph] -= width;
                    this.glyphY[glyph] += this.lineHeight;
                }
            }

            data = null;

            for(int extra = 0; extra < 5; ++extra) {
                this.glyphWidth[glyph + extra] = 0;
                this.glyphX[glyph + extra] = -1;
                this.glyphY[glyph + extra] = -1;
            }

            this.glyphWidth[glyph] = (byte)this.spaceWidth;
            this.glyphWidth[glyph + 1] = (byte)this.nbspWidth;
            closeStep = 0;
        } catch (IOException ex) {
            for(failStep = 0; failStep < 2; ++failStep) {
                try {
                    switch(failStep) {
                    case 0:
                        if(input != null) {
                            input.close();
                            input = null;
                        }
                        break;
                    case 1:
                        if(data != null) {
                            data.close();
                            data = null;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (IOException ignored) {
                }
            }

            return;
        } catch (Throwable ex) {
            for(failStep = 0; failStep < 2; ++failStep) {
                try {
                    switch(failStep) {
                    case 0:
                        if(input != null) {
                            input.close();
                            input = null;
                        }
                        break;
                    case 1:
                        if(data != null) {
                            data.close();
                            data = null;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (IOException ignored) {
                }
            }

            throw ex;
        }

        for(; closeStep < 2; ++closeStep) {
            try {
                switch(closeStep) {
                case 0:
                    if(resource != null) {
                        resource.close();
                        resource = null;
                    }
                    break;
                default:
                    break;
                }
            } catch (IOException ignored) {
            }
        }
    }

    static {
        maxLines = 1;
        sharedBuffer = new StringBuffer();
        new StringBuffer();
        lineState = new int[5];
        pairResult = new int[2];
        fragmentState = new int[6];
        layoutResult = new int[200];
    }

    public static void setText(int slot, String text) {
        BitmapFont.buffers[slot].setLength(0);
        BitmapFont.buffers[slot].append(text);
    }

    public static void setNumber(int slot, int value) {
        BitmapFont.buffers[slot].setLength(0);
        BitmapFont.buffers[slot].append(value);
    }

    public static void setLongNumber(int slot, long value) {
        BitmapFont.buffers[slot].setLength(0);
        BitmapFont.buffers[slot].append(value);
    }

    public static void initBuffers() {
        int slot = 0;
        BitmapFont.buffers = new StringBuffer[10];

        for(; slot < 10; ++slot) {
            BitmapFont.buffers[slot] = new StringBuffer();
        }

        BitmapFont.bytes = new int[400];
    }
}
