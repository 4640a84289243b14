/*
 * Stand-in for the pupils' tablet stroke library (jp.co.sharp.*), which is served nowhere.
 * Written from this project's callers: one pen stroke with its ink settings and its points,
 * each with an action (0 down, 1 move, 2 up). Stored in .stroke files.
 */
package jp.co.sharp.psnb.hwcanvas;

import java.io.Serializable;
import java.util.ArrayList;

public class Stroke implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int mInkMode;
	/** ARGB */
	private int mInkColor;
	private float mInkWidth;
	private int mInkDirection;
	private ArrayList<Integer> mActionList = new ArrayList<Integer>();
	private ArrayList<Position> mPositionList = new ArrayList<Position>();

	public Stroke()
	{
	}

	public Stroke(Stroke stroke)
	{
		mInkMode = stroke.mInkMode;
		mInkColor = stroke.mInkColor;
		mInkWidth = stroke.mInkWidth;
		mInkDirection = stroke.mInkDirection;
		mActionList.addAll(stroke.mActionList);
		for (Position pos : stroke.mPositionList) {
			mPositionList.add(new Position(pos));
		}
	}

	public void add(int action, float x, float y)
	{
		mActionList.add(action);
		mPositionList.add(new Position(x, y));
	}

	public ArrayList<Integer> getActionList()
	{
		return mActionList;
	}

	public ArrayList<Position> getPositionList()
	{
		return mPositionList;
	}

	public int getInkMode()
	{
		return mInkMode;
	}

	public void setInkMode(int inkMode)
	{
		mInkMode = inkMode;
	}

	public int getInkColor()
	{
		return mInkColor;
	}

	public void setInkColor(int inkColor)
	{
		mInkColor = inkColor;
	}

	public float getInkWidth()
	{
		return mInkWidth;
	}

	public void setInkWidth(float inkWidth)
	{
		mInkWidth = inkWidth;
	}

	public int getInkDirection()
	{
		return mInkDirection;
	}

	public void setInkDirection(int inkDirection)
	{
		mInkDirection = inkDirection;
	}
}
