/*
 * Holds one student's seat number, student ID, display name and stroke-image file path;
 * ReadHomeworkIni sorts students by the seat number, and only the stroke path can change after
 * construction.
 */
package jp.zenlara.HomeworkViewer;

public class Student {
	private String mName = null;	//学生情報
	private int mID = 0; //番号
	private int mStudentID = 0; //学生ID
	private String mStrokeFile = ""; //ストローク画像ファイル
	public Student(int num,int id,String name,String strokeFile) {
		mID = num;
		mStudentID = id;
		mName = name;
		mStrokeFile = strokeFile;
	}

	public int getID(){
		return mID;	
	}
	
	public int getStudentID(){
		return mStudentID;	
	}
	
	public String getName() {
		return mName;
	}
	
	public void setStrokeFile(String StrokeFile) {
		mStrokeFile = StrokeFile;
	}

	public String getStrokeFile() {
		return mStrokeFile;
	}

}
