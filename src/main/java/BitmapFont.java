/*
 * Draws text with glyphs cut from one horizontal strip image, and uses the device system font for
 * characters that have no table entry. load reads the strip image and a section file. The file's
 * width list gives each glyph's width and, through running sums, its x offset in the strip. Its
 * char lines map a character to one or more glyph parts drawn over each other. Extra pages reuse
 * the same PNG bytes with palette bytes swapped in, so setPageIndex can pick a colour variant. The
 * image and tables are static and shared by all instances, so load must run before measuring or
 * drawing.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	
	final boolean shadow = false;
	
	final boolean outline = false;
	
	/**
	 * Static like the tables below: each constructor call resets it and the page image array for
	 * every instance.
	 */
	static int pageCount = 0;
	
	/** 現在指定しているページ. */
	private int pageIndex = 0;
	
	/** スペースのサイズ. */
	private int spaceWidth = 4;
		
	/** ページカラー情報. */
	private static byte[][] pageData;
	
	/** 描画イメージ. */
	private static Image[] pageImages;
	
	/** 行の高さ. */
	private static int lineHeight;
	
	/** 文字テーブル. */
    private static int[][] charTable;
	
	/** 文字幅テーブル. */
    private static int[] charWidths;
	
	/** 文字オフセット. */
    private static int[] charOffsets;
    
    /**
     * Added to y in drawString after the line-height shift, for every anchor.
     */
    private int yOffset = 0;

    /**
     * Extra pixels after each character, including spaces and fallback glyphs.
     */
    private int letterSpacing = 0;
    
    /** 文字テーブルにない文字の描画用フォント. */
    private Font font;
    
    public void setLetterSpacing(int c) {
    	letterSpacing = c;
    }
    public void setYOffset(int offset) {
    	yOffset = offset;
    }
    
    public BitmapFont() {
    	this(null);
    }
    public BitmapFont(byte[][] pageData) {
    	if (pageData == null) {
    		// Without palette data only page 0, the image exactly as loaded, exists.
    		pageCount = 1;
    	} else {
    		pageCount = pageData.length;
    	}
    	// Assigns the static field, so load uses the palettes of the latest constructed instance;
    	// entry 0 is never read because page 0 is the unmodified image.
    	this.pageData = pageData;
    	pageImages = new Image[pageCount];
    	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    /**
     * 
     * @param pageIndex 0～ pageCount-1
     */
    public void setPageIndex(final int pageIndex) {
    	// An index past the last page falls back to 0; with two pages, 2 becomes 0.
    	if (pageIndex > pageCount-1) {
    		this.pageIndex = 0;
    	} else {
    		this.pageIndex = pageIndex;
    	}
    }
    
    /**
     * テキスト高さの取得.
     * @return テキスト高さ
     */
    public int getLineHeight() {
    	return lineHeight;
	}
    
    /**
     * 文字列の幅の計測.
     * @param text 文字列
     * @return 文字列の幅
     */
    public int measureWidth(String text)
	{
		int i;
		int width = 0;
		for (i=0; i<text.length(); i++) {
			width += this.getCharWidth(text.charAt(i));
		}
		// Every character width already includes letterSpacing, so the trailing gap is removed and
		// 1 added: "ab" with widths 3 and 4 and spacing 1 gives 4+5-1+1 = 9.
		return width - letterSpacing + 1;
	}
    
    /**
     * The function gets the width of the specified character.
     * @param ch 取得したい文字
     * @return 文字の横幅
     */
    public int getCharWidth(char ch)
    {
    	int i;
    	int width = 0;
        if (ch != ' ') {
            // Linear search where the first entry for the character wins; its first glyph part
            // alone gives the width.
            for(i=0; i<charTable.length; i++) {
                if(charTable[i][0] == ch) {
                    width = charWidths[ charTable[i][1] ];
                    break;
                }
            }
            if (i == charTable.length) {
           		width = font.charWidth(ch);
            }
        }
        else {
        	width = spaceWidth;
        }
        return width + letterSpacing;
    }
    
	
	/**
     * 画像を使用して文字列描画.
     * 
     * @param g 描画先
     * @param text 文字列
     * @param x X座標
     * @param y Y座標
     * @param anchor アンカー
     */
    public void drawString(final Graphics g, final String text, int x, int y, int anchor) {
        // Colour only affects the system-font fallback, since glyphs come from the image; page 1
        // gets white, every other page black.
        g.setColor( (pageIndex==1)? 0xffffff : 0x000000 );
    	
        final int height = getLineHeight();
        int i;

        // Moves y up one line so a plain y acts as the bottom of the text; with lineHeight 12 and
        // y 100, BASELINE draws from 88, TOP from 100 and VCENTER from 94.
        y -= height;
        y += yOffset;

        if ((anchor&Graphics.LEFT) == 0) {
        	if ((anchor&Graphics.HCENTER) != 0) {
        		x -= measureWidth(text) / 2;
        	} else if ((anchor&Graphics.RIGHT) != 0) {
        		x -= measureWidth(text);
        	}
        }
        if ((anchor&Graphics.BASELINE) == 0) {
        	if ((anchor&Graphics.TOP) != 0) {
        		y += height;
        	} else if ((anchor&Graphics.BOTTOM) != 0) {
        		// height is lineHeight here, so BOTTOM ends at the same y as BASELINE.
        		y -= lineHeight-height;
        	} else if ((anchor&Graphics.VCENTER) != 0) {
        		y += lineHeight / 2;
        	}
        }
        
        // The one saved clip is restored after each glyph, so every clipRect narrows the caller's
        // clip rather than the previous glyph's rectangle.
        saveClip(g);
        try {
	        for (i = 0; i < text.length(); i++) {
	            char c = text.charAt(i);
	            if (c != ' ') {
	            	int index;
	                for (index = 0; index < charTable.length; index++) {
	                    if (charTable[index][0] == c) {
	                        int j;
	                        for (j = 1; j < charTable[index].length; j++) {
	                        	int ny = 0;
	                        	// 1000以上は上に4ピクセルはみ出す部品
	                        	boolean b = j>1 && charTable[index][j] >= 1000;
	                        	if (b) {
	                        		ny = -4;
	                        	}
	                            // The minus one from parseCharTable comes first, so token 1003 is
	                            // stored as 1002 and draws glyph 2 four pixels higher, with the
	                            // clip grown upward by 4; the first part is never raised.
	                            final int cx = charOffsets[charTable[index][j]+(b? -1000 : 0)];
	                            final int cw = charWidths[charTable[index][j]+(b? -1000 : 0)];
	                            final int ch = 0;
	                            
	                            g.clipRect(x, y+ny, cw, this.lineHeight-ny);
	                            // The whole strip is drawn shifted left by the glyph's offset so
	                            // only that glyph shows inside the clip.
	                            g.drawImage(pageImages[pageIndex], x - cx, y - ch + ny, Graphics.LEFT | Graphics.TOP);
	                            
	                            restoreClip(g);
	                        }
	                        // All parts are drawn at the same x; the advance uses only the first
	                        // part's width.
	                        x += charWidths[charTable[index][1]] + letterSpacing;
	                        break;
	                    }
	                }
	                // The search found no entry, so the system font draws the character.
	                if (index == charTable.length) {
	                	final int w = font.charWidth(c);
	                	final int h = font.getHeight();
	                	
	                	g.clipRect(x, y, w, h);
	                	g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
	                	x += w + letterSpacing;
	                	
	                    restoreClip(g);
	                }
	            } else {
	                x += spaceWidth + letterSpacing;
	            }
	        }
        }
        catch(RuntimeException exception) {
        	// ignore
        }
        // Runs even when a runtime exception cut the loop short.
        restoreClip(g);
    }
    
    /**
     * 
     * @param page フォント画像のリソース名
     * @param section 文字定義ファイル
     */
    public void load(final String page, final String section) {
        // Image and table loading sit in separate try blocks, so a failure in one still keeps the
        // other's results.
        try {
        	final byte[] src = readResource(page);
        	pageImages[0] = Image.createImage( src, 0, src.length );
        	
        	// Line height is the full strip height, so every glyph spans the whole strip
        	// vertically.
        	lineHeight = pageImages[0].getHeight();
        	
        	for (int i=1; i < pageCount; ++i) {
        		pageImages[i] = createImageWithPalette(src, pageData[i]);
        	}
        }
        catch (Exception e) {
            
        }
        try {
            SectionFile ini = new SectionFile(section);
            final String[] names = ini.getSection("char");
            final String data = ini.getSection("width")[0];
            charWidths = parseWidths(data);
            
            ini.sections.clear();
            
            ini = null;
            System.gc();
            

            // Running sums give each glyph's x in the strip: widths {3,5,4} give offsets {0,3,8},
            // total 12, and spaceWidth 12/3/2 = 2.
            charOffsets = new int[charWidths.length];
            int cur = 0;
            for (int i = 0; i < charOffsets.length; ++i) {
                charOffsets[i] = cur;
                cur += charWidths[i];
            }
            spaceWidth = cur/charWidths.length/2;

        	charTable = new int[names.length][];
            for (int i=0; i<names.length; i++) {
                    charTable[i] = parseCharTable(names[i]);
            }
        }
        catch(Exception e) {
        	
        }
    }
    /**
     * Reads up to 256 decimal widths, each followed by a comma: "3,5,4," gives {3,5,4}. Without
     * the final comma, substring throws and load catches it. A bad number returns null.
     */
    private final int[] parseWidths(String data) {
    	final int cs = 256;
    	final int[] w = new int[cs];
    	int[] ret = null;
    	int index =
    	0;
    	int pos = 0;
    	int startIndex = 0;
    	
    	try {
	    	for (int i=0; i < w.length; i++) {
	        	int endIndex = data.indexOf(',', pos);
	        	w[i] = Integer.parseInt(data.substring(pos, endIndex), 10);
	        	pos = endIndex+1;
	        	index++;
	        	if (data.length() <= pos) { break; }
	        }
	        ret = new int[index];
	        System.arraycopy(w, startIndex, ret, 0, index);
    	}
    	catch (NumberFormatException e) {
    		
    	}
    	return ret;
    }
    
    /**
     * Reads at most 8 space-separated tokens: the first character of the first token, then glyph
     * numbers turned from 1-based to 0-based, so "A 3 1005" gives {'A', 2, 1004}.
     */
    public final int[] parseCharTable(final String data) {
    	final int cs = 8;
    	final int[] t = new int[cs];
    	int[] ret = null;
    	int index = 0;
    	int pos = 0;
    	int startIndex = 0;
    	try {
    		for (int i=0; i < t.length; i++) {
    			int endIndex = data.indexOf(' ', pos);
    			if (-1 == endIndex) {
    				endIndex = data.length();
    			}
    			if (0 == i) {
    				t[i] = data.substring(pos, endIndex).charAt(0);
    			} else {
    				t[i] = Integer.parseInt(data.substring(pos, endIndex), 10)-1;
    			}
    			pos = endIndex+1;
    			index++;
    			if (data.length() <= pos) { break; }
    		}
    		ret = new int[index];
    		System.arraycopy(t, startIndex, ret, 0, index);
    	}
    	catch(NumberFormatException e) {
    		e.printStackTrace();
    	}
    	return ret;
    }
    
	/**
	 * Builds a PNG that keeps every byte up to the PLTE chunk type, puts pageData in place of
	 * everything up to the tRNS chunk type, and then keeps the rest; any failure returns null.
	 */
	public Image createImageWithPalette(final byte[] src, final byte[] pageData) {
		int pos1 = 0;
		int pos2 = 0;
		try {
			// Starting at 16 skips the PNG signature and the IHDR length and type; a later PLTE
			// overrides an earlier one, and the first tRNS stops the scan.
			for (int i=16; i < src.length; ++i) {
				if (src[i-3] == 'P' && src[i-2] == 'L' && src[i-1] == 'T' && src[i-0] == 'E') {
					pos1 = i+1;
				}
				if (src[i-3] == 't' && src[i-2] == 'R' && src[i-1] == 'N' && src[i-0] == 'S') {
					pos2 = i-3;
					break;
				}
			}
			final int pageDataLength = pageData.length;
			final byte[] data = new byte[pos1+pageDataLength+src.length-pos2];
			
			for (int i=0; i < pos1; ++i) {
				data[i] = src[i];
			}
			for (int i=0; i < pageDataLength; ++i) {
				data[pos1+i] = pageData[i];
			}
			for (int i=0; i < src.length-pos2; ++i) {
				data[pos1+pageDataLength+i] = src[pos2+i];
			}
			
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Clip rectangle captured by saveClip and reapplied by restoreClip; one set per instance, so a
	 * second save overwrites the first.
	 */
	private int clipX;
	/** Clip rect information. */
	private int clipY;
	/** Clip rect information. */
	private int clipWidth;
	/** Clip rect information. */
	private int clipHeight;
	/**
	 * Shell function to save clip rect data.
	 * @param g Graphics
	 */
	public void saveClip(Graphics g)
	{
	    /* Save the clip region */
	    clipX = g.getClipX();
	    clipY = g.getClipY();
	    clipWidth = g.getClipWidth();
	    clipHeight = g.getClipHeight();
	}
	
	/**
	 * Shell function to restore clip rect data.
	 * @param g Graphics
	 */
	public void restoreClip(Graphics g)
	{
	    /* Restore the clip region */
	    g.setClip(clipX, clipY,
	                       clipWidth, clipHeight);
	}
	/**
	 * Copies the whole resource in 1024-byte reads until end of stream; a missing resource makes
	 * the read throw, which load catches.
	 */
	private byte[] readResource(String resName) throws IOException {
		
		
		int readlen=0;
		InputStream isImage = getClass().getResourceAsStream(resName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] iobuffer=new byte[1024];
		
		while(true){
			readlen=isImage.read(iobuffer);
			if(readlen ==-1 ) break;
			baos.write(iobuffer,0,readlen);

		}
		isImage.close();

		return baos.toByteArray();

	}


}
