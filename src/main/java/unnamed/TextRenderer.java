/*
 * Draws text from a glyph-sheet Bitmap, either as a fixed grid of equal cells or as proportional
 * glyphs whose left edges are marked in the sheet's first pixel row. init works out glyph
 * positions and widths once, and scale resizes them and the image by a 16.16 factor. drawChars
 * lays out one line, and drawWrapped breaks and aligns lines inside a rectangle. Both pass each
 * character through adjustCase, use glyph 0 for codes outside the font and draw through drawCell.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Platform;
import javax.microedition.lcdui.Graphics;

/*
 * This class implements a variable width, selectable case text renderer
 */
public class TextRenderer
{
	private int columns;
	private int rows;
	private int firstChar;
	private int caseMode;

	private boolean monospaced;
	private int cellCount;
	private int glyphWidth;
	private int lineHeight;
	/**
	 * Used only in proportional mode: each glyph's starting sheet column and its width; null when
	 * monospaced.
	 */
	private int charX[];
	private int charWidths[];
	private int glyphTop;
	
	private Bitmap image;
	public TextRenderer(Bitmap img, int cols, int rows, int charMatch, int firstCharCode, int lineHeight, boolean monospaced)
	{
		init(img, cols, rows, charMatch, firstCharCode, lineHeight, monospaced);
	}
	
	private void init(Bitmap img, int cols, int rows, int charMatch, int firstCharCode, int lineHeight, boolean monospaced)
	{
		/* Lock the image on these platforms */
		if(Platform.id == 3 || Platform.id == 0)
			img.lock();
		this.rows = rows;
		columns = cols;
		caseMode = charMatch;
		this.firstChar = firstCharCode;
		this.monospaced = monospaced;
		this.image = img;
		this.cellCount = rows * cols;
		
		/* Calculate character start locations */
		
		if(!this.monospaced)
		{
			glyphWidth = 0;
			// The first row holds start markers, so glyphs sit one pixel lower and are one pixel
			// shorter than the sheet.
			this.lineHeight = this.image.height - 1;
			charX = new int[this.cellCount];
			charWidths = new int[this.cellCount];
			glyphTop = 1;
		}
		else
		{
			glyphWidth = this.image.width / cols;
			this.lineHeight = this.image.height / rows;
			charX = null;
			charWidths = null;
			glyphTop = 0;
		}
		
		/*
		 * Monospaced fonts don't need to have their character positions calculated.
		 * Characters occupy a fixed width and are positioned by character number.
		 */
			
		if(this.monospaced)
			return;
		
		/* Fast pixel scanner to get the character locations */
		
		int curCell = 0;
		int col = 0;
		int pixels[] = this.image.indices;
		int origin = this.image.origin;
		// The pixel at image.origin is the marker colour; each column of that row that matches it
		// starts the next glyph, until every cell is found or the row ends.
		int marker = pixels[origin];
		do
		{
			if(pixels[origin + col] == marker)
				charX[curCell++] = col;
			
			col++;
		} while(curCell < this.cellCount && col < this.image.width);
		
		/* Calculate character widths based on spacing */
			
		for(int i = 0; i < this.cellCount; i++)
		{
			// Each width runs to the next start, and the last runs to the sheet edge; e.g. starts
			// 0, 5 and 11 in a 16-wide sheet give widths 5, 6 and 5.
			int start = charX[i];
			int end = (i < this.cellCount - 1) ? charX[i + 1] : this.image.width;
			charWidths[i] = end - start;
		}
	}
	
	public final void release()
	{
		image.release();
		charX = null;
		charWidths = null;
	}
	
