/*
 * Stand-in for the pupils' tablet stroke library (jp.co.sharp.*), which is served nowhere.
 * Written from this project's callers: a .stroke file is one DbHistoryList written with
 * ObjectOutputStream.
 */
package jp.co.sharp.android.common;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.sharp.psnb.hwcanvas.Operation;

public class DbHistoryList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<Operation> mOpHistoryList = new ArrayList<Operation>();

	public ArrayList<Operation> getOpHistoryList()
	{
		return mOpHistoryList;
	}

	public void setOpHistoryList(ArrayList<Operation> opHistoryList)
	{
		mOpHistoryList = opHistoryList;
	}
}
