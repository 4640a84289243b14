/*
 * Working stand-in for WindowBuilder's SWTResourceManager, which no served package holds.
 * Written from this project's callers: images, fonts and colours made once, cached, and all
 * released by dispose().
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager
{
	private static HashMap<String, Image> mImages = new HashMap<String, Image>();
	private static HashMap<String, Font> mFonts = new HashMap<String, Font>();
	private static HashMap<RGB, Color> mColors = new HashMap<RGB, Color>();

	/**
	 * @param path next to the class, or from the classpath root when it starts with /
	 * @return the image, or null when the resource is missing or unreadable
	 */
	public static Image getImage(Class<?> clazz, String path)
	{
		String key = clazz.getName() + '|' + path;
		Image image = mImages.get(key);
		if (image == null) {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				if (in == null) {
					return null;
				}
				image = new Image(Display.getCurrent(), in);
			} catch (IOException | RuntimeException e) {
				return null;
			}
			mImages.put(key, image);
		}
		return image;
	}

	public static Font getFont(String name, int size, int style)
	{
		String key = name + '|' + size + '|' + style;
		Font font = mFonts.get(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), name, size, style);
			mFonts.put(key, font);
		}
		return font;
	}

	/**
	 * System colours belong to the display, so they are neither cached nor disposed here.
	 */
	public static Color getColor(int systemColorId)
	{
		return Display.getCurrent().getSystemColor(systemColorId);
	}

	public static Color getColor(int r, int g, int b)
	{
		return getColor(new RGB(r, g, b));
	}

	public static Color getColor(RGB rgb)
	{
		Color color = mColors.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			mColors.put(rgb, color);
		}
		return color;
	}

	public static void dispose()
	{
		for (Image image : mImages.values()) {
			image.dispose();
		}
		for (Font font : mFonts.values()) {
			font.dispose();
		}
		for (Color color : mColors.values()) {
			color.dispose();
		}
		mImages.clear();
		mFonts.clear();
		mColors.clear();
	}
}
