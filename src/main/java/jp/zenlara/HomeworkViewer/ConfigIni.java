/*
 * Holds the application settings from HomeworkViewer.ini, a path relative to the working
 * directory, as one shared instance. loadIniFile fills the properties that the getters read,
 * reading the file only once; later calls return true without rereading it. Each getter reads a
 * key from the bord or config section, or from no section for the homework path, and turns it into
 * a number, flag or string, with fixed fallbacks for missing keys. dispose drops the instance, so
 * the next getInstance starts with nothing loaded.
 */
package jp.zenlara.HomeworkViewer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import jp.zenlara.HomeworkViewer.utility.IniProperties;

public class ConfigIni extends IniProperties
{
	/**
	 * Selector values for getColumnRow: INI_COLUMN asks for the column count, and any other value
	 * asks for the row count.
	 */
	public static final int INI_COLUMN	= 0;
	public static final int INI_ROW		= 1;

	/** インスタンス */
	private static ConfigIni mInstance = null;

	/** ini情報読み込み完了フラグ */
	private boolean mIsloaded	= false;
	/* 設定ファイルのパス情報*/
	private static final String INIFILE				= "HomeworkViewer.ini";

	/* デフォルトとなるマス目のサイズ */
	private static final int COLUMN_DEFAULT = 5;
	private static final int ROW_DEFAULT = 5;

	/* 設定ファイルのHomeworkパスキー */
	private static final String KEY_HOMEWORK_PATH	= "HomeworkPath";

	/* 設定ファイル[bord]セクションキー */
	private static final String SECTION_BORD		= "bord";
	private static final String SECTION_CONFIG		= "config";
	private static final String KEY_INTERVAL		= "interval";
	private static final String KEY_CANVASMODE		= "canvasmode";
	private static final String KEY_CANVASMODE_ON	= "ON";
	private static final String KEY_UNITMAX			= "unitmax";
	private static final String KEY_FILEOUT			= "fileout";

	/* ロガー情報 */
	private Logger mLogger = Logger.getLogger("LocalLogger");

	private static final boolean DEBUG = Define.DEBUG_LOG;

	private ConfigIni()	{
		;
	}

	public static ConfigIni getInstance()
	{
		// Created on first call and kept until dispose().
		if ( mInstance == null ) {
			mInstance = new ConfigIni();
		}

		return mInstance;
	}

	/**
	 * Homeworkフォルダの配置パスを取得します。
	 *
	 * @return
	 */
	public String getHomeworkPath() {
		if (DEBUG) {
			mLogger.finer("Enter in getHomeworkPath");
		}

		String val = getProperty(KEY_HOMEWORK_PATH);

		if (DEBUG) {
			mLogger.finer("Return :" + val);
			mLogger.finer("Exit getHomeworkPath");
		}

		return val;
	}

	/**
	 * プレイヤーの移行時間幅を取得します。
	 *
	 * @return	移行時間幅
	 */
	public int getInterval() {
		if (DEBUG) { mLogger.finer("Enter in getInterval"); }

		int val = 0;
		String str = getProperty(SECTION_BORD, KEY_INTERVAL);
		// A missing interval key gives 0; a non-numeric value throws NumberFormatException.
		if (str != null) {
			val = Integer.parseInt(str);
		}

		if (DEBUG) { mLogger.finer("Return :" + val);}
		if (DEBUG) { mLogger.finer("Exit getInterval"); }

		return val;
	}

	/**
	 * ファイル出力設定を取得
	 *
	 * @return	読み込んだキーの値
	 */
	public String getFileOut() {
		if (DEBUG) { mLogger.finer("Enter in getFileOut"); }

		String str = getProperty(SECTION_CONFIG, KEY_FILEOUT);

		if (DEBUG) { mLogger.finer("Return :" + str);}
		if (DEBUG) { mLogger.finer("Exit getFileOut"); }

		return str;
	}

