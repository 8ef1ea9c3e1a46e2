import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    private Font sysFont;
    private int color;
    private int baseline;
    private boolean shadow;
    private int padTop;
    private int lineHeight;
    private int letterSpacing;
    private GameUtil glyphPage;
    private int glyphCount;
    private int[] charCodes;
    private int[] charMap;
    private short[] offsetX;
    private short[] offsetY;
    private byte[] glyphWidths;
    private byte[] glyphHeights;
    private byte[] bearingX;
    private byte[] bearingY;
    private byte[] advances;
    private byte[] symbolBearings;
    private byte[] symbolWidths;

    public BitmapFont(final long spec) {
        // A top marker selects a system font whose face, style, size, color and padding are packed into the value
        if ((spec & 0xFFFFFF0000000000L) == 0xFFFFFF0000000000L) {
            final Font font = Font.getFont((int)(spec & 0x60L), (int)(spec & 0x7L), (int)(spec & 0x18L));
            final int textColor = (int)((spec & 0xFFFFFF0000L) >> 16);
            final int topPadding = (int)((spec & 0xF000L) >> 12);
            final int lineGap = (int)((spec & 0xF00L) >> 8);
            final boolean hasShadow = (spec & 0x80L) != 0x0L;
            this.sysFont = font;
            this.color = textColor;
            this.padTop = topPadding;
            this.shadow = hasShadow;
            this.lineHeight = font.getHeight() + lineGap + topPadding;
            this.baseline = font.getBaselinePosition() + topPadding;
            font.charWidth('W');
            return;
        }
        this.loadFont((int)(spec >>> 32), (int)spec);
    }
    
    private void loadFont(final int pageId, final int dataId) {
        try {
            this.glyphPage = new GameUtil(GameUtil.loadRawResourceBytes(pageId));
            final DataInputStream din;
            (din = new DataInputStream(GameUtil.openResource(dataId))).readUnsignedByte();
            din.readUnsignedByte();
            din.readUnsignedByte();
            din.readUnsignedByte();
            this.baseline = din.readUnsignedByte();
            this.lineHeight = din.readUnsignedByte();
            this.letterSpacing = din.readByte();
            din.readByte();
            final int bitmapCount = din.readUnsignedShort();
            final int symbolCount = din.readUnsignedShort();
            this.glyphCount = bitmapCount + symbolCount;
            this.charCodes = new int[this.glyphCount];
            this.charMap = new int[this.glyphCount];
            this.offsetX = new short[bitmapCount];
            this.offsetY = new short[bitmapCount];
            this.glyphWidths = new byte[bitmapCount];
            this.glyphHeights = new byte[bitmapCount];
            this.bearingX = new byte[bitmapCount];
            this.bearingY = new byte[bitmapCount];
            this.advances = new byte[bitmapCount];
            this.symbolBearings = new byte[symbolCount];
            this.symbolWidths = new byte[symbolCount];
            final char[] chars = din.readUTF().toCharArray();
            for (int i = 0; i < bitmapCount; ++i) {
                this.offsetX[i] = din.readShort();
                this.offsetY[i] = din.readShort();
                this.glyphWidths[i] = din.readByte();
                this.glyphHeights[i] = din.readByte();
                this.bearingX[i] = din.readByte();
                this.bearingY[i] = din.readByte();
                this.advances[i] = din.readByte();
                din.readByte();
            }
            final char[] symbolChars = din.readUTF().toCharArray();
            for (int j = 0; j < symbolCount; ++j) {
                this.symbolBearings[j] = din.readByte();
                this.symbolWidths[j] = din.readByte();
            }
            din.close();
            // Merge both sorted character lists; bitmap glyphs map to index + 1, symbols to -(index + 1)
            int k = 0;
            int l = 0;
            int m = 0;
            while (k < this.glyphCount) {
                if (m == symbolCount || (l < bitmapCount && chars[l] < symbolChars[m])) {
                    this.charMap[k] = l + 1;
                    this.charCodes[k++] = chars[l++];
                }
                else {
                    this.charMap[k] = -m - 1;
                    this.charCodes[k++] = symbolChars[m++];
                }
            }
        }
        catch (Exception e) {}
    }
    
    private int findGlyph(final char character) {
        int index;
        if ((index = GameUtil.findIndex(this.charCodes, character, -1, this.glyphCount - 1)) >= 0) {
            return this.charMap[index];
        }
        return 0;
    }
    
    public final int getHeight() {
        return this.lineHeight;
    }
    
    public final int stringWidth(final String string) {
        final int length = string.length();
        final String text = string;
        final BitmapFont bitmapFont = this;
        if (bitmapFont.sysFont != null) {
            return bitmapFont.sysFont.substringWidth(text, 0, length);
        }
        int width = 0;
        if (text != null) {
            for (int i = 0; i < length; ++i) {
                width += bitmapFont.charWidth(text.charAt(i));
            }
        }
        return width;
    }
    
    public final int charWidth(final char character) {
        if (this.sysFont != null) {
            return this.sysFont.charWidth(character);
        }
        if (character == '\u0001') {
            return 0;
        }
        if (character == '\u0002') {
            return 1;
        }
        int width = 0;
        int index;
        if ((index = findGlyph(character)) > 0) {
            --index;
            width = this.advances[index] + this.letterSpacing;
        }
        else if (index < 0) {
            width = this.symbolWidths[-1 - index];
        }
        return width;
    }
    
    public final int charsWidth(final char[] array, int i, final int count) {
        int width = 0;
        for (int length = i + count; i < length; ++i) {
            width += this.charWidth(array[i]);
        }
        return width;
    }
    
    public final void drawString(final Graphics g, final String s, final int posX, final int posY) {
        drawCharsInClip(g, s.toCharArray(), 0, s.length(), posX, posY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.LEFT);
    }
    
    public final void drawStringAligned(final Graphics g, final String s, final int posX, final int posY, final int align) {
        drawCharsInClip(g, s.toCharArray(), 0, s.length(), posX, posY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), align);
    }
    
    public final void drawChars(final Graphics g, final char[] array, final int posX, final int posY) {
        drawCharsInClip(g, array, 0, array.length, posX, posY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
    }
    
    public final void drawCharsInClip(final Graphics g, final char[] array, int offset, final int length, int posX, final int posY, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int align) {
        GameUtil.pushClip(g);
        try {
            int drawY = posY + this.padTop;
            if (this.sysFont != null) {
                final int textWidth = this.charsWidth(array, offset, length);
                if ((align & Graphics.HCENTER) > 0) {
                    posX -= textWidth >> 1;
                }
                else if ((align & Graphics.RIGHT) > 0) {
                    posX -= textWidth;
                }
                if ((align & Graphics.BOTTOM) > 0) {
                    drawY -= this.lineHeight;
                }
                if ((align & Graphics.BASELINE) > 0) {
                    drawY -= this.baseline;
                }
                else if ((align & Graphics.VCENTER) > 0) {
                    drawY -= this.lineHeight >> 1;
                }
                g.setFont(this.sysFont);
                if (this.shadow) {
                    final int previousColor = g.getColor();
                    g.setColor(0);
                    g.drawChars(array, offset, length, posX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(previousColor);
                }
                if (this.color != 16777214) {
                    g.setColor(this.color);
                }
                g.drawChars(array, offset, length, posX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                final int textWidth = this.charsWidth(array, offset, length);
                if ((align & Graphics.HCENTER) != 0x0) {
                    posX -= textWidth >> 1;
                }
                else if ((align & Graphics.RIGHT) != 0x0) {
                    posX -= textWidth;
                }
                if ((align & Graphics.BOTTOM) != 0x0) {
                    drawY -= this.lineHeight;
                }
                else if ((align & Graphics.BASELINE) != 0x0) {
                    drawY -= this.baseline;
                }
                else if ((align & Graphics.VCENTER) > 0) {
                    drawY -= this.lineHeight >> 1;
                }
                for (int end = offset + length; offset < end; ++offset) {
                    if (array[offset] != '\u0001') {
                        if (array[offset] == '\u0002') {
                            ++posX;
                        }
                        else {
                            int glyph;
                            if ((glyph = findGlyph(array[offset])) <= 0) {
                                if (glyph < 0) {
                                    posX += this.symbolWidths[-1 - glyph];
                                }
                                continue;
                            }
                            --glyph;
                            final int glyphWidth = this.glyphWidths[glyph];
                            final int glyphHeight = this.glyphHeights[glyph];
                            final int glyphBearingX = this.bearingX[glyph];
                            final int glyphBearingY = this.bearingY[glyph];
                            final int advance = this.advances[glyph];
                            final int left = posX + glyphBearingX;
                            final int top = drawY + glyphBearingY;
                            final int clipLeft = Math.max(left, clipX);
                            final int clipTop = Math.max(top, clipY);
                            // A negative clip size means no limit on that side
                            final int visibleWidth = ((clipWidth < 0) ? (left + glyphWidth) : Math.min(left + glyphWidth, clipX + clipWidth)) - clipLeft;
                            final int visibleHeight = ((clipHeight < 0) ? (top + glyphHeight) : Math.min(top + glyphHeight, clipY + clipHeight)) - clipTop;
                            if (visibleWidth > 0 && visibleHeight > 0) {
                                g.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
                                this.glyphPage.draw(g, posX + glyphBearingX - this.offsetX[glyph], drawY + glyphBearingY - this.offsetY[glyph]);
                            }
                            posX += advance + this.letterSpacing;
                        }
                    }
                }
            }
        }
        catch (Exception e) {}
        GameUtil.popClip(g);
    }
    
    // Returns the characters followed by the start, length and width of each wrapped line
    public final char[][] wrapText(final String s, final int maxWidth) {
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int breakPos = 0;
        final int length = s.length();
        final StringBuffer starts = new StringBuffer(200);
        final StringBuffer lengths = new StringBuffer(200);
        final StringBuffer widths = new StringBuffer(200);
        final char[] charArray = s.toCharArray();
        while (pos < length) {
            switch (charArray[pos]) {
                case ' ': {
                    breakPos = pos;
                    break;
                }
                case '\n': {
                    starts.append((char)lineStart);
                    lengths.append((char)(pos - lineStart));
                    widths.append((char)lineWidth);
                    lineWidth = 0;
                    breakPos = ++pos;
                    lineStart = pos;
                    continue;
                }
                case '\u000b':
                case '\f':
                case '\u0003': {
                    // Skipped at the start of a line, a break point elsewhere
                    if (lineWidth == 0) {
                        ++pos;
                        continue;
                    }
                    breakPos = pos;
                    break;
                }
            }
            final int previousWidth = lineWidth;
            if ((lineWidth += this.charWidth(charArray[pos])) >= maxWidth) {
                starts.append((char)lineStart);
                widths.append((char)previousWidth);
                if (lineStart == breakPos) {
                    lengths.append((char)(pos - lineStart));
                    breakPos = pos;
                    lineWidth = this.charWidth(charArray[pos]);
                }
                else {
                    lengths.append((char)(breakPos - lineStart));
                    if (charArray[breakPos] == ' ') {
                        ++breakPos;
                    }
                    lineWidth = this.charsWidth(charArray, breakPos, pos + 1 - breakPos);
                }
                lineStart = breakPos;
            }
            ++pos;
        }
        if (length - lineStart > 0) {
            starts.append((char)lineStart);
            lengths.append((char)(length - lineStart));
            widths.append((char)this.charsWidth(charArray, lineStart, length - lineStart));
        }
        return new char[][] { charArray, starts.toString().toCharArray(), lengths.toString().toCharArray(), widths.toString().toCharArray() };
    }
}
