/*
 * Reads the INI files that describe homework folders and turns them into ClassHomework lists and
 * Homework objects. One shared instance from getInstance loads a file through loadIniFile into the
 * inherited IniProperties store. getHomeworkFolderList then walks the Class section of index.ini,
 * and getHomework walks the Class and Member sections of lesson.ini. The loaded flag and the
 * running folder count both live on that instance and are reset only by dispose followed by a new
 * getInstance call.
 */
package jp.zenlara.HomeworkViewer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Logger;

import jp.zenlara.HomeworkViewer.utility.IniProperties;
import jp.zenlara.HomeworkViewer.utility.Utility;

public class ReadHomeworkIni extends IniProperties {
	private static ReadHomeworkIni mInstance = null;
	/**
	 * Set after the first successful load and never set back to false in this class, so every
	 * later loadIniFile call on this instance returns true without reading its file.
	 */
	private boolean mIsloaded = false;
	/**
	 * Joined straight onto a folder path with the platform's separator, so callers pass the folder
	 * without a trailing separator.
	 */
	private static final String INIFILE_INDEX = File.separator + "index.ini";
	private static final String INIFILE_LESSON = File.separator + "lesson.ini";
	private static final String SECTION_CLASS = "Class";
	private static final String SECTION_MEMBER = "Member";
	private static final String SECTION_KEY_HOMEWORK = "homework";
	private static final String SECTION_KEY_DATE = "date";
	private static final String SECTION_KEY_COMMENT = "coment";
    /**
     * Counts folders added by getHomeworkFolderList across all of its calls on this instance; once
     * it reaches a file's max value, no more folders are added.
     */
    private int totalHomeworkFolderCount = 0;
    private Logger mLogger = Logger.getLogger("LocalLogger"); 
	private static final boolean DEBUG = false;

	private ReadHomeworkIni() {
		totalHomeworkFolderCount = 0;
	}

	public static ReadHomeworkIni getInstance() {
		if (mInstance == null) {
			mInstance = new ReadHomeworkIni();
		}
		return mInstance;
	}

