/** 报表引擎库的替身（stand-in）：算好的统计图，用 Java2D 画成柱图或折线图（含坐标轴、分类名、图例和标题）。 */
package com.runqian.report4.usermodel.dmgraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class DMImageValue {
	private static final Color[] COLORS = { new Color(0x4472C4), new Color(0xED7D31), new Color(0xA5A5A5),
			new Color(0xFFC000), new Color(0x5B9BD5), new Color(0x70AD47), new Color(0x9E480E), new Color(0x264478) };
	private final boolean line;
	private final String title, xTitle, yTitle;
	private final Object[] categories, series;
	/** [分类][系列] */
	private final double[][] values;

	public DMImageValue(boolean line, String title, String xTitle, String yTitle, Object[] categories, Object[] series, double[][] values) {
		this.line = line;
		this.title = title;
		this.xTitle = xTitle;
		this.yTitle = yTitle;
		this.categories = categories;
		this.series = series;
		this.values = values;
	}

	/** 画在 (x, y) 起、宽 w 高 h 的框内 */
	public void paint(Graphics2D g, int x, int y, int w, int h) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setClip(x, y, w, h);
		g.setColor(Color.WHITE);
		g.fillRect(x, y, w, h);
		g.setFont(new Font("Dialog", Font.PLAIN, 12));
		FontMetrics fm = g.getFontMetrics();
		int fh = fm.getHeight();
		double min = 0, max = 0;
		for (double[] row : values) {
			for (double v : row) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		if (max == min) {
			max = min + 1;
		}
		int legendW = 0;
		for (Object s : series) {
			legendW = Math.max(legendW, fm.stringWidth(String.valueOf(s)) + 24);
		}
		int labelW = 0;
		for (int i = 0; i <= 5; i++) {
			labelW = Math.max(labelW, fm.stringWidth(label(min + (max - min) * i / 5)));
		}
		int left = x + 10 + (yTitle.isEmpty() ? 0 : fh) + labelW + 8;
		int right = x + w - 10 - legendW;
		int top = y + 10 + (title.isEmpty() ? 0 : fh + 6);
		int bottom = y + h - 10 - fh - 4 - (xTitle.isEmpty() ? 0 : fh);
		double scale = (bottom - top) / (max - min);
		int zero = bottom - (int) Math.round(-min * scale);
		// 纵轴刻度和网格线
		for (int i = 0; i <= 5; i++) {
			double v = min + (max - min) * i / 5;
			int yy = bottom - (int) Math.round((v - min) * scale);
			g.setColor(new Color(0xE0E0E0));
			g.drawLine(left, yy, right, yy);
			g.setColor(Color.BLACK);
			g.drawString(label(v), left - 4 - fm.stringWidth(label(v)), yy + fm.getAscent() / 2);
		}
		g.drawLine(left, top, left, bottom);
		g.drawLine(left, zero, right, zero);
		int n = Math.max(1, categories.length), m = Math.max(1, series.length);
		double slot = (right - left) / (double) n;
		g.setStroke(new BasicStroke(2f));
		for (int s = 0; s < series.length; s++) {
			g.setColor(COLORS[s % COLORS.length]);
			int px = 0, py = 0;
			for (int c = 0; c < categories.length; c++) {
				int vy = bottom - (int) Math.round((values[c][s] - min) * scale);
				if (line) {
					int cx = left + (int) (slot * (c + 0.5));
					if (c > 0) {
						g.drawLine(px, py, cx, vy);
					}
					g.fillOval(cx - 3, vy - 3, 7, 7);
					px = cx;
					py = vy;
				} else {
					double bw = slot * 0.8 / m;
					int bx = left + (int) (slot * c + slot * 0.1 + bw * s);
					g.fillRect(bx, Math.min(vy, zero), Math.max(1, (int) bw), Math.abs(zero - vy));
				}
			}
		}
		g.setColor(Color.BLACK);
		for (int c = 0; c < categories.length; c++) {
			String cat = String.valueOf(categories[c]);
			g.drawString(cat, left + (int) (slot * (c + 0.5)) - fm.stringWidth(cat) / 2, bottom + 4 + fm.getAscent());
		}
		// 图例
		for (int s = 0; s < series.length; s++) {
			int ly = top + s * (fh + 4);
			g.setColor(COLORS[s % COLORS.length]);
			g.fillRect(right + 10, ly + (fh - 10) / 2, 10, 10);
			g.setColor(Color.BLACK);
			g.drawString(String.valueOf(series[s]), right + 24, ly + fm.getAscent());
		}
		// 标题
		g.drawString(xTitle, (left + right - fm.stringWidth(xTitle)) / 2, y + h - 10 - fm.getDescent());
		g.setFont(g.getFont().deriveFont(Font.BOLD, 14f));
		g.drawString(title, x + (w - g.getFontMetrics().stringWidth(title)) / 2, y + 10 + g.getFontMetrics().getAscent());
		g.setFont(g.getFont().deriveFont(Font.PLAIN, 12f));
		g.rotate(-Math.PI / 2);
		g.drawString(yTitle, -(top + bottom + fm.stringWidth(yTitle)) / 2, x + 10 + fm.getAscent());
		g.rotate(Math.PI / 2);
	}

	private static String label(double v) {
		return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.format("%.2f", v);
	}
}
