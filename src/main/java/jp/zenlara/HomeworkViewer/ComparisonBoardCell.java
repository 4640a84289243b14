/*
 * Builds one cell of a grid view: a one-column GridLayout with a w by h area on top holding a
 * PlayerCanvas, and a white wrapping label below for text. Callers fill the cell after
 * construction with setBackgroundImage and setText, and they reach the canvas through
 * getPlayerCanvas. The cell registers itself as its own dispose listener and removes that listener
 * when the dispose event arrives.
 */
package jp.zenlara.HomeworkViewer;

import java.awt.image.BufferedImage;

import jp.zenlara.HomeworkViewer.widget.PlayerCanvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wb.swt.SWTResourceManager;

public class ComparisonBoardCell extends Composite implements SelectionListener, Listener
{

	private PlayerCanvas mPlayerCanvas = null;
	private Label mLabel = null;
	private Composite mCompositeUpperBase = null;

	private static final int LABEL_1LINE_HEIGHT = 15;
	private static final int LABEL_2LINE_HEIGHT = 30;
	public static final int LINE_2 = 2;
	public static final int LINE_1 = 1;

	/**
	 * Create the composite.
	 * @param parent
	 * @param w
	 * @param h
	 * @param orgWidth
	 */
	public ComparisonBoardCell(Composite parent, int w, int h, int orgWidth) {
		super(parent, SWT.NONE);
		// Registers this cell for its own Dispose event so that handleEvent can unregister it.
		addListener(SWT.Dispose, this);

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginWidth = 3;
		this.setLayout(gridLayout);

		// 画面アップ用Compositeの初期化
		mCompositeUpperBase = new Composite(this, SWT.NONE);
		// GridData(w, h) asks the layout for w by h pixels for the upper area, matching the canvas
		// placed inside it at 0,0 with the same size.
		GridData gridData = new GridData(w, h);
		mCompositeUpperBase.setLayoutData(gridData);

		mPlayerCanvas= new PlayerCanvas(mCompositeUpperBase, SWT.TRANSPARENT);
		mPlayerCanvas.setPngWidth(orgWidth);
		mPlayerCanvas.setBounds(0, 0, w, h);
		mPlayerCanvas.init(w, h);


		mLabel = new Label(this, SWT.WRAP);
		mLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		mLabel.setBounds(20, 0, w, LABEL_1LINE_HEIGHT);
		mLabel.setFont(SWTResourceManager.getFont("MS UI Gothic",
				12,
				SWT.NONE));

		this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

	}

	/**
	 * 		ラベルテキスト設定メソッド
	 * @param string	表記する文字列
	 * @param line	1 or 2 行表記をサポート
	 */
	public void setText (String string, int line )
	{
		Rectangle rect = null;
		rect = mLabel.getBounds();
		// LINE_1 sets the label height to 15 pixels and LINE_2 sets it to 30; any other value
		// keeps the current height but still sets the text.
		switch (line) {
			case LINE_1:
			{
				rect.height = LABEL_1LINE_HEIGHT;
				break;
			}
			case LINE_2:
			{
				rect.height = LABEL_2LINE_HEIGHT;
				break;
			}
		}
		mLabel.setBounds(rect);
		mLabel.setText(string);
	}

	/**
	 * 	インスタンス化の際に背景を設定する
	 * @param img 読み込み済みのBuffered Image
	 */
	public void setBackgroundImage (BufferedImage img)
	{
		// A null image is ignored, leaving whatever background the canvas already has.
		if (img != null)
		{
			mPlayerCanvas.setBackGroundImage(img);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	@Override
	public void handleEvent(Event event)
	{
		switch (event.type)
		{
			case SWT.Dispose:
			{
				// リスナー解除
				removeListener (SWT.Dispose, (Listener) this);
				break;
			}
		}
	}

	/**
	 * @return the mPlayerCanvas
	 */
	public PlayerCanvas getPlayerCanvas() {
		return mPlayerCanvas;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	@Override
	public void widgetSelected(SelectionEvent e) {

	}
}
