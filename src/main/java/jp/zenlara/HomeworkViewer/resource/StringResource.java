/*
 * Holds the viewer's Japanese user-interface text as public static final String constants, grouped
 * by where they appear: the colour and line-thickness dialog, menu items and save-file filter
 * labels, the progress dialog title, search combo lists, tree view labels and numbered messages.
 * There are no methods or state; other classes read the constants directly. Each constant is
 * initialised from a literal, so Java treats it as a compile-time constant and copies its value
 * into every class that uses it. Changing text here therefore takes effect only after those
 * classes are recompiled. In SWT menu and label text, an ampersand marks the next letter as the
 * keyboard mnemonic, as in "(&P)".
 */
package jp.zenlara.HomeworkViewer.resource;

/**
 * The message constants are addressed by number rather than by meaning, so callers must pick the
 * right MSG index for the text they need. Several of them announce that the program will end, and
 * the caller decides whether to actually exit. MSG020 and MSG021 keep a trailing space, so any
 * text joined directly after them stays separated. FROM is a single range mark meant to sit
 * between two values.
 */
public class StringResource {

	// ******************************************
	// 色・線種設定Dialog関係
	// ******************************************
	/** スキップ */
	public static final String	SKIP				= "スキップ";
	/** 終了 */
	public static final String	END					= "終了";
	/** 名前 */
	public static final String	NAME				= "名前";
	/** バージョン情報 */
	public static final String	VERSION_INFO		= "バージョン情報";
	/** 色(&C) */
	public static final String	COLOR				= "色(&C)";
	/** 太さ(&W) */
	public static final String	THICKNESS			= "太さ(&W)";
	/** アプリケーションタイトル */
	public static final String	APP_TITLE			= "HomeworkViewer";
	/** タイトル文字列１ */
	public static final String	DLG_TITLE1			= "太さはどれにする？";
	/** タイトル文字列２ */
	public static final String	DLG_TITLE2			= "どの色にする？";
	/** 次へ */
	public static final String	TSUGIHE				= "次へ";
	/** やめる */
	public static final String	YAMERU				= "やめる";
	/** キャンセル */
	public static final String	CANCEL				= "キャンセル";

	// ******************************************
	// メニュー項目
	// ******************************************
	/** 印刷(&P)... */
	public static final String	MENU_PRINT			= "印刷(&P)...";
	/** 保存(&S) */
	public static final String	MENU_SAVE			= "保存(&S)";
	/** PNGファイルで保存する(&P) */
	public static final String	MENU_SAVE_PNG		= "PNGファイルで保存する(&P)";
	/** EMFファイルで保存する(&E) */
	public static final String	MENU_SAVE_EMF		= "EMFファイルで保存する(&E)";
	/** PNGファイル(*.png) */
	public static final String	FILTER_PNG			= "PNGファイル(*.png)";
	/** EMFファイル(*.emf) */
	public static final String	FILTER_EMF			= "EMFファイル(*.emf)";

	// ******************************************
	// ProgressDialogメッセージ
	// ******************************************
	/** 進捗状況 */
	public static final String	PRINT_DIALOG_TITLE	= "進捗状況";

	// ******************************************
	// コンボリスト
	// ******************************************
	/** 宿題内容 */
	public static final String	CONTENTS_OF_HOMEWORK	= "宿題内容";
	/** 日時 */
	public static final String	DATETIME			= "日時";
	/** クラス */
	public static final String	CLASS				= "クラス";
	/** ～ */
	public static final String	FROM				= "～";
	/** 検索 */
	public static final String	SAERCH				= "検索";
	/** 検索結果 */
	public static final String	SAERCH_RESULT		= "検索結果";
	/** 決めた */
	public static final String	DECIDED				= "決めた";

	// ******************************************
	// ツリービュー
	// ******************************************
	/** 日付 */
	public static final String	DATE				= "日付";
	/** 選択ID */
	public static final String	SELECTED_ID			= "選択ID";
	/** フォルダ */
	public static final String	FOLDER				= "フォルダ";

	// ******************************************
	// メッセージ
	// ******************************************
	/** 選択されていません */
	public static final String MSG001 = "選択されていません";
	/** Iniファイルの読み込みに失敗しました */
	public static final String MSG002 = "Iniファイルの読み込みに失敗しました";
	/** Homeworkのパスがiniファイルに設定されていません */
	public static final String MSG003 = "Homeworkのパスがiniファイルに設定されていません";
	/** classname.iniがありませんので終了します */
	public static final String MSG004 = "classname.iniがありませんので終了します";
	/** classname.iniにクラスがありませんので終了します */
	public static final String MSG005 = "classname.iniにクラスがありませんので終了します";
	/** index.iniがありませんので終了します */
	public static final String MSG006 = "index.iniがありませんので終了します";
	/** 宿題フォルダ設定値がありませんので終了します */
	public static final String MSG007 = "宿題フォルダ設定値がありませんので終了します";
	/** 宿題フォルダがありませんので終了します */
	public static final String MSG008 = "宿題フォルダがありませんので終了します";
	/** lesson.iniがありませんので終了します */
	public static final String MSG009 = "lesson.iniがありませんので終了します";
	/** 環境変数にJAVA_HOMEが設定されていません。 */
	public static final String MSG010 = "環境変数にJAVA_HOMEが設定されていません。";
	/** 印刷 */
	public static final String MSG011 = "印刷";
	/** 保存するフォルダを選択してください */
	public static final String MSG012 = "保存するフォルダを選択してください";
	/** 選択したクラスにはデータがありません。別のクラスを選択してください。 */
	public static final String MSG013 = "選択したクラスにはデータがありません。別のクラスを選択してください。";
	/** 学習者にチェックしてください */
	public static final String MSG014 = "学習者にチェックしてください";
	/** 未添削データはありません */
	public static final String MSG015 = "未添削データはありません";
	/** HomeworkViewer.iniがありません */
	public static final String MSG016 = "HomeworkViewer.iniがありません";
	/** classname.iniの読み込みに失敗しましたので終了します */
	public static final String MSG017 = "classname.iniの読み込みに失敗しましたので終了します";
	/** PDF出力 */
	public static final String MSG018 = "PDF出力";
	/** EMF出力 */
	public static final String	MSG019				= "EMF出力";
	/** 残り */
	public static final String	MSG020				= "残り ";
	/** 枚 */
	public static final String	MSG021				= "枚 ";

}