	/**
	 * factor is 16.16 fixed point with 65536 as 1.0, and adding 32768 before the shift rounds;
	 * e.g. width 10 at 98304 (1.5) becomes 15. The image is replaced by a resized copy.
	 */
	public final void scale(int factor)
	{
		if(factor == 65536)
			return;
		
		glyphWidth = glyphWidth * factor + 32768 >> 16;
		lineHeight = lineHeight * factor + 32768 >> 16;
		glyphTop = (monospaced) ? 0 : glyphTop * factor + 32768 >> 16;
		Bitmap scaled;
		
		if(!monospaced)
		{	
			for(int i = 0; i < cellCount; i++)
			{
				charX[i] = charX[i] * factor + 32768 >> 16;
				charWidths[i] = charWidths[i] * factor + 32768 >> 16;
			}
		}
		scaled = new Bitmap(image, image.width * factor + 32768 >> 16, image.height * factor + 32768 >> 16);
		image.release();
		image = scaled;
	}
	
	public final void drawChars(Object target, int px, int py, CharSource chars, int lineHeight)
	{
		if(lineHeight == 0)
			lineHeight = this.lineHeight; /* Render with standard character height */
			
		int img_width = image.width;
		int img_height = image.height;

		// dw is the requested line height over the native one in 16.16; e.g. 16 over 8 gives
		// 131072, so a 6-pixel glyph advances 12. sw and sh are one grid cell's size in 16.16.
		int dw = (lineHeight << 16) / this.lineHeight;
		int wsp = ((glyphWidth * dw) >> 16); 
		int dh = lineHeight;
		int sw = (img_width << 16) / columns;
		int sh = (img_height << 16) / rows;
		int text_len = chars.length();
		
		for(int i = 0; i < text_len; i++)
		{
			int charCode = adjustCase(chars.charAt(i));
			int charNum = charCode - firstChar;
			
			if(charNum < 0 || charNum >= cellCount) /* Map characters outside the font to the first glyph */
				charNum = 0;
				
			// e.g. 16 columns put glyph 20 at column 4, row 1.
			int sx = monospaced ? (charNum - ((charNum / columns) * columns)) * sw >> 16 : charX[charNum];
			int sy = monospaced ? (charNum / columns) * sh >> 16 : glyphTop;
			int sh2 = this.lineHeight;
			int sw2 = monospaced ? glyphWidth : charWidths[charNum];
			if(!monospaced)
				wsp = sw2 * dw >> 16;
				
			drawCell(target, px, py, wsp, dh, sx, sy, sw2, sh2);
			px += wsp;
		}
	}
	
