/*
 * Holds one homework entry of a class: its folder number and name, fixed at construction, and a
 * Homework that setHomework can replace later.
 */
package jp.zenlara.HomeworkViewer;

public class ClassHomework
{
	private String mFolderNumber = null;
	private String mHomeworkName = null;
	private Homework mHomework = null;

	public ClassHomework (String num, String homeworkName, Homework homework)
	{
		mFolderNumber	= num;
		mHomeworkName	= homeworkName;
		mHomework		= homework;
	}

	public String getFolderNumber()
	{
		return mFolderNumber;
	}

	public String getHomeworkName()
	{
		return mHomeworkName;
	}

	/**
	 * Replaces the Homework given to the constructor; null is stored as given.
	 */
	public void setHomework (Homework homework)
	{
		mHomework = homework;
	}

	public Homework getHomework()
	{
		return mHomework;
	}
}
