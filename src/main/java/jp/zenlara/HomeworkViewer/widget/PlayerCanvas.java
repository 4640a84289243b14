/*
 * Playback-only canvas that replays a recorded operation history, either stroke by stroke under
 * SWT display timers or by jumping straight to a position. Position is held in the inherited
 * mOpIndex together with mStepCounter and mStepPos, and mPlayState moves from IDLE to PLAYING. It
 * then becomes STOP through stop or the end of a single frame, or returns to IDLE when auto play
 * ends. Three runnables run on the UI thread through timerExec and reschedule themselves: one
 * animates strokes step by step, one draws each stroke whole, and one animates a single stroke.
 * The listener is told END or STOP when a run finishes, and dispose cancels any pending timers.
 */
package jp.zenlara.HomeworkViewer.widget;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.logging.Logger;

import jp.co.sharp.android.common.DbHistoryList;
import jp.co.sharp.psnb.hwcanvas.Operation;
import jp.co.sharp.psnb.hwcanvas.Stroke;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 再生専用のキャンバス
 *
 *
 */
public class PlayerCanvas extends StrokeCanvas implements Listener{

	private Logger mLogger = Logger.getLogger("LocalLogger");
	
	private static final boolean DEBUG		= false;

	/**
	 * Display cached at construction and used to schedule and cancel the playback timers.
	 */
	private Display mDisplay = null;
	
	private PlayerCanvasListener mStrokePlayListener = null;
	
	private PlayState mPlayState = PlayState.IDLE;
	
	/**
	 * Position state shared with positionStep across ticks; it is reset to four zeros when
	 * playback starts from IDLE.
	 */
	private ArrayList<Float> mStepPos = new ArrayList<Float>();
	
	/**
	 * Progress within the stroke at mOpIndex; 0 means no stroke is in progress, and a stroke
	 * counts as finished when positionStep returns 0.
	 */
	private int mStepCounter = 0;

	private UpdateThread mUpdateThread = null;
	
	private UpdateThread2 mUpdateThread2 = null;	

	private UpdateThread3 mUpdateThread3 = null;	

	/**
	 * Delay in milliseconds before the next auto-play tick. After a finished stroke it is
	 * mTime_Default plus the interval, so an interval of 2 gives 20 + 2 * 1000 = 2020 ms;
	 * step-by-step play sets it back to mTime_Default while a stroke is mid-draw.
	 */
	private int mTime			= 20;
	
	private int mTime_Default 	= 20;

	/**
	 * Pause between strokes in seconds, converted to milliseconds through MILLISECOND.
	 */
	private int mInterval = 0;

	private static final int MILLISECOND = 1000;

	/**
	 * 再生状態を示す列挙型
	 */
	public static enum PlayState {
		IDLE, STOP, PLAYING, END
	};
	
	/**
	 * コンストラクタ
	 *
	 * @param parent parent
	 * @param style style
	 */
	public PlayerCanvas(Composite parent, int style) {
		// キャンバス種別：0
		super(parent, style, HWC_PAINTMODE_AWT);
		mDisplay = getDisplay();
        addListener(SWT.KeyDown, this);
        addListener(SWT.Dispose, this);
	}

	/**
	 * ストロークの再生リスナーを設定
	 *
	 * @param listener リスナー
	 */
	public void setStrokePlayListener(PlayerCanvasListener listener) {
		mStrokePlayListener = listener;
	}

