package jp.zenlara.HomeworkViewer;

/**
 * Shared compile-time constants. DEBUG_LOG is false, which turns off the finer-level logging
 * guarded by DEBUG in each class.
 */
public class Define
{
	/** 写込済みのPNGファイルの幅 */
	public static final int PNG_WIDTH = 1024;
	/** 写込済みのPNGファイルの高さ */
	public static final int PNG_HEIGHT = 600;

	/** 通常時の処理はログを取らない（true時のみLoggerに出力が有効となる */
	public static final boolean DEBUG_LOG = false;

	/** デバッグ目的でのみ使用 */
	public static final boolean LEAK_DEBUG = false;

	/** タブレット端末横画面用 横幅 */
	public static final int TABLET_APP_H_WIDTH= 1024;
	/** タブレット端末横画面用 縦幅 */
	public static final int TABLET_APP_H_HEIGHT = 424;

	/** タブレット端末縦画面用 横幅 */
	public static final int TABLET_APP_V_WIDTH	= 600;
	/** タブレット端末縦画面用 縦幅 */
	public static final int TABLET_APP_V_HEIGHT	= 848;
}
