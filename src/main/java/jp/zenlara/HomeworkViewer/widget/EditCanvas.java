/*
 * Editable SWT canvas that turns left-button press, drag and release into pen drawing or stroke
 * erasure, depending on the current mode, and records whether its content changed. A press sets a
 * flag that gates move events, so drawing or erasing runs only between a left-button down and up.
 * Each handler passes the matching ACTION_DOWN, ACTION_MOVE or ACTION_UP phase to drawInk or
 * deleteStroke. mIsUpdate is raised on release in pen or eraser mode and by clear, and lowered
 * after loading stroke history from a serialized file. The listeners registered in the constructor
 * are removed again when the widget is disposed.
 */
package jp.zenlara.HomeworkViewer.widget;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.logging.Logger;

import jp.co.sharp.android.common.DbHistoryList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 編集可能なキャンバス
 *
 *
 */
public class EditCanvas extends StrokeCanvas implements MouseListener, MouseMoveListener, Listener{

	private Logger mLogger = Logger.getLogger("LocalLogger");
	
	private static final boolean DEBUG		= false;
	
	/**
	 * Current editing mode, starting at MODE_SELECT, in which mouse input neither draws nor
	 * erases.
	 */
	private int mMode = 0;

	/** モード_SELECT */
	public static final int MODE_SELECT	= 0;
	
	/** モード_PEN */
	public static final int MODE_PEN	= 1;

	/** モード_ERASER */
	public static final int MODE_ERASER	= 2;

	/** 更新フラグ */
	public boolean mIsUpdate = false;

	/** キャンバス上で左ボタンが押されているか（GTKでは押下より先に移動イベントが届くことがある） */
	private boolean mIsDown = false;
	
	
	/**
	 * コンストラクタ
	 *
	 * @param parent parent
	 * @param style style
	 */
	public EditCanvas(Composite parent, int style) {
		// キャンバス種別：1
		super(parent, style, HWC_PAINTMODE_SWT);
        // The canvas registers itself for its own mouse, key and dispose events, and handleEvent
        // removes these same four registrations on dispose.
        addMouseMoveListener(this);
        addMouseListener(this);
        addListener(SWT.KeyDown, this);
        addListener(SWT.Dispose, this);
	}
	
	/**
	 * モード設定
	 *
	 * @param mode モード
	 * （MODE_SELECT, MODE_PEN, MODE_ERASER）
	 */
	public void setMode(int mode) {
		// There is no range check, so any value other than MODE_PEN or MODE_ERASER makes the mouse
		// handlers do nothing.
		mMode = mode;
	}

	/**
	 * マウス ダブルクリック (MouseListener)
	 */
	public void mouseDoubleClick(MouseEvent e) {
	}

    /**
     * Paint設定
     *
     * @param pen pen
     * @param iraser eraser
     * @param marker marker
     */
    public void setPaint(
    		SWTHandWritingPaint pen, SWTHandWritingPaint iraser, SWTHandWritingPaint marker) {
        // Each paint goes into the inherited array slot indexed by its ink-mode constant, and a
        // null argument is stored as given.
        mPaints[INK_MODE_PEN] = pen;
        mPaints[INK_MODE_ERASER] = iraser;
        mPaints[INK_MODE_MARKER] = marker;
    }

	/**
	 * マウス ボタン押下 (MouseListener)
	 */
	public void mouseDown(MouseEvent e) {
		// 左クリックが押された時
		if (e.button == 1) {
			// Set before drawing so that the move events that follow are accepted; moves that
			// arrive before this press are ignored.
			mIsDown = true;
			// 編集モード＝ペンの場合
			if (mMode == MODE_PEN) {
				drawInk(e.x, e.y, ACTION_DOWN);
			// 編集モード＝消しゴムの場合
			} else if (mMode == MODE_ERASER) {
				deleteStroke(e.x, e.y, ACTION_DOWN);
			}
		}
	}

	/**
	 * マウス ボタン開放 (MouseListener)
	 */
	public void mouseUp(MouseEvent e) {
		// 左クリックが開放された時
		if (e.button == 1) {
			// Cleared in every mode, not only pen and eraser, so later moves stop being processed.
			mIsDown = false;
			// 編集モード＝ペンの場合
			if (mMode == MODE_PEN) {
				drawInk(e.x, e.y, ACTION_UP);
		        // 更新フラグを立てる
		        mIsUpdate = true;
			// 編集モード＝消しゴムの場合
			} else if (mMode == MODE_ERASER) {
				deleteStroke(e.x, e.y, ACTION_UP);
		        // 更新フラグを立てる
		        mIsUpdate = true;
		    }
		}
	}
	
	/**
	 * マウス ムーブイベント (MouseMoveListener)
	 * 左ボタンが押されている間のみ処理する
	 */
	public void mouseMove(MouseEvent e) {
		// キャンバス上でボタンが押された時
		if (mIsDown) {
			// 編集モード＝ペンの場合
			if (mMode == MODE_PEN) {
				drawInk(e.x, e.y, ACTION_MOVE);
			// 編集モード＝消しゴムの場合
			} else if (mMode == MODE_ERASER) {
				deleteStroke(e.x, e.y, ACTION_MOVE);
			}
		}
	}


	/**
	 * ハンドルイベント (Listener)
	 *
	 * @param event SWT Event
	 */
	public void handleEvent(Event event) {
		switch (event.type) {
		case SWT.KeyDown:
			break;
		case SWT.Dispose:
			removeListener(SWT.Dispose, (Listener) this);
			removeListener(SWT.KeyDown, (Listener) this);
			removeMouseMoveListener(this);
			removeMouseListener(this);
			break;
		default: break;
		}
	}

	/**
	 * ストロークデータ読み込み
	 *
	 * @param fileName ファイル名
	 * @return 成功：true、失敗：false
	 */
	public boolean loadStrokeData(String fileName) {
		boolean ret = false;
		
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			 fis = new FileInputStream(fileName);
			 ois = new ObjectInputStream(fis);
			// The file must hold one serialized DbHistoryList; a missing file, a read error or an
			// unknown class returns false without calling setOperationHistory.
			DbHistoryList h = (DbHistoryList)ois.readObject();
			
			setOperationHistory(h.getOpHistoryList());
			ret = true;
		} catch (FileNotFoundException e) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		} catch (ClassNotFoundException e) {
			ret = false;
		} finally {
			try {
				// Closing the object stream also closes the file stream it wraps, so the file
				// stream is closed directly only when the object stream was never created.
				if (ois != null) {
					ois.close();
				} else if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
			
		}
		// Cleared whether or not the load succeeded, so the canvas reads as unchanged right after
		// any load attempt.
		mIsUpdate = false;
		return ret;
	}
	/**
	 * キャンバス クリア
	 * 
	 * 画面を消去して初期化する
	 */
	@Override
	public void clear() {
        // Marks the canvas as changed before the inherited clear runs.
        mIsUpdate = true;
		super.clear();
	}
}
