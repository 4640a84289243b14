/*
 * Builds a pop-up menu with a Print item and a Save submenu offering PNG and EMF output. Each
 * action starts the same way: it hands the listener's printStart two empty lists, which the
 * listener fills with students and explanation files, and it takes back an image file name. It
 * then passes all of these, plus the homework folder name, to a PrintingDialog. Printing first
 * shows the system print dialog, preset to landscape. Saving uses the configured output path when
 * it is an existing folder and otherwise asks for one. The setters only store values that the
 * actions read when an item is chosen, so they take effect for any later selection.
 */
package jp.zenlara.HomeworkViewer;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * 印刷保存メニュー。
 */
public class PrintSaveMenu 
{
	/** シェル */
	private Shell mShell = null;
	
	/** メニュー */
	private Menu mMenu = null;
	
	/** 宿題フォルダ名 */
	private String mHomeworkFolderName = null;

	/** 出力パス */
	private String mFileoutPath = null;
	
	/** プリンターアクションリスナ */
	private PrinterActionListener mPrinterActionListener = null;
	
	/**
	 * Only the print path passes this flag on, through PrintingDialog.setNameDisp; the save items
	 * do not use it.
	 */
	private boolean mIsNameDisp = false;
	
  /**
   * プリンタアクションリスナ。
   */
  public interface PrinterActionListener
  {
    /**
     * プリント開始。
     * @param studentList [O]生徒データリスト
     * @param teacherStorokeFiles [I]説明ファイル
     * @return 問題イメージファイル
     */
  	String printStart( ArrayList<Student> studentList, ArrayList<String> teacherStorokeFiles);
  }
	
	/**
	 * コンストラクタ。
	 * @param parent パレント
	 * @param listener プリンタアクションリスナ
	 */
	public PrintSaveMenu( Shell parent,	PrinterActionListener listener)
	{
		mShell = parent;
		// A POP_UP menu stays hidden until open(); setLocation sets where it appears.
		mMenu = new Menu( parent, SWT.POP_UP);
		mPrinterActionListener = listener;

		createMenu();
	}
	
	/**
	 * 生徒名を表示するかどうか設定。
	 * @param val 値
	 */
	public void setNameDisp( boolean val)
	{
	  mIsNameDisp = val;
	}
	
  /**
   * ファイル出力パス設定。
   * @param path ファイル出力パス
   */
  public void setFileoutPath(	String path)
  {
  	mFileoutPath = path;
  }
  
  /**
   * 宿題フォルダ名設定。
   * @param name 宿題フォルダ名
   */
  public void setHomeworkFolderName( String name)
  {
  	mHomeworkFolderName = name;
  }

  /**
   * ロケーション設定。
   * @param pos 座標
   */
  public void setLocation( Point pos)
  {
  	mMenu.setLocation( pos);
  }
  	
