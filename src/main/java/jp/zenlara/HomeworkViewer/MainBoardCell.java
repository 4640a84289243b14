/*
 * A board cell made of an upper area and a lower strip: the upper area stacks a PlayerCanvas and a
 * plain image canvas at the same bounds, and the lower strip holds a check box with a text label
 * beside it. The check box is the cell's only selection state; clicking the label also toggles it.
 * In highlight mode the whole cell is painted red while checked and white otherwise, and outside
 * highlight mode it stays white. setText sets the label text and makes the lower strip one or two
 * text lines tall.
 */
package jp.zenlara.HomeworkViewer;

import jp.zenlara.HomeworkViewer.widget.PlayerCanvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * メインボードセル。
 */
public class MainBoardCell extends Composite implements SelectionListener, Listener
{
  /** イメージキャンバス */
  private Canvas mImgCanvas = null;
  
  /** プレイーキャンバス */
  private PlayerCanvas mPlayerCanvas = null;
  
  /** チェックボックス */
  private Button mCheckBox = null;
  
  /** ラベル */
  private Label  mLabel = null;
  
  /** 上部コンポジット */
  private Composite mCompositeUpperBase = null;
  
  /** 下部コンポジット */
  private Composite mCompositeBottomBase = null;
  
  /** セルインデックス */
  private int mCellIndex;
  
  /** ハイライトモード */
  private boolean mIsHighlightMode = false;
  
  /**
   * Pixel heights for a one-line and a two-line label; setText picks between them from LINE_1 or
   * LINE_2.
   */
  private static final int LABEL_1LINE_HEIGHT = 15;
  private static final int LABEL_2LINE_HEIGHT = 30;
  
  /** ２行 */
  public static final int LINE_2 = 2;
  
  /** １行 */
  public static final int LINE_1 = 1;
  
