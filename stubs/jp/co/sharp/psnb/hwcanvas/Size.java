/*
 * Stand-in for the pupils' tablet stroke library (jp.co.sharp.*), which is served nowhere.
 * Written from this project's callers: a width and height in pixels.
 */
package jp.co.sharp.psnb.hwcanvas;

public class Size
{
	private int mWidth;
	private int mHeight;

	public Size(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}
}