	/**
	 * A justify of 1 centres each line, 2 aligns it right and any other value aligns it left at
	 * px. Drawing stops at the end of the text or once the next line would start at or below py
	 * plus rect_height.
	 */
	public final void drawWrapped(Object target, int px, int py, int rect_width, int rect_height, CharSource input, int lineHeight, int justify)
	{
		if(lineHeight == 0)
			lineHeight = this.lineHeight; /* Render with standard character height */
			
		int img_width = image.width;
		int img_height = image.height;
		int dw = (lineHeight << 16) / this.lineHeight;
		int wsp = ((glyphWidth * dw) >> 16); 
		int dh = lineHeight;
		int line_start_x = px;
		int line_y = py;
		int line_first = 0;
		int line_width = 0;
		int text_len = input.length();
		
		for(int i = 0; i < text_len; i++)
		{
			boolean newline = input.charAt(i) == '\n';
			if(!newline)
			{
				if(monospaced)
				{
					line_width += wsp;
				}
				else
				{
					int charNum = adjustCase(input.charAt(i)) - firstChar;
					
					if(charNum < 0 || charNum >= cellCount) /* Map characters outside the font to the first glyph */
						charNum = 0;
						
					line_width += charWidths[charNum] * dw >> 16;
				}
			}
			// A line is drawn when it reaches one pixel short of rect_width, at the last character
			// or at a newline.
			boolean full = line_width >= rect_width - 1;
			if(full || i == text_len - 1 || newline)
			{
				/* Don't bisect words: move the break back to the last word break character */
				if(full && i != text_len - 1 && !newline)
				{
					// Searching back from just before the overflowing character, the break goes
					// right after the nearest space, control character or code above 253; if none
					// comes after line_first, the line ends before the character that precedes the
					// overflow.
					i--;
					if(i < line_first)
						i = line_first;
					
					int last = i;
					for(; i > line_first; i--)
					{
						char c1 = input.charAt(i);
						if(c1 <= ' ' || c1 > 253) /* Word break chars */
						{
							i++;
							break;
						}
					}
					
					if(i == line_first)
						i = last;
					
					// Only the characters left on this line count toward its width.
					line_width = 0;
					for(int j = line_first; j < i; j++)
					{
						int charNum = adjustCase(input.charAt(j)) - firstChar;
						
						if(charNum < 0 || charNum >= cellCount) /* Map characters outside the font to the first glyph */
							charNum = 0;
							
						line_width += monospaced ? wsp : charWidths[charNum] * dw >> 16;
					}
				}
				// The text's last character belongs to this line; any other break position starts
				// the next line.
				int line_end = (i == text_len - 1) ? i + 1 : i;
				
				if(line_end != line_first)
				{
					int spare = rect_width - line_width;
					if(justify == 1)
						line_start_x = px + (spare >> 1);
					else if(justify == 2)
						line_start_x = px + spare;
					
					int sw = (img_width << 16) / columns;
					int sh = (img_height << 16) / rows;
					for(int j = line_first; j < line_end; j++)
					{
						int charCode = adjustCase(input.charAt(j));
						int charNum = charCode - firstChar;
						
						if(charNum < 0 || charNum >= cellCount) /* Map characters outside the font to the first glyph */
							charNum = 0;
							
						int sx = monospaced ? (charNum - ((charNum / columns) * columns)) * sw >> 16 : charX[charNum];
						int sy = monospaced ? (charNum / columns) * sh >> 16 : glyphTop;
						int sh2 = this.lineHeight;
						int sw2 = monospaced ? glyphWidth : charWidths[charNum];
						if(!monospaced)
							wsp = sw2 * dw >> 16;
						
						drawCell(target, line_start_x, line_y, wsp, dh, sx, sy, sw2, sh2);
						line_start_x += wsp;
					}
				}
				line_width = 0;
				line_first = i;
				if(newline)
					line_first++;
				
				line_start_x = px;
				line_y += dh;
				if(i == text_len - 1 || line_y >= py + rect_height)
					return;
				// The loop's increment then resumes at line_first, which has already stepped past
				// a newline.
				i = line_first - 1;
			}
		}
	}
	
	/**
	 * A height equal to the native lineHeight takes the unscaled copy, and any other height
	 * stretches the source cell to width by height.
	 */
	private void drawCell(Object target, int px, int py, int width, int height, int sx, int sy, int sw, int sh)
	{
		boolean scaled = height != lineHeight;
		
		if(!scaled)
		{
			if(target instanceof Bitmap)
				image.draw((Bitmap) target, px, py, sx, sy, sw, sh);
			else
				image.draw((Graphics) target, px, py, sx, sy, sw, sh);
		}
		else
		{
			if(target instanceof Bitmap)
				image.draw((Bitmap) target, px, py, width, height, sx, sy, sw, sh);
			else
				image.draw((Graphics) target, px, py, width, height, sx, sy, sw, sh);
		}	
	}
	
	private int adjustCase(char ch)
	{
		// e.g. mode 1 turns 'a' (97) into 'A' (65); only ASCII letters change.
		if(caseMode == 1 && ch >= 97 && ch <= 122)
			ch = (char)(ch - 32); /* Drop to uppercase */
		else if(caseMode == 2 && ch <= 90 && ch >= 65)
			ch = (char)(ch + 32); /* Raise to lowercase */

		return ch;
	}
	
	/**
	 * Leaves every field at its default because init is not run.
	 */
	public TextRenderer()
	{
	}
	
}