	/**
	 * インターバル時間を設定
	 * @param interval インターバル（秒）
	 */
	public void setInterval(int interval) {
		this.mInterval = interval;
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
				if (ois != null) {
					ois.close();
				} else if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}

		}
		return ret;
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

			if (mUpdateThread != null) {
				// timerExec with a negative delay cancels the pending run, so no tick fires
				// against the disposed widget.
				mDisplay.timerExec(-1, mUpdateThread);
				mUpdateThread = null;
			}
			if (mUpdateThread2 != null) {
				mDisplay.timerExec(-1, mUpdateThread2);
				mUpdateThread2 = null;
			}
			if (mUpdateThread3 != null) {
				mDisplay.timerExec(-1, mUpdateThread3);
				mUpdateThread3 = null;
			}
			break;
		default: break;
		}
	}

	/**
	 * 先頭へ戻る
	 */
	public void toTop() {
		// Moves to the first valid type 0 operation, or to index 0 if there is none, and resets
		// the canvas without replaying any operation.
		if (hasOperation() == false) return;
		mOpIndex = 0;
		mStepCounter = 0;
		// 最初の有効なストロークを探す
		for (int i = 0; i < mOpHistoryList.size(); i++) {
			Operation op = mOpHistoryList.get(i);
			if (!op.isValid()) continue;
			if (op.getType() == 0) {
				mOpIndex = i;
				break;
			}
		}
		resetCanvas();
		redraw();
	}

	/**
	 * 最終へ移動
	 */
	public void toEnd() {
		if (hasOperation() == false) return;
		// Replays every operation at the current scale, then parks the index at the list size, so
		// hasNextStroke then reports false.
		operateHistory(mScaleFactor, mOpHistoryList.size());
		mOpIndex = mOpHistoryList.size();
		mStepCounter = 0;
		redraw();
	}

	/**
	 * 1コマ再生/早送り
	 *
	 * @param skip true:スキップ再生、false：１コマ再生
	 * @return 次へ進める場合はtrue、最終に来た場合はfalse
	 */
	public boolean framePlayback(boolean skip) {
		if (hasOperation() == false) return false;
		
		int index = 0;
		if (skip) {
			// With no stroke half-drawn, this jumps to the next valid type 0 operation after the
			// current one, and index ends at the list size if there is none. With a stroke in
			// progress, it only advances one past the partly drawn operation.
			if (mStepCounter <= 0) {
				for (index = mOpIndex + 1; index < mOpHistoryList.size(); index++) {
					Operation op = mOpHistoryList.get(index);
					if (!op.isValid()) continue;
					if (op.getType() == 0) {
						break;
					}
				}
			} else {
				index = mOpIndex + 1;
			}

			if (index > mOpHistoryList.size()) {
				return false;
			}
			mOpIndex = index;
			// Rebuilds from scratch: the canvas is reset and the operations up to the new index
			// are replayed, and clearing mStepCounter drops any partial stroke progress.
			resetCanvas();
			operateHistory(mScaleFactor, mOpIndex);
			redraw();
			mStepCounter = 0;
		} else {
			// Single-frame play hands the work to UpdateThread3, which animates one stroke on
			// timers and stops when it ends; a fresh runnable is made when starting from IDLE.
			if (mPlayState == PlayState.IDLE) {
				// 取りあえず、全ての情報をDefaultにリセットして、先頭から再生
				if (isDefault()) {
					mStepPos.clear();
					mStepPos.add(0f);
					mStepPos.add(0f);
					mStepPos.add(0f);
					mStepPos.add(0f);
				}
				mUpdateThread3 = new UpdateThread3();
			}
			if (mUpdateThread3 == null) {
				mUpdateThread3 = new UpdateThread3();
			}
			mPlayState = PlayState.PLAYING;
			mDisplay.timerExec(mTime, mUpdateThread3);
			index = mOpIndex;
		}
		
		// Returns true while a valid type 0 operation remains at or after index. A skip onto the
		// last stroke still returns true; the next skip finds none, sets the index to the list
		// size and returns false.
		for (int i = index; i < mOpHistoryList.size(); i++) {
			Operation op = mOpHistoryList.get(i);
			if (!op.isValid()) continue;
			if (op.getType() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 1コマ巻き戻し
	 *
	 * @return 次へ進める場合はtrue、先頭に来た場合はfalse
	 */
	public boolean frameRewind() {
		if (hasOperation() == false) return false;

		int index = 0;
		// With no stroke in progress, this steps back to the previous valid type 0 operation, and
		// if none exists index becomes -1 and the position stays unchanged. With a partly drawn
		// stroke, the target is the current index, which wipes that stroke back to its start.
		if (mStepCounter <= 0) {
			for (index = mOpIndex - 1; index >= 0; index--) {
				Operation op = mOpHistoryList.get(index);
				if (!op.isValid()) continue;
				if (op.getType() == 0) {
					break;
				}
			}
		} else {
			index = mOpIndex;
		}

		if (index < 0) {
			return false;
		}

		mOpIndex = index;
		resetCanvas();
		operateHistory(mScaleFactor, mOpIndex);
		mStepCounter = 0;
		redraw();

		// True only if another valid stroke exists before the new position.
		for (int i = index - 1; i >= 0; i--) {
			Operation op = mOpHistoryList.get(i);
			if (!op.isValid()) continue;
			if (op.getType() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 自動再生開始
	 *
	 * @param skip true:スキップ再生、false：通常
	 */
	public void autoPlayStart(boolean skip) {
		if (hasOperation() == false) return;
		
		// Ignored while already playing. After STOP it resumes from the current position with the
		// existing runnable; from IDLE it starts with the step positions zeroed.
		if (mPlayState != PlayState.PLAYING) {
			if(skip){   //スキップ再生
				if (mPlayState == PlayState.IDLE) {
					// 取りあえず、全ての情報をDefaultにリセットして、先頭から再生
					if (isDefault()) {
						mStepPos.clear();
						mStepPos.add(0f);
						mStepPos.add(0f);
						mStepPos.add(0f);
						mStepPos.add(0f);
					}
					mUpdateThread2 = new UpdateThread2();
				}
				if (mUpdateThread2 == null) {
					mUpdateThread2 = new UpdateThread2();
				}

				// Skip mode draws a whole stroke per tick through UpdateThread2, while normal mode
				// below animates through UpdateThread.
				mDisplay.timerExec(mTime, mUpdateThread2);
				mPlayState = PlayState.PLAYING;
			}else{   //通常再生
				if (mPlayState == PlayState.IDLE) {
					// 取りあえず、全ての情報をDefaultにリセットして、先頭から再生
					if (isDefault()) {
						mStepPos.clear();
						mStepPos.add(0f);
						mStepPos.add(0f);
						mStepPos.add(0f);
						mStepPos.add(0f);
					}
					mUpdateThread = new UpdateThread();
				}
				if (mUpdateThread == null) {
					mUpdateThread = new UpdateThread();
				}

				mDisplay.timerExec(mTime, mUpdateThread);
				mPlayState = PlayState.PLAYING;
			}
		}
	}

	/**
	 * 停止
	 */
	public void stop() {
		// Cancels the pending runnables but keeps them and mStepCounter, so a later start from
		// STOP continues mid-stroke.
		if (hasOperation() == false) return;

		// 再生中だけStopにする
		if (mPlayState == PlayState.PLAYING) {
			if (mUpdateThread != null) {
				mDisplay.timerExec(-1, mUpdateThread);
			}
			if (mUpdateThread2 != null) {
				mDisplay.timerExec(-1, mUpdateThread2);
			}
			if (mUpdateThread3 != null) {
				mDisplay.timerExec(-1, mUpdateThread3);
			}
			mPlayState = PlayState.STOP;
		}
	}

	/**
	 * 自動再生終了イベント
	 */
	private void playEndEvent() {
		// Auto play ending returns the state to IDLE, not END, while END is what the listener
		// receives; the next start from IDLE therefore zeroes mStepPos.
		mPlayState = PlayState.IDLE;
		mStepCounter = 0;
		if (mStrokePlayListener != null) {
			mStrokePlayListener.playEvent(this, PlayState.END);
		}
	}
	
	/**
	 * 自動再生終了イベント2
	 */
	private void playEndEvent2() {
		// Single-frame play ends in STOP, so a later start does not zero mStepPos.
		mPlayState = PlayState.STOP;
		mStepCounter = 0;
		if (mStrokePlayListener != null) {
			mStrokePlayListener.playEvent(this, PlayState.STOP);
		}
	}

	/**
	 * キャンバス状態取得
	 *
	 * @return キャンバスの状態、詳細はPlayState参照
	 * <li><code>IDLE</code> デフォルト状態（未再生）</li>
	 * <li><code>STOP</code> 再生中断状態</li>
	 * <li><code>PLAYING</code> 再生中</li>
	 * <li><code>END</code> 再生終了状態</li>
	 */
	public PlayState getState() {
		return mPlayState;
	}
	
	/**
	 * デフォルト状態判定
	 * <li>IDLE：未再生</li>
	 *
	 * @return 未再生の場合：true、以外：false
	 */
	public boolean isDefault(){
		boolean ret = false;
		if(mPlayState == PlayState.IDLE){
			ret = true;
		}
		return ret;
	}

	
	/**
	 * 次のストローク判定
	 *
	 * @return 次が無い場合はfalse、ある場合はtrue
	 */
	public boolean hasNextStroke() {
		boolean ret = false;
		// Scans the whole remainder without stopping early, giving true if any valid type 0
		// operation exists at or after mOpIndex.
		for (int i = mOpIndex; i < mOpHistoryList.size(); i++) {
			Operation op = mOpHistoryList.get(i);
			if (!op.isValid()) continue;
			if (op.getType() == 0) {
				ret = true;
			}
		}
		return ret;
	}

	// 通常の自動再生用
	private class UpdateThread extends Thread implements Runnable {
		@Override
		public void run() {
			// Each tick passes over invalid and other-type operations, then handles at most one
			// type 0 or type 1 operation. A type 0 stroke advances one step through positionStep,
			// and once that returns 0 the index moves on and the next delay includes the interval;
			// a type 1 operation resets the canvas.
			playLoop:
				while (mOpIndex < mOpHistoryList.size()) {
					Operation op = mOpHistoryList.get(mOpIndex);
					if (op.isValid()) {
					switch (op.getType()) {
						case 0:
							Stroke stroke = new Stroke(op.getStroke());
							mStepCounter = positionStep(stroke, mStepCounter, mStepPos);
							// 次のストロークまで
							if (mStepCounter == 0) {
								mOpIndex++;

								//ストローク表示後のみ適用
								mTime = mTime_Default + mInterval * MILLISECOND;

								break playLoop;
								}
							//ストローク描画中は既定の間隔
							mTime = mTime_Default;
							break playLoop;
						case 1:
							resetCanvas();
							mOpIndex++;
							// 抜け出す
							break playLoop;
						default: break;
					}
						
					}
					// Reached only for invalid operations or types other than 0 and 1, since
					// handled operations leave through break playLoop.
					mOpIndex++;
				}
			
			// At the end, the index is clamped and the end is reported; otherwise this same
			// runnable is rescheduled with the delay chosen above.
			if (mOpIndex >= mOpHistoryList.size()) {
				mOpIndex = mOpHistoryList.size();
				playEndEvent();
			} else {
				mDisplay.timerExec(mTime, this);
			}
		}
	}

	// スキップ再生用（1ストロークずつまとめて描画）
	private class UpdateThread2 extends Thread implements Runnable {
		@Override
		public void run() {
			playLoop:
				while (mOpIndex < mOpHistoryList.size()) {
					Operation op = mOpHistoryList.get(mOpIndex);
					if (op.isValid()) {
					switch (op.getType()) {
						case 0:
							Stroke stroke = new Stroke(op.getStroke());
							mStepCounter = positionStep(stroke, mStepCounter, mStepPos);
							// Calls positionStep until it returns 0, so the full stroke is drawn
							// within one tick and the inter-stroke pause always follows.
							while(mStepCounter != 0){
								mStepCounter = positionStep(stroke, mStepCounter, mStepPos);
							}
							mOpIndex++;
							mTime = mTime_Default + mInterval * MILLISECOND;
							break playLoop;
					case 1:
							resetCanvas();
							mOpIndex++;
							// 抜け出す
							break playLoop;
					default: break;
					}
						
				}
				mOpIndex++;
			}

			if (mOpIndex >= mOpHistoryList.size()) {
				mOpIndex = mOpHistoryList.size();
				playEndEvent();
			} else {
				mDisplay.timerExec(mTime, this);
			}
		}
	}

	// 1コマ再生用
	private class UpdateThread3 extends Thread implements Runnable {
		@Override
		public void run() {
			Operation op = null;
			// At the end of the history it reports STOP without drawing.
			if (mOpIndex == mOpHistoryList.size()) {
				mPlayState = PlayState.STOP;
			    playEndEvent2();

			return;
			} else {			
			    int index = mOpIndex;
			    op = mOpHistoryList.get(index);
			    // Only when no stroke is in progress does it move forward to the next valid type 0
			    // operation; mid-stroke it keeps drawing the operation at mOpIndex.
			    if (mStepCounter == 0) {
				    for (; index < mOpHistoryList.size(); index++) {
					      op = mOpHistoryList.get(index);
					      if (!op.isValid()) continue;
					      if (op.getType() == 0) {
						    break;
					      }
				      }
		          }
				mOpIndex = index;
			
				Stroke stroke = new Stroke(op.getStroke());
				mStepCounter = positionStep(stroke, mStepCounter, mStepPos);
				 
			    // When the stroke completes, the index moves past it and the listener gets STOP;
			    // otherwise the next step runs after the default delay, without the interval.
			    if (mStepCounter == 0) {
					mDisplay.timerExec(-1, this);
					mOpIndex++;
			        mPlayState = PlayState.STOP;
			        playEndEvent2();
			    } else {
					mDisplay.timerExec(mTime_Default, this);
			    }
			}
		}
	}	
}