  /**
   * メニュー作成。
   */
  private void createMenu()
  {
    mMenu.addListener( SWT.Dispose, new Listener() {
      public void handleEvent(Event event) {
        
      }
    });
    
    MenuItem mainItem1 = new MenuItem( mMenu, SWT.PUSH);
    mainItem1.setText( "\u5370\u5237(&P)...");
    mainItem1.addSelectionListener( new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
      	dialogPrintImage( mShell);
      }
    });
    
    new MenuItem( mMenu, SWT.SEPARATOR);
    
    MenuItem mainItem2 = new MenuItem( mMenu, SWT.CASCADE);
    mainItem2.setText( "\u4fdd\u5b58(&S)");
    // The submenu belongs to the menu's shell and hangs off the cascade item, so it opens when the
    // user hovers over Save.
    Menu subMenu = new Menu( mMenu.getShell(), SWT.DROP_DOWN);
    mainItem2.setMenu( subMenu);

    MenuItem subItem1 = new MenuItem( subMenu, SWT.PUSH);
    subItem1.setText( "PNG\u30d5\u30a1\u30a4\u30eb\u3067\u4fdd\u5b58\u3059\u308b(&P)");
    subItem1.addSelectionListener( new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
      		// A null path, or one that is not an existing directory, makes the user choose a
      		// folder instead.
      		String tempDir = mFileoutPath;
      		if( tempDir == null || ! dirExists( tempDir)){
        		tempDir = browsForFolder( mShell);
      		}
      		
      		// Checked again because the folder dialog returns null on cancel; in that case nothing
      		// is saved and the listener is never called.
      		if( tempDir == null || ! dirExists( tempDir)){
      		  return ; 
      		}
      		
          // Both lists are passed in empty; whatever the listener puts into them is what
          // PrintingDialog receives. MODE_PNG selects PNG output, as opposed to MODE_EMF for the
          // EMF item.
          ArrayList<Student> studentList = new ArrayList<Student>();
          ArrayList<String> teacherStorokeFiles = new ArrayList<String>();
        	String imageFileName = mPrinterActionListener.printStart( studentList, teacherStorokeFiles);
        	PrintingDialog pd = new PrintingDialog( mShell, PrintingDialog.MODE_PNG, tempDir,
              studentList, teacherStorokeFiles, imageFileName, mHomeworkFolderName);
        	pd.open();
      }
    });
    
    MenuItem subItem2 = new MenuItem( subMenu, SWT.PUSH);
    subItem2.setText( "EMF\u30d5\u30a1\u30a4\u30eb\u3067\u4fdd\u5b58\u3059\u308b(&E)");
    subItem2.addSelectionListener( new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e){
      		// The same folder fallback as the PNG item.
      		String tempDir = mFileoutPath;
      		if( tempDir == null || ! dirExists( tempDir)){
        		tempDir = browsForFolder( mShell);
      		}

      		if( tempDir == null || ! dirExists( tempDir)){
      		  return ; 
      		}

      		ArrayList<Student> studentList = new ArrayList<Student>();
          ArrayList<String> teacherStorokeFiles = new ArrayList<String>();
        	String imageFileName = mPrinterActionListener.printStart( studentList, teacherStorokeFiles);
        	// Same flow as the PNG item, but passes MODE_EMF to PrintingDialog.
        	PrintingDialog pd = new PrintingDialog( mShell, PrintingDialog.MODE_EMF, tempDir,
              studentList, teacherStorokeFiles, imageFileName, mHomeworkFolderName);
        	pd.open();
      }
    });
  }

  private PrinterData getDefaultPrinterData(){
    PrinterData printData = new PrinterData();
    // Landscape is the preset the print dialog shows; the user can still change it there.
    printData.orientation = PrinterData.LANDSCAPE;
    return printData;
  }
  
  /**
   * メニューを表示。
   */
	public void open()
	{
	  mMenu.setVisible( true);
	}

  /**
   * 印刷時の印刷イメージ表示ダイアログ開く。
   * @param shell シェル
   */
  private void dialogPrintImage( Shell shell)
  {
  	PrintDialog dialog = new PrintDialog( shell, SWT.NONE);
  	dialog.setPrinterData( getDefaultPrinterData());
  	// The print dialog returns null on cancel, and the method then returns before the listener or
  	// PrintingDialog is involved.
  	PrinterData printerData = dialog.open();

  	if( printerData == null){
  		return ;
  	}
    
    ArrayList<Student> studentList = new ArrayList<Student>();
    ArrayList<String> teacherStorokeFiles = new ArrayList<String>();
  	String imageFileName = mPrinterActionListener.printStart( studentList, teacherStorokeFiles);
  	// Printer holds system resources, so it is disposed once pd.open() returns, and PrintingDialog
  	// has to finish with it inside open().
  	Printer printer = new Printer( printerData);
  	PrintingDialog pd = new PrintingDialog( mShell, printer, studentList, 
  	    teacherStorokeFiles, imageFileName, mHomeworkFolderName);
  	// Passes on the user's choice of all pages or a page range, with the start and end pages from
  	// the print dialog.
  	pd.setScope( printerData.scope, printerData.startPage, printerData.endPage);
  	pd.setNameDisp( mIsNameDisp);
    pd.open();
    
  	printer.dispose();
  }

	/**
	* ファイル出力先フォルダ選択。
	* @param shell シェル
	* @return ファイルパス
	*/
	private String browsForFolder( Shell shell)
	{
	   DirectoryDialog dialog = new DirectoryDialog( shell);
	   dialog.setMessage( "\u4fdd\u5b58\u3059\u308b\u30d5\u30a9\u30eb\u30c0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044");
	   // Returns null when the user cancels the folder dialog.
	   String path = dialog.open();
	   
	   return path;
	 }
	
	/**
	* ファイルの存在チェック。
	* @param fileName ファイルパス
	* @return ファイルが存在すればtrue
	*/
	private boolean dirExists( String fileName)
	{
		   // A null or empty path is rejected without touching the file system.
		   if( fileName == null || fileName.length() == 0){
		      return false;
		   }
		   
		   File file = new File( fileName);
		   
		   // A path that exists but names a plain file also returns false, so the callers only
		   // write into real folders.
		   if( file.exists() && file.isDirectory()){
		      return true;
		   }else{
		      return false;
		   }
	}
}
