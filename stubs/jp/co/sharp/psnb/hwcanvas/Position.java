/*
 * Stand-in for the pupils' tablet stroke library (jp.co.sharp.*), which is served nowhere.
 * Written from this project's callers: a point of a stroke, stored in .stroke files.
 */
package jp.co.sharp.psnb.hwcanvas;

import java.io.Serializable;

public class Position implements Serializable
{
	private static final long serialVersionUID = 1L;

	private float mX;
	private float mY;

	public Position()
	{
	}

	public Position(float x, float y)
	{
		mX = x;
		mY = y;
	}

	public Position(Position pos)
	{
		this(pos.mX, pos.mY);
	}

	public float getX()
	{
		return mX;
	}

	public float getY()
	{
		return mY;
	}

	public void setX(float x)
	{
		mX = x;
	}

	public void setY(float y)
	{
		mY = y;
	}

	public void set(float x, float y)
	{
		mX = x;
		mY = y;
	}
}
