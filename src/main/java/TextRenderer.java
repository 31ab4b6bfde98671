/*
 * Measures and draws text with a device Font, or measures it from bitmap tables when built without
 * one. The tables are used only when font is null, and drawText always goes through the Font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer 
{
    private Font font;

    public  int  color       = 0x00FFFFFF;
    private int  shadowColor = 0x00808080;
    public  int  charHeight;
    public  byte charIndex [];
    public  byte charTable [];

    //
    // public methods
    //

    public TextRenderer(int fontFace, int fontStyle, int fontSize)
    {
        font = Font.getFont(fontFace, fontStyle, fontSize);
    }

    public TextRenderer()
    {
    }

    /**
     * Returns 0 when neither a font nor tables are set.
     */
    public int getHeight() 
    {
		return (font != null ?
                font.getHeight() : charTable != null ?
                charHeight : 0);
    }

    public int measureSubstring(String str, int o, int length)
    {
        int width = 0;
        int last = o + length;
        if (font != null)
        { 
            width = font.substringWidth(str, o, length);
        }
        else
        {
            // Each character's low byte indexes charIndex, where 0xff means no glyph and adds
            // nothing. Otherwise byte 6 of that 7-byte charTable record gives the width, so index
            // 3 reads charTable[27].
            for (int i = o; i < last; i++)
            {
                int ch = str.charAt(i) & 0xff;
                int index = charIndex[ch] & 0xff;
                if (index != 0xff)
                {
                    width += (charTable[(index*7) + 6] & 0xff);
                }
            }
        }
        return width;
    }

    public final int stringWidth(String str) 
    {
		return measureSubstring(str, 0, str.length());
    }    

    public void drawText(Graphics g, String str, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }
}
