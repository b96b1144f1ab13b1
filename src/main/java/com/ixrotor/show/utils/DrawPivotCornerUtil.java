/*
 * Draws a pivot table's diagonal corner header into an RGB image and saves it as a JPEG. The steps
 * are a background fill, a one-pixel border, then one or two diagonals from the top-left corner,
 * then texts placed using font metrics. Colours and font come from cornerCss; the defaults are a
 * white background, black border and text, and plain Dialog at size 12. texts needs at least two
 * entries.
 */
package com.ixrotor.show.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * 画交叉表左上角的斜线表头
 */
public class DrawPivotCornerUtil {
	/**
	 * 画斜线表头并写成 JPEG 文件。两个文字时一条斜线：texts[0]（行维）在左下，texts[1]（列维）在右上；
	 * 三个文字时从左上角引两条斜线，texts[2]（统计字段）放在中间。
	 * @param width 宽（像素）
	 * @param height 高（像素）
	 * @param texts 表头文字
	 * @param outFile 输出的 JPEG 文件路径
	 * @param cornerCss 样式文件 Corner 元素的属性：backgroundColor、borderColor、color、fontFamily、fontSize、fontStyle、fontWeight
	 * @throws IOException 写文件出错
	 */
	public static void graphicsCorner(int width, int height, String[] texts, String outFile, JSONObject cornerCss) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.decode(cornerCss.optString("backgroundColor", "#ffffff")));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.decode(cornerCss.optString("borderColor", "#000000")));
			g.setStroke(new BasicStroke(1));
			// Drawing to width-1 and height-1 keeps the right and bottom border lines inside the
			// image.
			g.drawRect(0, 0, width - 1, height - 1);
			// With three texts the diagonals end at mid-bottom and mid-right. For example, a
			// 200x100 image gets lines to (100,100) and (200,50).
			if (texts.length > 2) {
				g.drawLine(0, 0, width / 2, height);
				g.drawLine(0, 0, width, height / 2);
			} else {
				g.drawLine(0, 0, width, height);
			}
			// The flags are OR-ed, so bold plus italic gives BOLD|ITALIC.
			int style = ("bold".equalsIgnoreCase(cornerCss.optString("fontWeight")) ? Font.BOLD : Font.PLAIN)
					| ("italic".equalsIgnoreCase(cornerCss.optString("fontStyle")) ? Font.ITALIC : Font.PLAIN);
			// fontSize must be a plain integer string; a value such as 12px makes parseInt throw
			// NumberFormatException.
			g.setFont(new Font(cornerCss.optString("fontFamily", "Dialog"), style, Integer.parseInt(cornerCss.optString("fontSize", "12"))));
			g.setColor(Color.decode(cornerCss.optString("color", "#000000")));
			FontMetrics fm = g.getFontMetrics();
			// The baseline is raised by the descent plus 2 so the row text clears the bottom
			// border, and x=3 keeps it off the left edge. String.valueOf turns a null text into
			// the word null.
			g.drawString(String.valueOf(texts[0]), 3, height - fm.getDescent() - 2);
			// The column text is right-aligned at width minus its width minus 3. Its baseline sits
			// at ascent plus 2 so the glyph tops clear the top border.
			g.drawString(String.valueOf(texts[1]), width - fm.stringWidth(String.valueOf(texts[1])) - 3, fm.getAscent() + 2);
			if (texts.length > 2) {
				// The stat text is centred on x = 3/4 of the width, with its baseline near 3/4 of
				// the height, which puts it between the two diagonals. For a 200x100 image that is
				// x = 150 minus half the text width, and y = 75 plus half the ascent.
				g.drawString(texts[2], width * 3 / 4 - fm.stringWidth(texts[2]) / 2, height * 3 / 4 + fm.getAscent() / 2);
			}
		} finally {
			// Disposing in finally frees the graphics context even when a colour or font size
			// fails to parse. In that case nothing is written.
			g.dispose();
		}
		File file = new File(outFile);
		// Creates any missing parent directories before ImageIO writes the file.
		file.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", file);
	}
}
