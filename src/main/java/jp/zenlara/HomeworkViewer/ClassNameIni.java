/*
 * Reads classname.ini from a given folder through IniProperties and returns the class names in its
 * Class section. getClassNameList loads the file itself on every call. It then collects every
 * value except the one under key max, removes tab characters, and keeps only as many values as max
 * allows. The other two public methods check the same file's existence and byte order mark
 * separately and need no prior load.
 */
package jp.zenlara.HomeworkViewer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import jp.zenlara.HomeworkViewer.utility.IniProperties;

public class ClassNameIni extends IniProperties
{
	/**
	 * The leading separator is joined straight onto homePath, so callers pass homePath without a
	 * trailing separator.
	 */
	private static final String INIFILE = File.separator + "classname.ini";
	private Logger mLogger = Logger.getLogger("LocalLogger");
	private static final boolean DEBUG = Define.DEBUG_LOG;

	/* classname.iniキーセクション */
	private static final String SECTION_CLASS			= "Class";

	/* classname.iniキーキー */
	private static final String KEY_MAX				= "max";

	/**
	 * 	classname.iniに記載された枚数分の授業名一覧を取得
	 * @return 取得エラー時はnull、成功時ArrayList<String>
	 */
	public ArrayList<String> getClassNameList (String homePath, String charCode)
	{
		// classname.iniファイルの読み込み
		if (!loadIniFile(homePath, charCode)) {
			// A missing or unreadable file gives null, unlike an empty or absent section, which
			// gives an empty list.
			return null;
		}

		// classname.iniのキー[max]を取得しクラス数に制限をかける
		int maxCount = 0;

		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> props = properties(SECTION_CLASS);
		ArrayList<String> tempList = new ArrayList<String>(); // keyではなく値から「TAB」文字を削除してsetするため
		String name;
		String val;
		if (props != null) {
			while (props.hasNext()) {
				name = props.next();

				// The max value goes through Integer.parseInt, so a non-numeric value throws
				// NumberFormatException out of this method.
				if (!name.equals(KEY_MAX)) {
					val = getProperty(SECTION_CLASS, name);
					tempList.add( val.replace("\t", ""));
				} else {
					// classname.iniのキー max の値=最大クラス数を取得
					maxCount = Integer.parseInt(getProperty(SECTION_CLASS, name));
				}
			}

			// クラスiniキーからクラス名をArrayList<String>に設定
			for (int i=0; i < tempList.size(); i++) {
				// classname.iniキー max の数まで設定する
				if (list.size() < maxCount) {
					// With keys 1=A, 2=B, 3=C and max=2, this keeps A and B in the order
					// properties() returned them; without a max key, maxCount stays 0 and the
					// result is empty.
					list.add(tempList.get(i));
				}
			}

		} else {
			// クラス名記載なし
			return list;
		}
		return list;
	}

	/**
	 * classname.iniファイルを読み込みます。
	 *
	 * @param homePath パス情報のみ
	 * @return 	読み込み失敗:false
	 * 			読み込み成功:true
	 */
	private boolean loadIniFile(String homePath, String charCode)
	{
		boolean ret = false;
		InputStreamReader in = null;
		if (DEBUG) {
			mLogger.finer("Enter in loadIniFile");
		}

		// Any FileNotFoundException or other IOException ends as false; the finally block still
		// closes the reader and ignores errors from close.
		try {
			in = new InputStreamReader(new BufferedInputStream(
					new FileInputStream(homePath + INIFILE)), charCode);
			load(in, charCode);
			ret = true;
		} catch (FileNotFoundException e1) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		if (DEBUG) {
			mLogger.finer("Return :" + ret);
			mLogger.finer("Exit loadIniFile");
		}

		return ret;
	}

	/**
	 * 対象iniファイルのBOMチェックを行います。
	 *
	 * @return	不正：false
	 * 			正常：true
	 */
	public boolean indexIniContainsBOM(String homePath) {
		if (DEBUG) {
			mLogger.finer("Enter in containsBOM");
		}

		boolean ret = false;

		try {
			// Returns whatever the IniProperties check reports for homePath plus the file name; a
			// missing file or read error gives false.
			ret = super.containsBOM(homePath + INIFILE);
		} catch (FileNotFoundException e1) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		}

		if (DEBUG) {
			mLogger.finer("Return :" + ret);
			mLogger.finer("Exit containsBOM");
		}
		return ret;
	}

	/**
	 * classname.iniファイルの存在チェックを行います。
	 *
	 * @return 不正：false
	 * 		 		正常：true
	 */
	public boolean classNameIniExists(String homePath) {
		if (DEBUG) {
			mLogger.finer("Enter in existsIni");
		}

		boolean ret = false;
		// Only checks that the path exists, without opening or parsing it.
		File file = new File(homePath + INIFILE);
		if (file.exists()) {
			ret = true;
		} else {
			ret = false;
		}

		if (DEBUG) {
			mLogger.finer("Return :" + ret);
			mLogger.finer("Exit existsIni");
		}

		return ret;
	}
}
