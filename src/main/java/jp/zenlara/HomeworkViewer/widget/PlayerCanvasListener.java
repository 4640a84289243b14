package jp.zenlara.HomeworkViewer.widget;

/**
 * 再生専用のキャンバスリスナー
 */
public interface PlayerCanvasListener {

	/**
	 * イベント
	 * 
	 * @param playerCanvas 再生専用キャンバス
	 * @param state 状態
	 */
	public void playEvent(PlayerCanvas playerCanvas, PlayerCanvas.PlayState state);
}
