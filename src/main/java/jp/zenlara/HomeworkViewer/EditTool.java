/*
 * Keeps one shared set of pen settings (ink, eraser and marker) in static fields that getInstance
 * creates on first use. Other classes change the ink width or colour through the setters and read
 * the three paints for drawing. dispose clears everything, and the next getInstance builds fresh
 * defaults.
 */
package jp.zenlara.HomeworkViewer;

import java.awt.Color;

import jp.zenlara.HomeworkViewer.widget.SWTHandWritingCavas;
import jp.zenlara.HomeworkViewer.widget.SWTHandWritingPaint;

import org.eclipse.swt.graphics.RGB;

public class EditTool
{
	private static EditTool mEditTool = null;
	/** 書き込み時のペイント情報 */
	private static SWTHandWritingPaint mInkPaint = null;
	/** 消しゴム時のペイント情報 */
	private static SWTHandWritingPaint mEraserPaint = null;
	/** 蛍光ペン時のペイント情報 */
	private static SWTHandWritingPaint mMarkerPaint = null;

	public static final RGB RGB_WHITE	= new RGB(255, 255, 255);
	public static final RGB RGB_YELLOW	= new RGB(251, 251, 0);
	public static final RGB RGB_BLUE	= new RGB(48, 130, 251);
	public static final RGB RGB_RED		= new RGB(251, 65, 65);
	public static final RGB RGB_GRAY	= new RGB(138, 146, 146);
	public static final RGB RGB_BLACK	= new RGB(0, 0, 0);
	public static final RGB RGB_GREEN	= new RGB(56, 178, 73);
	public static final RGB RGB_MAZENDA	= new RGB(255, 0, 255);
	public static final RGB RGB_TRANS	= SWTHandWritingCavas.RGB_TRANS;

	public static final float[] PEN_WIDTH	= new float[] {1, 2, 3, 4};

	private EditTool()
	{
	}

	/**
	 * Ink defaults to red at width 3 (PEN_WIDTH[2]) with round joins and caps; the eraser and
	 * marker are constructed from mInkPaint only after these defaults are set.
	 */
	private static void init ()
	{
		/* inkPaintデフォルト値 */
		mInkPaint = new SWTHandWritingPaint();
		mInkPaint.setDither(true);
		mInkPaint.setAntiAlias(true);
		mInkPaint.setXfermode(SWTHandWritingPaint.XFERMODE_SRC_OVER);
		mInkPaint.setStrokeJoin(SWTHandWritingPaint.JOIN_ROUND);
		mInkPaint.setStrokeCap(SWTHandWritingPaint.CAP_ROUND);
		mInkPaint.setColor(new Color(RGB_RED.red, RGB_RED.green, RGB_RED.blue));
		mInkPaint.setStrokeWidth(PEN_WIDTH[2]);

		/* eraserPaintデフォルト値 */
		mEraserPaint = new SWTHandWritingPaint(mInkPaint);
		mEraserPaint.setColor(new Color(RGB_TRANS.red, RGB_TRANS.green, RGB_TRANS.blue));
		// The eraser uses clear mode and width 1; setEraserWidth changes only this width.
		mEraserPaint.setXfermode(SWTHandWritingPaint.XFERMODE_CLEAR);
		mEraserPaint.setStrokeWidth(1.0F);

		/* markerPaintデフォルト値 */
		mMarkerPaint = new SWTHandWritingPaint(mInkPaint);
		// The marker draws with DST_ATOP, bevel joins, butt caps, no anti-aliasing and a fixed
		// width of 11, which no setter here changes.
		mMarkerPaint.setXfermode(SWTHandWritingPaint.XFERMODE_DST_ATOP);
		mMarkerPaint.setStrokeJoin(SWTHandWritingPaint.JOIN_BEVEL);
		mMarkerPaint.setStrokeCap(SWTHandWritingPaint.CAP_BUTT);
		mMarkerPaint.setAntiAlias(false);
		mMarkerPaint.setStrokeWidth(11);
	}

	public static EditTool getInstance()
	{
		if (mEditTool == null) {
			mEditTool = new EditTool();
			init ();
		}

		return mEditTool;
	}

	public void setInkWidth(float penWidth) {
		mInkPaint.setStrokeWidth(penWidth);
	}

	/**
	 * Converts the SWT RGB to an AWT Color for the ink paint only; the eraser and marker colours
	 * stay as they are.
	 */
	public void setInkColor(RGB rgb) {
		Color color = new Color(rgb.red, rgb.green, rgb.blue);
		mInkPaint.setColor(color);
	}

	public void setEraserWidth(float penWidth) {
		mEraserPaint.setStrokeWidth(penWidth);
	}

	public SWTHandWritingPaint getInkPaint() {
		return mInkPaint;
	}

	public SWTHandWritingPaint getEraserPaint() {
		return mEraserPaint;
	}

	public SWTHandWritingPaint getMakerPaint() {
		return mMarkerPaint;
	}

	/**
	 * インスタンス解放を行う メインウィンドウ終了時にメインウィンドウから呼び出し
	 */
	public static void dispose() {
		// After this, methods called through an EditTool reference kept from before throw
		// NullPointerException, since the paints stay null until getInstance runs init again.
		mInkPaint = null;
		mEraserPaint = null;
		mMarkerPaint = null;
		mEditTool = null;
	}

	public float getInkWidth() {
		return mInkPaint.getStrokeWidth();
	}
}
