/*
 * Holds one homework assignment's data (a count, data file name, comment and date) together with
 * its list of students, all fixed at construction and read through getters.
 */
package jp.zenlara.HomeworkViewer;

import java.util.ArrayList;

public class Homework
{
	private int mMaxNum = 0;
	private String mHomeworkDataFile = null;
	private String mHomeworkComment = null;
	private String mHomeworkDate = null;
	private  ArrayList<Student> mStudentList = null;

	// 宿題固有の情報
	// 生徒毎の情報
	public Homework (int num, String dataFile, String comment, String date, ArrayList<Student> list) {
		mMaxNum = num;
		mHomeworkDataFile = dataFile;
		mHomeworkComment = comment;
		mHomeworkDate = date;
		// The list is kept by reference, not copied.
		mStudentList = list;
	}

	public int getMaxNum() {
		return mMaxNum;
	}
	public String getHomeworkDataFile() {
		return mHomeworkDataFile;
	}
	public String getHomeworkComment() {
		return mHomeworkComment;
	}
	public String getHomeworkDate() {
		return mHomeworkDate;
	}
	public ArrayList<Student> getStudentList() {
		return mStudentList;
	}
}