  /**
   * コンストラクタ。
   * @param parent 親
   * @param width  幅
   * @param height 高さ
   * @param pngWidth PNG幅
   */
	public MainBoardCell( Composite parent, int width, int height, int pngWidth)
	{
	 	super( parent, SWT.NONE);
	 	
	 	// On dispose, handleEvent detaches this object from the check box and from its own Dispose
	 	// event.
	 	addListener( SWT.Dispose, this);
	 	
	 	// A single column, so the upper area sits above the lower strip; the 3-pixel margin frames
	 	// both.
	 	GridLayout gl = new GridLayout( 1, true);
	 	gl.marginWidth = 3;
	  setLayout( gl);
	 	
  	mCompositeUpperBase = new Composite( this, SWT.NONE);
  	GridData gridData = new GridData( width, height);
  	mCompositeUpperBase.setLayoutData( gridData);
	 	
	 	// The player canvas gets the PNG width and the cell size before init(); the image canvas
	 	// below uses the same bounds, so the two overlap exactly.
	 	mPlayerCanvas = new PlayerCanvas( mCompositeUpperBase, SWT.TRANSPARENT | SWT.BORDER);
	 	mPlayerCanvas.setPngWidth( pngWidth);
	 	mPlayerCanvas.setBounds( 0, 0, width, height);
	 	mPlayerCanvas.init( width, height);

 	 mImgCanvas = new Canvas( mCompositeUpperBase, SWT.NONE);
   mImgCanvas.setBounds( 0, 0, width, height);
	 	
   mCompositeBottomBase = new Composite( this, SWT.NONE);
   
   gridData = null;
   // The lower strip starts one line tall; setText can later grow it to two lines.
   gridData = new GridData( width, LABEL_1LINE_HEIGHT);
   mCompositeBottomBase.setLayoutData( gridData);
	  
  	mCheckBox = new Button( mCompositeBottomBase, SWT.CHECK);
  	mCheckBox.setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE));
  	mCheckBox.setForeground( SWTResourceManager.getColor( SWT.COLOR_BLACK));
  	mCheckBox.setBounds( 0, 0, 15, LABEL_1LINE_HEIGHT);
    mCheckBox.addSelectionListener( this);
	  
  	mLabel = new Label( mCompositeBottomBase, SWT.WRAP);
  	mLabel.setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE));
 	 	// The label starts at x=20, just past the 15-pixel-wide check box.
 	 	mLabel.setBounds( 20, 0, width, LABEL_1LINE_HEIGHT);
    mLabel.setFont( SWTResourceManager.getFont("MS UI Gothic", 11, SWT.NONE));
    
 	 	// Runs the overriding setBackground below, so the cell, both composites and all child
 	 	// widgets start out white.
 	 	setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE));
    
 	 	// Toggles the check box only when a press on the label is followed by a release strictly
 	 	// inside the label's bounds, so dragging off the label cancels the click. setSelection on
 	 	// a Button sends no selection event, so widgetSelected(null) is called by hand to update
 	 	// the highlight colour.
 	 	mLabel.addMouseListener( new MouseListener() {
      boolean mIsDown = false;
 	 	  public void mouseUp(MouseEvent e) {
 	 	    if( mIsDown){
     	 	    if( e.x > 0 && e.x < mLabel.getBounds().width && e.y > 0 && e.y < mLabel.getBounds().height){
     	 	      mCheckBox.setSelection( ! mCheckBox.getSelection());
             widgetSelected( null);
     	 	    }
     	 	    
     	 	    mIsDown = false;
 	 	    }
  	   }
 		
  	   public void mouseDown(MouseEvent e) {
  		    mIsDown = true;
  	   }
 		
  	   public void mouseDoubleClick(MouseEvent e) {}
  	 });
	}
	
  /**
   * セルインデックス設定。
   * @param idx インデックス
   */
  public void setCellIndex( int idx)
  {
    mCellIndex = idx;
  }
  
  /**
   * セルインデックス取得。
   * @return idx インデックス
   */
  public int getCellIndex()
  {
    return mCellIndex;
  }
  
  /**
   * テキスト設定。
   * @param text テキスト
   */
  public void setText( String text, int line)
  {
    // For a line value other than LINE_1 or LINE_2, the current heights are kept and only the text
    // changes.
    Rectangle labelRect = null;
    Rectangle bottomRect = null;
    
    labelRect = mLabel.getBounds();
    bottomRect = mCompositeBottomBase.getBounds();
    
    switch( line){
      case LINE_1:
        bottomRect.height = LABEL_1LINE_HEIGHT;
        labelRect.height = LABEL_1LINE_HEIGHT;
        break;
      case LINE_2:
        labelRect.height = LABEL_2LINE_HEIGHT;
        bottomRect.height = LABEL_2LINE_HEIGHT;
        break;
    }
    
    mLabel.setBounds( labelRect);
    mCompositeBottomBase.setBounds( bottomRect);
    // The cell's layout keeps the new height on its next pass.
    ((GridData) mCompositeBottomBase.getLayoutData()).heightHint = bottomRect.height;
    
 	 	mLabel.setText( text);
  }
  
  /**
   * 背景イメージ設定。
   */
  public void setBackgroundImage( Image img)
  {
    // A null image is ignored, and any earlier background image stays in place.
    if( img != null){
      mImgCanvas.setBackgroundImage( img);
    }
  }
  
  /**
   * 背景色設定。
   */
  public void setBackground( Color color)
  {
    // Applies the colour to the cell and to each child part, so the highlight covers the whole
    // cell and not just its margins.
    super.setBackground( color);

    if( mImgCanvas != null)
    {
      mImgCanvas.setBackground( color);
    }
    
    if( mCheckBox != null)
    {
      mCheckBox.setBackground( color);
    }
    
    if( mLabel != null)
    {
      mLabel.setBackground( color);
    }
    
    mCompositeUpperBase.setBackground( color);
    mCompositeBottomBase.setBackground( color);
  }
  
  /**
   * 選択されたかどうか。
   */
  public boolean getSelection()
  {
    // Without a check box the cell reports false.
    boolean value = false;
    if( mCheckBox != null)
    {
      value = mCheckBox.getSelection();
    }
    
    return value;
  }
  
  /**
   * 選択するかどうか。
   * @param selected trueで選択する
   */
  public void setSelection( boolean selected)
  {
    // Setting the selection recolours the cell only in highlight mode; otherwise the background is
    // left alone.
    if( mCheckBox != null)
    {
      mCheckBox.setSelection( selected);
    
   	  if( mIsHighlightMode){
       if( selected){
         setBackground( SWTResourceManager.getColor( SWT.COLOR_RED));
       }else{
         setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE));
       }
   	  }
    }
  }
  
  /**
   * ハイライトモード設定。
   */
  public void setHighlightMode( boolean on)
  {
    // Turning highlight mode off always resets the cell to white; turning it on shows red at once
    // if the cell is already checked.
    mIsHighlightMode = on;
    if( mIsHighlightMode){
      if( getSelection()){
        setBackground( SWTResourceManager.getColor( SWT.COLOR_RED));
      }else{
        setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE));
      }
    }else{
      setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE));
    }
  }

  /**
   * イベント。
   */
  public void widgetSelected(SelectionEvent e)
  {
    // Called by the check box, and by the label click with a null event; it applies the same
    // colour rule as setHighlightMode.
    if( mIsHighlightMode){
      if( getSelection()){
        setBackground( SWTResourceManager.getColor( SWT.COLOR_RED));
      }else{
        setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE));
      }
    }else{
      setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE));
    }
  }
	  
  /**
   * イベント。
   */
  public void widgetDefaultSelected(SelectionEvent e) {}

  /**
   * ハンドルイベント。
   * @param event イベント情報
   */
  public void handleEvent(Event event) 
  {
    // Only Dispose is handled: the cell removes itself as a listener from both the cell and the
    // check box.
    switch (event.type) {
    case SWT.Dispose:
      removeListener( SWT.Dispose, (Listener) this);
      mCheckBox.removeSelectionListener( this);
      break;
    } 
  }					  
	
	/**
   * @return プレイキャンバス
   */
	public PlayerCanvas getPlayerCanvas()
	{
		return mPlayerCanvas;
	}
}
