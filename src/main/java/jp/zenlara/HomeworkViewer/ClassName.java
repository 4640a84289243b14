/*
 * Pairs a class index and name, fixed at construction, with the list of that class's ClassHomework
 * entries, which setClassHomeworkList can swap.
 */
package jp.zenlara.HomeworkViewer;

import java.util.ArrayList;

public class ClassName
{
	private int mClassIdx							= 0;
	private String mClassName						= null;
	private ArrayList<ClassHomework> mClassHomeworkList = null;

	public ClassName (int idx,  String name, ArrayList<ClassHomework> list)
	{
		mClassIdx			= idx;
		mClassName			= name;
		mClassHomeworkList	= list;
	}

	public int getClassIdx()
	{
		return mClassIdx;
	}

	public String getClassName()
	{
		return mClassName;
	}

	/**
	 * The list is kept by reference, so changes made later through the caller's list show up in
	 * getClassHomeworkList.
	 */
	public void setClassHomeworkList (ArrayList<ClassHomework> list)
	{
		mClassHomeworkList	= list;
	}

	public ArrayList<ClassHomework> getClassHomeworkList()
	{
		return mClassHomeworkList;
	}
}