	/**
	 * 比較表示モードの有効、無効の判定を取得
	 *
	 * @return	読み込んだキーが"ON"の場合:true
	 * 			それ以外:false
	 */
	public boolean isCanvasMode() {
		if (DEBUG) { mLogger.finer("Enter in isCanvasMode"); }

		String str = getProperty(SECTION_BORD, KEY_CANVASMODE);
		boolean ret;
		if (str == null) {
			ret = false;
		} else if (str.equals(KEY_CANVASMODE_ON)) {
			ret = true;
		} else {
			ret = false;
		}

		if (DEBUG) { mLogger.finer("Return :" + ret);}
		if (DEBUG) { mLogger.finer("Exit isCanvasMode"); }

		return ret;
	}
	/**
	 * 比較表示モードのマス目のコマ数を取得
	 *
	 * @return	ConfigIni.INI_COLUMN:列
	 * 			ConfigIni.INI_ROW:行
	 */
	public int getColumnRow(int attr) {
		if (DEBUG) { mLogger.finer("Enter in getColumnRow"); }

		String val = getProperty(SECTION_BORD, KEY_UNITMAX);
		int ret;
		if (val == null) {
			if (attr == INI_COLUMN) {
				ret = COLUMN_DEFAULT;
			} else {
				ret = ROW_DEFAULT;
			}
		} else {
			// The value is lowercased before splitting on x, so both "6x4" and "6X4" give 6
			// columns and 4 rows; a 0 on either side falls back to 5, as does a missing key.
			val = val.toLowerCase();
			String[] size = val.split("x");
			if (attr == INI_COLUMN) {
				ret = Integer.parseInt(size[0]);
				if (ret == 0) {
					ret = COLUMN_DEFAULT;
				}
			} else {
				// If the value has no x, size has one element and this line throws
				// ArrayIndexOutOfBoundsException.
				ret = Integer.parseInt(size[1]);
				if (ret == 0) {
					ret = ROW_DEFAULT;
				}
			}
		}

		if (DEBUG) { mLogger.finer("Return : " + ret); }
		if (DEBUG) { mLogger.finer("Exit getColumnRow"); }

		return ret;
	}

	/**
	 * 設定ファイルを読み込む
	 *
	 * @param charCode 文字コード
	 * @return	読み込み失敗:false
	 * 			読み込み成功:true
	 */
	public boolean loadIniFile(String charCode)
	{
		if (DEBUG) {
			mLogger.finer("Enter in loadIniFile");
		}

		boolean ret = false;
		InputStreamReader in = null;

		// Once a load has succeeded, later calls skip the file entirely, even with a different
		// charCode.
		if ( mIsloaded ) {
			return true;
		}

		try {
			in = new InputStreamReader(new BufferedInputStream(
					new FileInputStream(INIFILE)), charCode);
			load(in, charCode);
			ret = true;
			// Set only after load returns without an exception, so a failed attempt can be
			// retried.
			mIsloaded = true;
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
	 * インスタンス解放を行います。
	 *
	 */
	public static void dispose()
	{
		// Only the reference is cleared; the next getInstance creates a new object whose mIsloaded
		// is false, so loadIniFile reads the file again.
		mInstance = null;
	}

	/**
	 * 対象iniファイルのBOMチェックを行います。
	 *
	 * @return	不正：false
	 * 			正常：true
	 */
	public boolean containsBOM() {
		if (DEBUG) {
			mLogger.finer("Enter in containsBOM");
		}

		boolean ret = false;

		try {
			// A missing file or a read error also gives false.
			ret = super.containsBOM(INIFILE);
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
	 * 設定ファイルの存在チェックを行います。
	 *
	 * @return 不正：false
	 * 		 		正常：true
	 */
	public boolean configIniExists() {
		if (DEBUG) {
			mLogger.finer("Enter in existsIni");
		}

		boolean ret = false;
		File file = new File(INIFILE);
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
