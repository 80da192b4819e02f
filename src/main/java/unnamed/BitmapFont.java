package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from one row of glyphs in a PNG. The .bin file holds the characters in strip order
 * (readUTF), then one unsigned width byte per character; glyph i starts at the sum of the earlier
 * widths. A character the font lacks has width 0 and is not drawn.
 */
public final class BitmapFont {

	private byte[][] styles;
	private Image[] images;
	private int style;
	private String chars = "";
	private int[] offsets = new int[0];
	private int[] widths = new int[0];
	private int spacing;

	/**
	 * One entry per style, null for plain. A style's entry starts with the RGB triple that its
	 * glyphs are drawn in.
	 */
	public BitmapFont(byte[][] styles) {
		this.styles = styles;
	}

	public void load(String png, String bin) throws IOException {
		Image image = Image.createImage(png);
		images = new Image[styles == null ? 1 : styles.length];
		images[0] = image;
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(bin));
		try {
			chars = in.readUTF();
			offsets = new int[chars.length()];
			widths = new int[chars.length()];
			int x = 0;
			for (int i = 0; i < widths.length; i++) {
				offsets[i] = x;
				widths[i] = in.readUnsignedByte();
				x += widths[i];
			}
		} finally {
			in.close();
		}
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/**
	 * 0 is normal and 1 highlighted. A style without data draws the plain glyphs.
	 */
	public void setStyle(int style) {
		if (styles == null || style < 0 || style >= styles.length) {
			return;
		}
		this.style = style;
		if (images[style] == null && styles[style] != null) {
			int w = images[0].getWidth();
			int h = images[0].getHeight();
			int[] rgb = new int[w * h];
			images[0].getRGB(rgb, 0, w, 0, 0, w, h);
			byte[] c = styles[style];
			int color = ((c[0] & 255) << 16) | ((c[1] & 255) << 8) | (c[2] & 255);
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = (rgb[i] & 0xFF000000) | color;
			}
			images[style] = Image.createRGBImage(rgb, w, h, true);
		}
	}

	/**
	 * Each glyph is clipped to its cell within the caller's clip, which is restored afterwards.
	 * Horizontally LEFT wins over HCENTER, then RIGHT; vertically BOTTOM, then VCENTER.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= stringWidth(text);
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= stringWidth(text) / 2;
			}
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= getHeight() / 2;
		}
		Image image = images[style] == null ? images[0] : images[style];
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		for (int i = 0; i < text.length(); i++) {
			int k = chars.indexOf(text.charAt(i));
			if (k < 0) {
				continue;
			}
			int left = Math.max(x, cx);
			int top = Math.max(y, cy);
			int right = Math.min(x + widths[k], cx + cw);
			int bottom = Math.min(y + getHeight(), cy + ch);
			if (right > left && bottom > top) {
				g.setClip(left, top, right - left, bottom - top);
				g.drawImage(image, x - offsets[k], y, Graphics.TOP | Graphics.LEFT);
			}
			x += widths[k] + spacing;
		}
		g.setClip(cx, cy, cw, ch);
	}

	public int getHeight() {
		return images[0].getHeight();
	}

	public int stringWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i)) + spacing;
		}
		return width;
	}

	public int charWidth(char c) {
		int k = chars.indexOf(c);
		return k < 0 ? 0 : widths[k];
	}

	/**
	 * The longest prefix of text that fits in width.
	 */
	public String truncate(String text, int width) {
		int end = 0;
		int used = 0;
		while (end < text.length() && (used += charWidth(text.charAt(end)) + spacing) <= width) {
			end++;
		}
		return text.substring(0, end);
	}

	public static String replace(String find, String with, String text) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = text.indexOf(find, start)) != -1) {
			out.append(text.substring(start, at)).append(with);
			start = at + find.length();
		}
		return out.append(text.substring(start)).toString();
	}
}
