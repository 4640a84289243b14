/*
 * Parses ini text into sections of key-value pairs kept in file order, then answers lookups by
 * section and key. load fills the shared map through getSection, creating each section as its
 * header appears. getProperty and properties only read the map and return null for a section that
 * was never seen. Keys written before any header go under the empty-named section, which the
 * one-argument getProperty reads. containsBOM stands apart and checks a file's first three bytes.
 */
package jp.zenlara.HomeworkViewer.utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * iniファイルの読み込み基底クラス
 * キーはファイルに書かれた順に保持し、最初のセクションより前のキーはセクションなしで引く。
 */
public class IniProperties
{
	/** セクションなしのキーを保持するセクション名 */
	private static final String NO_SECTION = "";

	/** セクション名 → (キー → 値) */
	private LinkedHashMap<String, LinkedHashMap<String, String>> mSections =
			new LinkedHashMap<String, LinkedHashMap<String, String>>();

	/**
	 * iniファイルを読み込む
	 *
	 * @param reader 読み込み元
	 * @param charCode 文字コード（readerはこの文字コードで開かれていること）
	 * @throws IOException
	 */
	public void load(Reader reader, String charCode) throws IOException
	{
		BufferedReader in = new BufferedReader(reader);
		String section = NO_SECTION;
		String line;
		// Only the first line can carry the mark, so the check is limited to it.
		boolean first = true;
		while ((line = in.readLine()) != null) {
			// UTF-8のBOMは最初のキーに含めない
			if (first && line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			first = false;
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.startsWith(";")) {
				continue;
			}
			if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
				// A header "[]" gives the empty name and so adds to the keys written before any
				// header. A header met a second time adds to its earlier section.
				section = trimmed.substring(1, trimmed.length() - 1).trim();
				continue;
			}
			// Splits at the first '=', so a value may contain '='. For example, "a=b=c" gives key
			// "a" and value "b=c". A line with no '=' is dropped.
			int pos = line.indexOf('=');
			if (pos < 0) {
				continue;
			}
			// 値の中のTABはそのまま残す（[Member]は「ID<TAB>名前」）
			String key = line.substring(0, pos).trim();
			String value = line.substring(pos + 1).trim();
			// A repeated key overwrites the value but keeps the place of its first appearance in
			// the key order.
			getSection(section, true).put(key, value);
		}
	}

	/**
	 * セクションより前に書かれたキーの値を取得する
	 *
	 * @param key キー
	 * @return 値（なければnull）
	 */
	public String getProperty(String key)
	{
		return getProperty(NO_SECTION, key);
	}

	/**
	 * セクション内のキーの値を取得する
	 *
	 * @param section セクション名
	 * @param key キー
	 * @return 値（なければnull）
	 */
	public String getProperty(String section, String key)
	{
		LinkedHashMap<String, String> map = getSection(section, false);
		if (map == null) {
			return null;
		}
		return map.get(key);
	}

	/**
	 * セクション内のキーをファイルに書かれた順に返す
	 *
	 * @param section セクション名
	 * @return キーのIterator（セクションがなければnull）
	 */
	public Iterator<String> properties(String section)
	{
		LinkedHashMap<String, String> map = getSection(section, false);
		if (map == null) {
			return null;
		}
		return map.keySet().iterator();
	}

	/**
	 * ファイルがUTF-8のBOMで始まるかを調べる
	 *
	 * @param fileName ファイル名
	 * @return BOMあり:true
	 * @throws IOException
	 */
	public boolean containsBOM(String fileName) throws IOException
	{
		InputStream in = new FileInputStream(fileName);
		try {
			byte[] bom = new byte[3];
			int len = in.readNBytes(bom, 0, bom.length);
			// A file shorter than three bytes gives len below 3, and so false.
			return len == 3 && bom[0] == (byte)0xEF && bom[1] == (byte)0xBB && bom[2] == (byte)0xBF;
		} finally {
			in.close();
		}
	}

	private LinkedHashMap<String, String> getSection(String section, boolean create)
	{
		// With create false no section is ever added, so lookups leave the map unchanged.
		LinkedHashMap<String, String> map = mSections.get(section);
		if (map == null && create) {
			map = new LinkedHashMap<String, String>();
			mSections.put(section, map);
		}
		return map;
	}
}