	/**
	 * index.iniが存在するかをチェックする
	 * @param homePath
	 * @return
	 */
	public boolean IndexIniExists(String homePath){
		File file = new File(homePath+INIFILE_INDEX);

		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定したフォルダにlesson.iniが存在するかをチェックする。
	 * @param homePath
	 * @return
	 */
	public boolean LessonIniExists(String homePath){
		File file = new File(homePath+INIFILE_LESSON);

		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * フォルダー一覧にlesson.iniが存在するかをチェックする。
	 * @param homePathList
	 * @return
	 */
	public boolean LessonIniExists(ArrayList<String> homePathList){
		// Returns true if at least one folder in the list holds lesson.ini; an empty list gives
		// false.
		boolean ret = false;
		int cnt = 0;
		for (int i=0;i<homePathList.size();i++){
			File file = new File(homePathList.get(i)+INIFILE_LESSON);
			if (file.exists()) {
				cnt ++;
			}
		}
		if (cnt >0){
			ret = true;
		}
		return ret;
	}

	/**
	 * 宿題情報を取得して返す
	 * @param className クラス名
	 * @param homePath パス名
	 * @param folderName フォルダ名
	 * @param charCode 文字コード
	 * @return
	 */
	public Homework getHomework(String className,String homePath,String folderName,String charCode){
		// Stays 0 unless the Class section has a max key, and while it is 0 no Member entry is
		// read.
		int studentCnt = 0;
		String homeworkDataFile = "";
		String homeworkDate="";
		String homeworkComment="";

		ArrayList<Student> wkStudent = new ArrayList<Student>();

		// lesson.ini sits inside the homework folder under homePath; a failed read makes the whole
		// result null.
		if (loadIniFile(homePath+File.separator+folderName,INIFILE_LESSON,charCode) == false)
		{
			return null;
		}
		Iterator<String> propsClass = properties(SECTION_CLASS);
		if (propsClass != null) {
			while (propsClass.hasNext()) {
				String name = propsClass.next();
				if (name.equals("max")){
					String val = getProperty(SECTION_CLASS, name);
					// A non-numeric max throws NumberFormatException, which is not caught here.
					studentCnt = Integer.parseInt(val);
				}else if (name.equals(SECTION_KEY_DATE)){
					homeworkDate = getProperty(SECTION_CLASS, name);
				}else if (name.equals(SECTION_KEY_COMMENT)){
					homeworkComment = getProperty(SECTION_CLASS, name);					
				}else if (name.equals(SECTION_KEY_HOMEWORK)){
					String val = getProperty(SECTION_CLASS, name);
					// The homework value is a file name relative to the homework folder and is
					// turned into a full path.
					homeworkDataFile = homePath+File.separator+folderName+File.separator+val;
				}
			}
		}
		// Without a date key, the creation date of lesson.ini is used instead; if that can't be
		// read either, the method returns null and the homework is dropped.
		if (homeworkDate == null || homeworkDate.equals("")){
			homeworkDate = getCreateDate(homePath+File.separator+folderName+INIFILE_LESSON);
			if (homeworkDate == null||homeworkDate.equals("")){
				return null;
			}
		}
		Iterator<String> propsMember = properties(SECTION_MEMBER);
		if (propsMember != null) {
			while (propsMember.hasNext()) {
				String name = propsMember.next();
				// Only the first studentCnt members in the section's iteration order are kept;
				// later ones are skipped.
				if (wkStudent.size() < studentCnt){
				String value = getProperty(SECTION_MEMBER, name);
				// Each member value is tab separated: field 0 is the student ID, which is also
				// used to find stroke files, and field 1 is the name; both the key and field 0
				// must parse as integers.
				String [] aryStudent = value.split("\t");
				String wkStrokeFile = ""; 
				String folderPath = homePath+File.separator+folderName;
				wkStrokeFile = Utility.getStudentStrokeFiles(folderPath,aryStudent[0]);
				// The member key is the seat number; for className "A", key "3" and name "N", the
				// display name becomes "A3番", then a newline, then "N".
				wkStudent.add(new Student(Integer.parseInt(name),Integer.parseInt(aryStudent[0]),className+name+"番\n"+aryStudent[1],wkStrokeFile));
				// Re-sorting after each add keeps the list in seat-number order whatever order the
				// section yields.
				Collections.sort(wkStudent, new StudentComparator());
			}
			}
		}
		
		return new Homework(studentCnt, homeworkDataFile,homeworkComment, homeworkDate, wkStudent);
	}

	/**
	 * 指定したクラスの宿題フォルダ一覧を取得して返す
	 * @param idx
	 * @param homePath
	 * @param className
	 * @param charCode
	 * @return
	 */
	public ArrayList<ClassHomework> getHomeworkFolderList(int idx,String homePath,String className,String charCode){
		// index.ini sits directly in homePath; a failed read yields null.
		if (loadIniFile(homePath,INIFILE_INDEX,charCode)== false)
		{
			return null;
		}

        int maxCount=0;
        ArrayList<ClassHomework> listHomework = new ArrayList<ClassHomework>(); //宿題情報
        
        Iterator<String> props = properties(SECTION_CLASS);
		
        ArrayList<ClassHomework> tempListHomework = new ArrayList<ClassHomework>(); //宿題情報
        
 		if (props != null) {
			while (props.hasNext()) {
				String name = props.next();
				// Every key other than max is one folder entry; tabs are stripped from its value
				// before it is wrapped in a ClassHomework with no Homework yet.
				if (!name.equals("max")){
					String val = getProperty(SECTION_CLASS, name);
					tempListHomework.add(new ClassHomework(name, val.replace("\t", ""), null));
				}else{
					String val = getProperty(SECTION_CLASS, name);
					maxCount = Integer.parseInt(val);
				}
			}
		}
		
 		
 		// Keeps entries whose homework name contains className and stops adding once the shared
 		// count reaches max; for example, max 5 with 3 already counted from an earlier call leaves
 		// room for 2.
 		for (int i=0;i<tempListHomework.size();i++){
 			if (totalHomeworkFolderCount < maxCount){
 				if (tempListHomework.get(i).getHomeworkName().indexOf(className) > -1){
 					listHomework.add(tempListHomework.get(i));
 					totalHomeworkFolderCount ++;
 				}
 			}
 		}
        // An empty match list is reported as null, so callers test for null rather than for an
        // empty list.
        if (listHomework.size() == 0){
        	listHomework = null;
        }
        return listHomework;
	}

	/**
	 * 指定したINIファイルを読み込む
	 * @param homePath パス
	 * @param fileName ファイル名
	 * @param charCode 文字コード
	 * @return 読み込み結果（true:OK/false:NG）
	 */
	public boolean loadIniFile(String homePath,String fileName,String charCode) {
		InputStreamReader in = null;
		boolean ret = false;
		if (mIsloaded == true){
			ret = true;
		}else{
			try {
				in = new InputStreamReader(new BufferedInputStream(new FileInputStream(homePath+fileName)),charCode);
				load(in, charCode);
				ret = true;
				mIsloaded = true;
			} catch (FileNotFoundException e) {
				ret = false;
			} catch (IOException e) {
				ret = false;
			} finally {
				// The reader is closed whether or not load succeeded; a failure while closing is
				// ignored.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return ret;
	}
	
	public String getCreateDate(String fileName) {
		Path path;
		try {
			path = FileSystems.getDefault().getPath(fileName);
			BasicFileAttributes attrs = Files.readAttributes( path, BasicFileAttributes.class );
			FileTime ft = attrs.creationTime();
			// FileTime.toString gives ISO-8601 text in UTC such as yyyy-MM-ddThh:mm:ssZ, so the
			// first ten characters with the dashes removed give yyyyMMdd, the form the search
			// dialog compares; any failure returns null.
			String ret = ft.toString().substring(0,10).replace("-", "");
			return ret;
		} catch (Exception e) {
		}
 		return null;
	}

	public static void dispose() {
		// After this, getInstance builds a new instance with the flag and count cleared, which is
		// the only way here to let loadIniFile read another file.
		mInstance = null;
	}

    // 番号順に並び替えるためのクラス
	class StudentComparator implements Comparator<Student>{
		@Override
		public int compare(Student s, Student t){
			// Orders students by seat number, ascending.
			return (s.getID() - t.getID());
        }
	}
	
	/** 
	 * BOMの有無をチェックする
	 * @param homePath
	 * @return
	 */
	public boolean indexIniContainsBOM(String homePath) {
		boolean ret = false;
		try {
			// A missing or unreadable file counts as having no BOM.
			ret = containsBOM(homePath+INIFILE_INDEX);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}
	
	/** 
	 * BOMの有無をチェックする
	 * @param homePath
	 * @return
	 */
	public boolean lessonIniContainsBOM(String homePath) {
		boolean ret = false;
		try {
			// The same rule holds for lesson.ini: read failures give false.
			ret = containsBOM(homePath+INIFILE_LESSON);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}
}
