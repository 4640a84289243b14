/*
 * Stand-in for the pupils' tablet stroke library (jp.co.sharp.*), which is served nowhere.
 * Written from this project's callers: one entry of the ink history. Type 0 draws a stroke,
 * 1 clears all, 2 deletes the stroke at getDeletedOperationIndex. Stored in .stroke files.
 */
package jp.co.sharp.psnb.hwcanvas;

import java.io.Serializable;

public class Operation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int mType;
	private boolean mValid = true;
	private Stroke mStroke;
	private int mDeletedOperationIndex = -1;

	public Operation(int type)
	{
		mType = type;
	}

	public int getType()
	{
		return mType;
	}

	public boolean isValid()
	{
		return mValid;
	}

	public void setValid(boolean valid)
	{
		mValid = valid;
	}

	public Stroke getStroke()
	{
		return mStroke;
	}

	public void setStroke(Stroke stroke)
	{
		mStroke = stroke;
	}

	public int getDeletedOperationIndex()
	{
		return mDeletedOperationIndex;
	}

	public void setDeletedOperationIndex(int index)
	{
		mDeletedOperationIndex = index;
	}
}
