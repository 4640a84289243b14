/*
 * Shows a modal dialog for choosing a pen width, with one row per entry of EditTool.PEN_WIDTH,
 * each drawing a sample line in that width. Pressing the mouse on a row selects it and clears
 * every other row, so at most one row is highlighted at a time. open() builds the widgets,
 * preselects the row matching the current ink width, then runs the SWT event loop until the shell
 * is closed. The decision button writes the chosen width back to EditTool and stores it as the
 * result; cancelling or closing the window leaves the result at -1.
 */
package jp.zenlara.HomeworkViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.experimental.swt.SWTGraphics2D;

/**
 * 太さダイアログ
 */
public class LineSelectDialog extends Dialog
{
  /** 値 */
  protected float result = -1;

  /** シェル */
  protected Shell mShell = null;
 
  /** リスト */
  private ArrayList<LineCanvas> mList = new ArrayList<LineCanvas>();
  
  /**
   * コンストラクタ。
   * @param parent プレント
   */
  public LineSelectDialog( Shell parent)
  {
    // APPLICATION_MODAL blocks input to the application's other windows while the dialog is up.
    super( parent, SWT.TITLE | SWT.APPLICATION_MODAL);
    
    setText("\u592a\u3055\u306f\u3069\u308c\u306b\u3059\u308b\uff1f");
  }
 
  /**
   * 開く
   * 
   * @return 値
   */
  public float open()
  {
    createContents();
    mShell.open();
    mShell.layout();
    Display display = getParent().getDisplay();
    // open() does not return until the shell is disposed, either by one of the buttons calling
    // close() or by the title bar close.
    while( !mShell.isDisposed())
    {
      if( !display.readAndDispatch())
      {
        display.sleep();
      }
    }
    return result;
  }
 
  /** Createcontents of the dialog.	 */
  private void createContents()
  {
    Rectangle mainLocation = MainBoard.getDispSize();
    mShell = new Shell(getParent(), getStyle());
    mShell.setSize(176, 200);
    mShell.setText(getText());
    // The dialog is placed 80 pixels right of and below the origin of the rectangle from
    // MainBoard.getDispSize().
    mShell.setLocation(mainLocation.x + 80, mainLocation.y + 80);

    // キャンバス
    Composite composite = new Composite( mShell, SWT.BORDER);
    composite.setBounds(10, 10, 150, 125);
    
  int yBase = 30;
  int y = 0;
   // Rows are stacked 30 pixels apart, so mList index i always belongs to PEN_WIDTH[i]; the
   // decision button relies on that match to map a row back to a width.
   for( Float penWidth : EditTool.PEN_WIDTH){
     LineCanvas lineCanvas = new LineCanvas( composite, penWidth);
     lineCanvas.setBounds( 0, y, 148, yBase);
     lineCanvas.addMouseListener( new MouseListener() {
       public void mouseDoubleClick(MouseEvent e) {
        }

       // Makes the selection exclusive: the pressed row is set, and only rows that were selected
       // are cleared, so unchanged rows are not redrawn.
       public void mouseDown(MouseEvent e) {
         for( int i = 0; i < mList.size(); i++){
           LineCanvas lc = mList.get( i); 
           if( e.widget.equals( lc)){
              lc.selected( true);
           }else{
             if( lc.isSelected()){
              lc.selected( false);
             }
           }
         }
       }

       public void mouseUp(MouseEvent e) {
        }
         
     });
     
     mList.add( lineCanvas);
     y += yBase;
   }
   
   int index = 0;
   float width = EditTool.getInstance().getInkWidth();
   // Searches for the entry exactly equal (float ==) to the current ink width, so that row starts
   // out selected and the decision button has a row to find.
   for( index = 0; index < EditTool.PEN_WIDTH.length; index++){
     if( width == EditTool.PEN_WIDTH[index]){
       break ;
     }
   }
   mList.get( index).selected( true);
   
   Button btnDecision = new Button(mShell, SWT.NONE);
   btnDecision.setBounds(10, 136, 72, 22);
   btnDecision.setText("\u6b21\u3078");
   btnDecision.addSelectionListener(new SelectionAdapter() {
     @Override
     public void widgetSelected(SelectionEvent e){
       // Takes the first selected row in list order; because one row is preselected and mouse-down
       // only moves the selection, a row is normally found.
       for( int i = 0; i < mList.size(); i++){
         if( mList.get( i).isSelected()){
            result = EditTool.PEN_WIDTH[ i];
            EditTool.getInstance().setInkWidth( result);
            mShell.close();
            return ;
         }
       }
     }
   });
   
   // Cancel closes without touching result, so open() returns -1 and the ink width stays as it
   // was.
   Button btnCancel = new Button(mShell, SWT.NONE);
   btnCancel.addSelectionListener(new SelectionAdapter() {
     @Override
     public void widgetSelected(SelectionEvent e){
       mShell.close();
     }
   });
   btnCancel.setBounds(88, 136, 72, 22);
   btnCancel.setText("\u3084\u3081\u308b");
  }
  
  /**
   * One row of the dialog; it paints through SWTGraphics2D so an AWT BasicStroke with round caps
   * and joins sets the line width.
   */
  class LineCanvas extends Canvas implements PaintListener 
  {
    /** ベーシックストローク */
    private BasicStroke mBasicStroke;
    
    /** 選択フラグ */
    private boolean mIsSelected = false;
    
    /**
     * コンストラクタ。
     * @param parent 親
     */
    public LineCanvas( Composite parent)
    {
      // This constructor adds no paint listener and leaves the stroke unset, so only the
      // two-argument form draws anything.
      super( parent, SWT.NONE);
    }
    
    /**
     * コンストラクタ。
     * @param parent 親
     * @param size 線の太さ
     */
    public LineCanvas( Composite parent, float size)
    {
      super( parent, SWT.NONE);
      
      addPaintListener( this);
      mBasicStroke = new BasicStroke( size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }
    
    /**
     * 選択されたかどうか。
     * @param val 値
     */
    public void selected( boolean val)
    {
      mIsSelected = val;
      // redraw() queues a repaint so paintControl shows the new selected or unselected colours.
      redraw();
    }
    
    /**
     * 選択されたか。
     * @return true:選択された
     */
    public boolean isSelected()
    {
      return mIsSelected;
    }
    
    /**
     * ペイント。
     * @param e ペイントイベント
     */
    public void paintControl( PaintEvent e)
    {
      // The sample line runs 10 pixels in from each side at the vertical middle; for a 148x30 row
      // it goes from (10,15) to (138,15).
      int x1 = 10;
      int y1 = getBounds().height / 2;
      int x2 = getBounds().width - 10;
      int y2 = y1;
      
      SWTGraphics2D g2 = new SWTGraphics2D( e.gc);
      
      g2.setStroke( mBasicStroke);
      if( mIsSelected){
        g2.setColor( new Color( 51, 152, 254));
      }else{
        g2.setColor( Color.white);
      }
      // The whole row is filled first so the colour of the previous selection state is painted
      // over.
      g2.fillRect( 0, 0, getBounds().width, getBounds().height);

      if( mIsSelected){
        g2.setColor( Color.white);
      }else{
        g2.setColor( Color.black);
      }
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g2.drawLine( x1, y1, x2, y2);        
      
      // Disposes only the Graphics2D wrapper; the GC itself belongs to the paint event.
      g2.dispose();
    }        
  }
}
