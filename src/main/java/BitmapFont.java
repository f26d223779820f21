/**
 * Holds a collection of sprites representing the characters from the first
 * supplied character up to character 125, and supplies utility methods.
 */
public class BitmapFont {
	
	public int firstChar;
    public Sprite [] glyphs;
    public int lineHeight;
    public boolean upperCaseOnly = false;
    
    /**
     * Creates a bitmap font from a strip of character images.
     *
     * @param imageGroup the image group holding the character strip
     * @param imageIndex the index of the character strip within the group
     * @param chars The string of characters representing each character column.
     * @param offsets the x offset of each character column within the strip
     * @param lineHeight the height of a single line in the bitmap font
     * @param upperCaseOnly true if we should support upper case characters only
     */
    public BitmapFont(int imageGroup, int imageIndex,
					  String chars, int [] offsets,
                      int lineHeight, boolean upperCaseOnly) {
        // chars must be in ascending code order starting at firstChar, and offsets needs one more
        // entry than chars, giving the right edge of the last column.
        this.firstChar = chars.charAt(0);
        this.lineHeight = lineHeight;
        // There is one slot per code from firstChar to 125; for a space (32) that is 94 slots.
        this.glyphs = new Sprite[126 - firstChar];
        this.upperCaseOnly = upperCaseOnly;
        // Map each character code to its column; missing characters get an empty sprite.
        int currentChar = 0;
        for (int i = 0, c = glyphs.length; i < c; i++) {
			if (((currentChar < chars.length()) && (chars.charAt(currentChar) == (i + firstChar)))) {
				glyphs[i] = new Sprite(imageGroup, imageIndex, offsets[currentChar], 0, offsets[currentChar + 1] - offsets[currentChar], lineHeight);
				currentChar++;
			}
			else {
				// A character missing from the strip gets a zero-width glyph, so it adds no width
				// and shows nothing.
				glyphs[i] = new Sprite(imageGroup, imageIndex, offsets[currentChar], 0, 0, lineHeight);
			}
        }
    }

    public Sprite getGlyph(char ch) {
		int idx = ch - firstChar;
		if ((idx < 0) || (idx >= glyphs.length)) {
			// Codes outside the table give null, which callers skip.
			return null;
		}
        return glyphs[idx];
    }
    
    public SpriteItem [] layoutChars(String text) {
        // Convert to uppercase if we only support upper case characters.
        if (upperCaseOnly) {
          // Lower-case text is mapped to upper case, so it can use the upper-case glyphs.
          text = text.toUpperCase();
        }
        int offset = 0;
        SpriteItem [] children = new SpriteItem[text.length()];
        for (int i = 0, c = children.length; i < c; i++) {
			Sprite glyph = getGlyph(text.charAt(i));
			if (glyph != null) {
				// Create the image using the bitmap metrics.
				children[i] = new SpriteItem(offset, 0, glyph);
				// Move the offset to the next character.
				offset += glyph.width;
			}
		}
        return children;
    }
    
    /**
     * Calculates the width of the string based upon the metrics of the character sprites.
     * @param text The text to measure.
     * @return The width in pixels of the string.
     */
    public int measureWidth(String text) {
        // Convert to uppercase if we only support upper case characters.
        if (upperCaseOnly) {
          text = text.toUpperCase();
        }
        // Loop through each character and get it's width.
        int width = 0;
        for (int i = 0, c = text.length(); i < c; i++) {
			Sprite glyph = getGlyph(text.charAt(i));
			if (glyph != null) {
				width += glyph.width;
			}
		}
		return width;
    }
    
    /**
     * Gets the height of the bitmap font.
     * @return The height in pixels of the font.
     */
    public int getLineHeight() {
        return lineHeight;
    }
}
