/*
 * Shows one grid cell per selected student inside a full-screen scrolled view, with a transparent
 * EditCanvas laid over the view for pen and eraser marks. Each cell's PlayerCanvas gets the shared
 * homework background and that student's stroke file. In select mode a double-click on the overlay
 * hit-tests the cell bounds and opens a CorrectionBoard in a nested event loop, hiding this shell
 * until it closes and then merging its update list into mUpdateList. The setters must run before
 * init, because createToolbar and createPanelToGrid read those fields while building widgets.
 * Playback buttons act on every cell at once, and playEvent callbacks from the canvases decide
 * which buttons are enabled.
 */
package jp.zenlara.HomeworkViewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import jp.zenlara.HomeworkViewer.utility.Utility;
import jp.zenlara.HomeworkViewer.widget.EditCanvas;
import jp.zenlara.HomeworkViewer.widget.PlayerCanvas;
import jp.zenlara.HomeworkViewer.widget.PlayerCanvas.PlayState;
import jp.zenlara.HomeworkViewer.widget.PlayerCanvasListener;
import jp.zenlara.HomeworkViewer.widget.SWTHandWritingCavas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ComparisonBoard extends Shell implements PlayerCanvasListener, Listener, ShellListener, PrintSaveMenu.PrinterActionListener{

	/**
	 * Prefix for the bitmap resources, which are loaded through SWTResourceManager relative to
	 * MainBoard.class.
	 */
	private final static String RES="/jp/zenlara/HomeworkViewer/resource/";

	// -------------------------------
	private ArrayList<ComparisonBoardCell> mCellList=new ArrayList<ComparisonBoardCell>();
	// -------------------------------

	// ------- コントロール -----------
	private ScrolledComposite mScrolledComposite=null;
	/**
	 * Holds the grid of cells and is the scrolled composite's content; createPanelToGrid disposes
	 * and rebuilds it, and its cells go with it.
	 */
	private Composite mBaseComposite=null;


	/**
	 * Read-only; gets mHomeworkComment only once, when the toolbar is built.
	 */
	private Text mLabel=null;			// 宿題タイトルラベル

	// ---- 再生コントロール ボタン -----
	private Button mBtnPlay=null;
	private Button mBtnToTop=null;
	private Button mBtnToEnd=null;
	private Button mBtnStop=null;
	private Button mBtnFwd=null;
	private Button mBtnRwd=null;
	private Button mBtnSelect=null;
	private Button mBtnPen=null;
	private Button mBtnEraser=null;
	private Button mBtnTool=null;
	/**
	 * Its selection is passed as the skip flag to autoPlayStart and framePlayback.
	 */
	private Button mBtnSkipCheck=null;
	// -----------------------------

	private Cursor mPenCursor=null;
	/**
	 * init creates the pen, eraser and wait cursors, and handleEvent disposes them on SWT.Dispose;
	 * mSelectCursor is the shell's own cursor and is not disposed here.
	 */
	private Cursor mEraserCursor=null;
	private Cursor mSelectCursor=null;
	private Cursor mWaitCursor=null;

	/**
	 * Overlay that covers the scrolled composite's area from its origin and receives all mouse
	 * input; it is replaced on each createPanelToGrid call.
	 */
	private EditCanvas mEditCanvas=null;			// 書き込みキャンパス

	/**
	 * Homework page size; createPanelToGrid divides by mPngWidth, so both must be set to nonzero
	 * values before init.
	 */
	private int mPngWidth;
	private int mPngHeight;

	// ---- ツールメニュー ----
	private Menu mToolMenu=null;
	/**
	 * Built with this shell as its PrinterActionListener, so printing calls back into printStart.
	 */
	private PrintSaveMenu mPrintSaveMenu=null;

	// ---- ロガー ----

	private Logger mLogger = Logger.getLogger("LocalLogger");

	private  static final boolean DEBUG=false;		// デバッグ用

	private Display mDisplay=null;

	/**
	 * One of the MODE_* values; it picks the cursor and the EditCanvas mode, gates the tool menu,
	 * and decides whether a double-click opens a student.
	 */
	private int mMode=MODE_SELECT;

	/**
	 * Background scaled once to cell size and shared by every submitted cell; it stays null if the
	 * image could not be produced.
	 */
	private BufferedImage mHomeWorkImage = null;
	
	private String mSelectedFolder;
	private ArrayList<Student> mStudentList;
	/**
	 * One cell is created per entry, in list order, so a cell's index is also its index here.
	 */
	private ArrayList<Student> mSelectedStudentList;
	/**
	 * Parallel to mSelectedStudentList; the value at the clicked position is handed to
	 * CorrectionBoard.setSelectedStudentIdx along with mStudentList.
	 */
	private ArrayList<Integer> mSelectedStudentIndexList;
	private String mHomeworkPath=null;											// 宿題パス
	private String mHomeworkComment=null;
	private String mHomeworkDataFile=null;
	
	/**
	 * Cell index hit by the last double-click, or -1 for none; the cell-building loop also
	 * overwrites it.
	 */
	private int mSelectedStudentIndex;
	/**
	 * The four lists hold each cell's edges and are rebuilt on every select-mode double-click;
	 * they stay null until then, so getSelectedStudentIndex needs that step first.
	 */
	private ArrayList<Integer> mStartPosX;				
	private ArrayList<Integer> mStartPosY;
	private ArrayList<Integer> mEndPosX;
	private ArrayList<Integer> mEndPosY;
	
	/**
	 * Applied to each PlayerCanvas just before automatic playback starts.
	 */
	private int mInterval=0;
	/**
	 * Passed to PrintSaveMenu while the toolbar is built and to each CorrectionBoard opened here.
	 */
	private String mFileOut="";

	/**
	 * Pushed to PrintSaveMenu each time the print button is pressed, so later changes take effect;
	 * also passed to CorrectionBoard.
	 */
	private boolean mIsNameDisp = false;
	
	// -----------------
	
	private HashSet<Integer> mUpdateList = new HashSet<Integer>();

	// -----------------

	static final private int POS_TOP=0;
	/**
	 * Each POS_* value selects one enable pattern in setPlayButtonEnable; POS_PLAYING leaves only
	 * stop enabled.
	 */
	static final private int POS_DURING=1;
	static final private int POS_END=2;
	static final private int POS_PLAYING=3;

	/**
	 * The mode int is passed unchanged to EditCanvas.setMode.
	 */
	static final private int MODE_SELECT  =0;
	static final private int MODE_PEN     =1;
	static final private int MODE_ERASER  =2;
	
	/**
	 * Returns the live set, which grows with the update list of every CorrectionBoard closed from
	 * this board.
	 */
	public HashSet<Integer> getUpdateList() {
		return mUpdateList;
	}
	
	public void setNameDisp(boolean val){
		mIsNameDisp = val;
	}
	
	/**
	 * Changing this after init does not update the label, but later CorrectionBoards still receive
	 * the new value.
	 */
	public void setHomeworkComment(String comment) {
		mHomeworkComment = comment;
	}
	
	public void setHomePath(String path){
		this.mHomeworkPath = path;
	}
	
	/**
	 * Read by createToolbar for PrintSaveMenu and by printStart when it builds teacher stroke
	 * paths.
	 */
	public void setSelectedFolder(String folder){
		this.mSelectedFolder = folder;
	}
	
	public void setStudentList(ArrayList<Student> list){
		this.mStudentList = list;
	}
	
	public void setSelectedStudentIndexList(ArrayList<Integer> list){
		this.mSelectedStudentIndexList = list;
	}

	/**
	 * init reads this list's size, so it must be set before init.
	 */
	public void setSelectedStudentList(ArrayList<Student> list){
		this.mSelectedStudentList = list;
	}	
	
	/**
	 * A "pdf" extension, in any case, makes createPanelToGrid convert the file to PNG before
	 * scaling it.
	 */
	public void setSelectedHomeworkDataFile(String homeworkDataFile){
		this.mHomeworkDataFile = homeworkDataFile; 
	}
	
	public void setInterval(int interval){
		this.mInterval = interval;
	}
	
	public void setFileOut(String str){
		mFileOut = str;
	}
	
	/**
	 * A zero width would make the cell height calculation in createPanelToGrid divide by zero.
	 */
	public void setPngWidth(int width){
		this.mPngWidth = width;
	}
	
	public void setPngHeight(int height){
		this.mPngHeight = height;
	}


	/**
	 * Create the shell.
	 * @param display
	 */
	public ComparisonBoard(Display display) {
		// Style 0 gives a shell with no trim; init therefore sizes it to the display area itself.
		super(display, 0);
		setText("HomeworkViewer");
		// Lets handleEvent dispose the cursors this shell created.
		this.addListener(SWT.Dispose, this);
		mDisplay = display;
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {

		// Builds only the toolbar group; init adds the grid afterwards with createPanelToGrid, so
		// the group sits above the scrolled view in the GridLayout.
		createToolbar();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Cursors are made first because createToolbar and createPanelToGrid both call
	 * getCurrentCursor. The method returns true in every case.
	 */
	public boolean init(ArrayList<Student> students) {
		// Taken from the shell rather than created, which is why it is left out of the dispose
		// handling.
		mSelectCursor = this.getCursor();
		// The last two arguments give the hotspot inside the bitmap.
		mEraserCursor = new Cursor(mDisplay,SWTResourceManager.getImage(MainBoard.class, RES+"present_Tubrush.bmp").getImageData(),3,15);
		mPenCursor = new Cursor(mDisplay,SWTResourceManager.getImage(MainBoard.class, RES+"present_Tupencil.bmp").getImageData(), 5, 20);
		mWaitCursor = new Cursor(this.getDisplay(), SWT.CURSOR_WAIT);

		createContents();
		
		// dataCount equals the number of selected students.
		createPanelToGrid(mSelectedStudentList.size());
		// GTKではリサイズ不可のShellを最大化できないため、画面の大きさを直接設定する
		setBounds(MainBoard.getDispSize());
		setMaximized(true);
    	
		return true;
	}

	/**
	 * このコンポーネントのレイアウトの作成および配置をします。
	 *
	 */
	public void layout() {
		// Only after layout does the scrolled composite have its real size, so the overlay is
		// resized here to match it.
		super.layout();
		editCanvasInit();
	}

	/**
	 * Buttons are placed by setBounds inside the group. offsetX starts at 46 and grows: select
	 * sits at x=46, pen at 92, eraser at 138, tool at 184, clear at 230, and an extra 23 px gap
	 * follows before the playback buttons.
	 */
	private void createToolbar(){
		setLayout(new GridLayout());

		Rectangle mainLocation=MainBoard.getDispSize();

		Group group = new Group(this, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		final int BUTTON_WIDTH=46;
		final int BUTTON_HEIGHT=46;
		final int BUTTON_Y=10;
		final int BUTTON_BASE_X=BUTTON_WIDTH;
		// X of the end button, leaving one button width and 20 px at the right edge; a 1920 px
		// wide display gives 1854, and print sits two widths left of it at 1762.
		final int BUTTON_RIGHT_POS=MainBoard.getDispSize().width -BUTTON_WIDTH -20;
		int offsetX=BUTTON_BASE_X;

		// The playback buttons and skip box are still created and still take space, because
		// setPlayButtonEnable and playEvent call them.
		final boolean PLAY_BTN_VISIBLE = false;

		mBtnSelect = new Button(group, SWT.NONE);
		mBtnSelect.setBounds(BUTTON_BASE_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		mBtnSelect.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"present_arrow.bmp"));
		// In MODE_SELECT double-click opens a student's CorrectionBoard, and the cursor is the
		// shell's original one.
		mBtnSelect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mMode=MODE_SELECT;
				mEditCanvas.setMode(mMode);
				mEditCanvas.setCursor(getCurrentCursor());
				setEditButtonEnable(MODE_SELECT);
				mScrolledComposite.setCursor(getCurrentCursor());
				mBaseComposite.setCursor(getCurrentCursor());
				mScrolledComposite.setFocus();
			}
		});

		mBtnPen = new Button(group, SWT.NONE);
		mBtnPen.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"present_Tupencil.bmp"));
		// MODE_PEN uses the pen cursor and is the only mode in which the tool menu opens.
		mBtnPen.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mMode=MODE_PEN;
				mEditCanvas.setMode(mMode);
				mEditCanvas.setCursor(getCurrentCursor());
				setEditButtonEnable(MODE_PEN);
				mScrolledComposite.setCursor(getCurrentCursor());
				mBaseComposite.setCursor(getCurrentCursor());
				mScrolledComposite.setFocus();
			}
		});
		mBtnPen.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH;

		mBtnEraser = new Button(group, SWT.NONE);
		mBtnEraser.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"present_Tubrush.bmp"));
		mBtnEraser.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mMode=MODE_ERASER;
				mEditCanvas.setMode(mMode);
				mEditCanvas.setCursor(getCurrentCursor());
				setEditButtonEnable(MODE_ERASER);
				mScrolledComposite.setCursor(getCurrentCursor());
				mBaseComposite.setCursor(getCurrentCursor());
				mScrolledComposite.setFocus();
			}
		});
		mBtnEraser.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH;

		mBtnTool = new Button(group, SWT.NONE);
		mBtnTool.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"InfoMapMenu_Tool.bmp"));
		mBtnTool.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The width and color menu opens only in pen mode; other modes just return focus.
				switch(mMode){
				case MODE_PEN:
					mToolMenu.setVisible(true);
					break;
				case MODE_SELECT:
				case MODE_ERASER:
					break;
				default:
					break;
				}
				mScrolledComposite.setFocus();
			}
		});
		mBtnTool.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH;

		Button btnClear = new Button(group, SWT.NONE);
		btnClear.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"present_comentclear.bmp"));
		btnClear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only the overlay's marks are cleared; the cells' player canvases are left as
				// they are.
				mEditCanvas.clear();
                mScrolledComposite.setFocus();
			}
		});
		btnClear.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH+23;

		mBtnToTop = new Button(group, SWT.NONE);
		mBtnToTop.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"player_toTop.bmp"));
		mBtnToTop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every cell is moved so that all students stay at the same playback position.
				for(ComparisonBoardCell cell:mCellList){
					cell.getPlayerCanvas().toTop();
				}
				setPlayButtonEnable(POS_TOP);
                mScrolledComposite.setFocus();
			}
		});
		mBtnToTop.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH;
		mBtnToTop.setVisible(PLAY_BTN_VISIBLE);

		mBtnPlay = new Button(group, SWT.NONE);
		mBtnPlay.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"player_play.bmp"));
		mBtnPlay.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Buttons switch to the playing pattern first; playEvent switches them back when
				// the canvases report stopping.
				setPlayButtonEnable(POS_PLAYING);
				for(ComparisonBoardCell cell:mCellList){
					cell.getPlayerCanvas().setInterval(mInterval);
					cell.getPlayerCanvas().autoPlayStart(mBtnSkipCheck.getSelection());
				}
                mScrolledComposite.setFocus();
			}
		});
		mBtnPlay.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH;
		mBtnPlay.setVisible(PLAY_BTN_VISIBLE);

		mBtnStop = new Button(group, SWT.NONE);
		mBtnStop.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"player_stop.bmp"));
		mBtnStop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				for(ComparisonBoardCell cell:mCellList){
					cell.getPlayerCanvas().stop();
				}
				setPlayButtonEnable(POS_DURING);
                mScrolledComposite.setFocus();
			}
		});
		mBtnStop.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH;
		mBtnStop.setVisible(PLAY_BTN_VISIBLE);

		mBtnRwd = new Button(group, SWT.NONE);
		mBtnRwd.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"player_fwd.bmp"));
		mBtnRwd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				boolean isEnable=false;
				for(ComparisonBoardCell cell:mCellList){
					// The results are ORed: if any cell could step back the state is POS_DURING,
					// and only when none could does it become POS_TOP.
					boolean ret=cell.getPlayerCanvas().frameRewind();
					if(ret){
						isEnable=true;
					}
				}
				if(!isEnable){
					setPlayButtonEnable(POS_TOP);
				}else{
					setPlayButtonEnable(POS_DURING);
				}
                mScrolledComposite.setFocus();
			}
		});
		mBtnRwd.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH;
		mBtnRwd.setVisible(PLAY_BTN_VISIBLE);

		mBtnFwd = new Button(group, SWT.NONE);
		mBtnFwd.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"player_bwd.bmp"));
		mBtnFwd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				boolean isEnable=false;
				// Without skip, buttons stay in the playing pattern until playEvent reports. With
				// skip, the ORed framePlayback results pick POS_END or POS_DURING at once.
				if(!mBtnSkipCheck.getSelection()){
					setPlayButtonEnable(POS_PLAYING);
				}
				for(ComparisonBoardCell cell:mCellList){
					boolean ret=cell.getPlayerCanvas().framePlayback(mBtnSkipCheck.getSelection());
					if(ret){
						isEnable=true;
					}else if(!isEnable){
						isEnable=false;
					}
				}
				if(mBtnSkipCheck.getSelection()){
					if(!isEnable){
						setPlayButtonEnable(POS_END);
					}else{
						setPlayButtonEnable(POS_DURING);
					}
				}
                mScrolledComposite.setFocus();
			}
		});
		mBtnFwd.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH;
		mBtnFwd.setVisible(PLAY_BTN_VISIBLE);

		mBtnToEnd = new Button(group, SWT.NONE);
		mBtnToEnd.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"player_toEnd.bmp"));
		mBtnToEnd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				for(ComparisonBoardCell cell:mCellList){
					cell.getPlayerCanvas().toEnd();
				}
				// All cells jump to their last stroke, so the forward-moving buttons are disabled.
				setPlayButtonEnable(POS_END);
			}
		});
		mBtnToEnd.setBounds(BUTTON_BASE_X+offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX+=BUTTON_WIDTH+10;
		mBtnToEnd.setVisible(PLAY_BTN_VISIBLE);

		mBtnSkipCheck = new Button(group, SWT.CHECK);
		mBtnSkipCheck.setFont(SWTResourceManager.getFont("MS UI Gothic", 12, SWT.NORMAL));
		mBtnSkipCheck.setBounds(BUTTON_BASE_X+offsetX, 15, 72, 41);
		mBtnSkipCheck.setText("スキップ");
		offsetX+=80;
		mBtnSkipCheck.setVisible(PLAY_BTN_VISIBLE);

		mLabel = new Text(group, SWT.BORDER);
		mLabel.setBackground(SWTResourceManager.getColor(255, 244, 192));
		// The label fills from the current offset to 138 px left of the end button; with a 1920 px
		// display offsetX is 665 here, giving x=711 and width 1854-138-711=1005.
		mLabel.setBounds(BUTTON_BASE_X+offsetX, 15, (BUTTON_RIGHT_POS-138) -(BUTTON_BASE_X+offsetX), 35);
		mLabel.setText(mHomeworkComment);
		mLabel.setFont(SWTResourceManager.getFont("MS UI Gothic", 20, SWT.NORMAL));
		mLabel.setEditable(false);
		offsetX+=BUTTON_WIDTH*2+10;

		Button btnPrint = new Button(group, SWT.NONE);
		btnPrint.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"present_poster.bmp"));
		btnPrint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The flag is refreshed before every open, so a later setNameDisp still reaches
				// the menu.
				mPrintSaveMenu.setNameDisp(mIsNameDisp);
				mPrintSaveMenu.open();
                mScrolledComposite.setFocus();
			}
		});
		btnPrint.setBounds(BUTTON_RIGHT_POS-BUTTON_WIDTH*2, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		
		// Folder and output path are copied now, so their setters must run before init.
		mPrintSaveMenu = new PrintSaveMenu(group.getShell(), this);
		mPrintSaveMenu.setHomeworkFolderName(mSelectedFolder);
		mPrintSaveMenu.setFileoutPath(mFileOut);
		// Places the menu 2 px below the print button, shifted by the display area's origin.
		Point psMenuPos = new Point(mainLocation.x+btnPrint.getLocation().x+0,mainLocation.y+btnPrint.getLocation().y+btnPrint.getBounds().height+2);
		mPrintSaveMenu.setLocation(psMenuPos);

		Button btnEnd = new Button(group, SWT.NONE);
		btnEnd.setImage(SWTResourceManager.getImage(MainBoard.class, RES+"InfoMapMenu_End.bmp"));
		btnEnd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				close();
			}
		});
		btnEnd.setBounds(BUTTON_RIGHT_POS, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);

		// -------------------- メニュー -----------------------

		mToolMenu=new Menu(this,SWT.POP_UP);
		// Places the pop-up 4 px right of the tool button and 2 px below it, shifted by the
		// display area's origin.
		mToolMenu.setLocation(mainLocation.x+mBtnTool.getLocation().x+4,mainLocation.y+mBtnTool.getLocation().y+mBtnTool.getBounds().height+2);
		MenuItem item1=new MenuItem(mToolMenu,SWT.PUSH);
		item1.setText("太さ(&W)");
		item1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				// Both dialogs take this shell as parent.
				LineSelectDialog dialog=new LineSelectDialog(ComparisonBoard.this);
				dialog.open();
			}
		});
		MenuItem item2=new MenuItem(mToolMenu,SWT.PUSH);
		item2.setText("色(&C)");
		item2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				ColorSelectDialog dialog=new ColorSelectDialog(ComparisonBoard.this);
				dialog.open();
			}
		});

		// ----------------------------------------------------

		this.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
			@Override
			public void mouseDown(MouseEvent e) {
			}
			@Override
			public void mouseUp(MouseEvent e) {
			}
		});
		
		// Starts in select mode with playback at its end, matching the initial mMode.
		setEditButtonEnable(MODE_SELECT);
		setPlayButtonEnable(POS_END);
	}

	// グリッドパネルの作成
	private void createPanelToGrid(int dataCount){
		
		// ---------- 寸法値の設定 ----------
		final int SCROLLBAR_WIDTH=23;
		final int CELL_LEFT_MARGIN=5;
		final int CELL_RIGHT_MARGIN=5;
		final int WINDOW_LEFT_MARGIN=8;
		// dataCount must be at least 1: zero gives zero columns and a later divide by zero. For 10
		// students, ceil(sqrt(10))=4 columns and ceil(10/4)=3 rows.
		final int MAX_COLUMN=(int)Math.ceil(Math.sqrt(dataCount));
		final int MAX_ROWS=(int)Math.ceil((double)dataCount/(double)MAX_COLUMN);
		final int GROUPBAR_HEIGHT=75;
		final int CELL_TOP_MARGIN=5;
		final int CELL_UNDER_MARGIN=30;
		boolean isPdf = false;
		// --------------------------------


		mCellList.clear();

		// スクロールコンポジット
		if(mScrolledComposite==null){
			// Created only once and reused when the grid is rebuilt.
			mScrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			mScrolledComposite.setCursor(getCurrentCursor());
		}
		setTabList(new Control[] {mScrolledComposite});

		// The old overlay is disposed so a single EditCanvas stays above the view.
		if(mEditCanvas!=null){
			mEditCanvas.dispose();
			mEditCanvas=null;
		}
		mEditCanvas=new EditCanvas(mScrolledComposite,SWT.TRANSPARENT);
		mEditCanvas.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Pen and eraser double-clicks are ignored; only select mode opens a student.
				switch (mMode) {
					case MODE_SELECT:
						// クリックされたコントロールが含まれるセルを探す
						mStartPosX = new ArrayList<Integer>();
						mStartPosY = new ArrayList<Integer>();
						mEndPosX = new ArrayList<Integer>();
						mEndPosY = new ArrayList<Integer>();
						for(int i=0;i<mCellList.size();i++){
							mStartPosX.add(mCellList.get(i).getBounds().x);
							mStartPosY.add(mCellList.get(i).getBounds().y);
							mEndPosX.add(mCellList.get(i).getBounds().x+mCellList.get(i).getBounds().width);
							mEndPosY.add(mCellList.get(i).getBounds().y+mCellList.get(i).getBounds().height);
						}
					
						// Cell bounds are re-collected on every double-click, so the hit test uses
						// the current layout. The canvas stays over the visible area while the grid
						// scrolls, so the click is moved into the grid's coordinates first.
						mSelectedStudentIndex = getSelectedStudentIndex(e.x - mBaseComposite.getLocation().x, e.y - mBaseComposite.getLocation().y);
						// -1 means the click fell outside every cell.
						if (mSelectedStudentIndex > -1) {
							// A student with no stroke file has not submitted, so there is nothing
							// to open.
							if(mSelectedStudentList.get(mSelectedStudentIndex).getStrokeFile()==null){
								// 該当する学生が提出してない場合
								return;
							}

							setCursor(mWaitCursor);		// カーソルを砂時計にする
							Display display=mDisplay;
							CorrectionBoard shell=new CorrectionBoard(display);

							shell.setHomeworkComment(mHomeworkComment);
							shell.setFileOut(mFileOut);
							shell.setHomePath(mHomeworkPath);
							shell.setSelectedFolder(mSelectedFolder);
							shell.setSelectedHomeworkDataFile(mHomeworkDataFile);
							shell.setSelectedStudentIdx(mSelectedStudentIndexList.get(mSelectedStudentIndex));
							shell.setStudentList(mStudentList);
							shell.setPngWidth(mPngWidth);
							shell.setPngHeight(mPngHeight);
							shell.setNameDisp(mIsNameDisp);
							// If init fails the child is disposed at once and the cursor restored,
							// with no nested loop.
							if(shell.init(null)){
								shell.open();
								shell.layout();
		
								setCursor(null);					// 砂時計を戻す
								// The nested readAndDispatch loop blocks this handler until the
								// CorrectionBoard is disposed, while this shell stays hidden.
								setVisible(false);					// 親をhideさせる
		
								while (!shell.isDisposed()) {
									if (!display.readAndDispatch())
										display.sleep();
								}

								// The HashSet absorbs duplicates when the same student is opened
								// more than once.
								HashSet<Integer> temp = shell.getUpdateList();
								Iterator<Integer> it = temp.iterator();
								while(it.hasNext()){
									mUpdateList.add(it.next());
								}
							}else{
								setCursor(null);
								shell.dispose();
							}
							// Runs on both paths, so this shell reappears even when the child's
							// init failed.
							setVisible(true);					// 親を見えるようにする
						}
						break;
					case MODE_PEN:
					case MODE_ERASER:
					default:
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
				return;
			}

			@Override
			public void mouseUp(MouseEvent e) {
				return;
			}

		});
		// When init first calls this method the view has width 0, so sizing is left to layout().
		if(mScrolledComposite.getBounds().width>0){
			editCanvasInit();
		}

		if (mBaseComposite != null) {
			mBaseComposite.dispose();
			mBaseComposite = null;
		}

		mBaseComposite = new Composite(mScrolledComposite, SWT.NONE);
		mBaseComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		mBaseComposite.setCursor(getCurrentCursor());

		// Equal-width columns with no spacing or margins, so cells touch.
		GridLayout gridLayout = new GridLayout(MAX_COLUMN, true);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing=0;
		gridLayout.marginWidth=0;
		gridLayout.marginHeight=0;
		mBaseComposite.setLayout(gridLayout);

		// Example with a 1920x1080 display, 10 students and a 1000x1414 page: realWidth=1849 and
		// width=462, so height=653; realHeight=900 is less than 1959, so width becomes 212 and
		// height 300, keeping the page ratio.
		int realWidth=MainBoard.getDispSize().width-(SCROLLBAR_WIDTH+WINDOW_LEFT_MARGIN+(CELL_LEFT_MARGIN+CELL_RIGHT_MARGIN)*MAX_COLUMN);

		int width=realWidth/MAX_COLUMN;
		int realHeight=MainBoard.getDispSize().height-(GROUPBAR_HEIGHT+(CELL_TOP_MARGIN+CELL_UNDER_MARGIN)*MAX_ROWS);
		int height=mPngHeight*width/mPngWidth;
		if(realHeight<height*MAX_ROWS){
			width=(width*realHeight)/(height*MAX_ROWS);
			height=realHeight/MAX_ROWS;
		}
		mHomeWorkImage = null;	
		String imageFileName = mHomeworkDataFile;
		// If conversion throws, imageFileName becomes null and the cells get no background.
		if(Utility.getFileExtension(imageFileName).equalsIgnoreCase("pdf")){
			isPdf = true;
			try {
				imageFileName = Utility.convPdfToPng(Utility.getFileNameWithoutExtension(imageFileName), Utility.getFileExtension(imageFileName));
				
			} catch (IOException ex) {
				imageFileName = null;
			}
		}
		if (imageFileName != null){
			mHomeWorkImage = Utility.getScaledBufferedImage(imageFileName, width, height, SWTHandWritingCavas.TRANS);
			// The PNG made from the PDF is deleted once it has been scaled.
			if(isPdf){				
				File file2 = new File(imageFileName);
				file2.delete();
			}
		}

		// mSelectedStudentIndex is overwritten here and ends at dataCount-1.
		for(int i=0;i<dataCount;i++){
			mSelectedStudentIndex = i;
			ComparisonBoardCell comparisonBoardCell=new ComparisonBoardCell(mBaseComposite,width,height,mPngWidth);

			// Line breaks in names become ideographic spaces so each name stays on one line.
			comparisonBoardCell.setText(mSelectedStudentList.get(i).getName().replace("\n", "　"),1);		// 学生の名前をセット

			// Only submitted students get the background, strokes and play listener; other cells
			// show just the name.
			if (mSelectedStudentList.get(i).getStrokeFile()!= null){
				if (mHomeWorkImage != null)
					comparisonBoardCell.getPlayerCanvas().setBackGroundImage(mHomeWorkImage);
				comparisonBoardCell.getPlayerCanvas().loadStrokeData(mSelectedStudentList.get(i).getStrokeFile());
				comparisonBoardCell.getPlayerCanvas().setStrokePlayListener(this);
			}
			mCellList.add(comparisonBoardCell);
		}

		mScrolledComposite.setContent(mBaseComposite);
		mScrolledComposite.setExpandHorizontal(true);
		mScrolledComposite.setExpandVertical(true);
		// The minimum size is the grid's natural size, so scrollbars appear when the grid is
		// larger than the view.
		mScrolledComposite.setMinSize(mBaseComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		mScrolledComposite.getVerticalBar().setIncrement(20);
		mScrolledComposite.getVerticalBar().setPageIncrement(MainBoard.getDispSize().height-80);
	}

	@Override
	public void playEvent(PlayerCanvas widget,PlayState state) {

		// On END, buttons go to POS_END only when every cell is IDLE; if any cell is still active,
		// nothing changes.
		if(state == PlayState.END){

			// ---- END ----

			boolean isAllStop=true;
			for(int i=0;i<mCellList.size();i++){
				PlayState ps=mCellList.get(i).getPlayerCanvas().getState();
				if(ps!=PlayState.IDLE){
					isAllStop=false;
					break;
				}
			}
			if(isAllStop){
				setPlayButtonEnable(POS_END);
			}
			return;
		}

		// ---- その他 ----
		boolean isAllStop=true;
		boolean hasNextStroke=false;
		for(int i=0;i<mCellList.size();i++){
			PlayState ps=mCellList.get(i).getPlayerCanvas().getState();
			if(ps!=PlayState.STOP){
				isAllStop=false;
			}
			if(mCellList.get(i).getPlayerCanvas().hasNextStroke()){
				hasNextStroke=true;
			}
			// The loop stops early, since once both flags are settled further cells cannot change
			// the result.
			if(!isAllStop && hasNextStroke){
				break;
			}
		}
		// The buttons change only when every cell is STOP: with no next stroke anywhere they go to
		// END, otherwise to DURING.
		if(isAllStop){
			if(!hasNextStroke){
				setPlayButtonEnable(POS_END);
			}else{
				setPlayButtonEnable(POS_DURING);
			}
		}
	}

	// ボタンのEnable設定
	private void setPlayButtonEnable(int posState){
		// Unknown values leave every button as it was.
		switch(posState){
			case POS_TOP:
				mBtnSkipCheck.setEnabled(true);
				mBtnPlay.setEnabled(true);
				mBtnStop.setEnabled(false);
				mBtnFwd.setEnabled(true);
				mBtnRwd.setEnabled(false);
				mBtnToTop.setEnabled(false);
				mBtnToEnd.setEnabled(true);
				break;
			case POS_DURING:
				mBtnSkipCheck.setEnabled(true);
				mBtnPlay.setEnabled(true);
				mBtnStop.setEnabled(false);
				mBtnFwd.setEnabled(true);
				mBtnRwd.setEnabled(true);
				mBtnToTop.setEnabled(true);
				mBtnToEnd.setEnabled(true);
				break;
			case POS_END:
				mBtnSkipCheck.setEnabled(true);
				mBtnPlay.setEnabled(false);
				mBtnStop.setEnabled(false);
				mBtnFwd.setEnabled(false);
				mBtnRwd.setEnabled(true);
				mBtnToTop.setEnabled(true);
				mBtnToEnd.setEnabled(false);
				break;
			case POS_PLAYING:
				mBtnSkipCheck.setEnabled(false);
				mBtnPlay.setEnabled(false);
				mBtnStop.setEnabled(true);
				mBtnFwd.setEnabled(false);
				mBtnRwd.setEnabled(false);
				mBtnToTop.setEnabled(false);
				mBtnToEnd.setEnabled(false);
				break;
			default:
				break;
		}
	}

	/**
	 * The current mode's button is disabled, and tool is enabled only in pen mode; unknown modes
	 * change nothing.
	 */
	private void setEditButtonEnable(int editMode){
		switch(editMode){
			case MODE_PEN:{
				mBtnSelect.setEnabled(true);
				mBtnPen.setEnabled(false);
				mBtnEraser.setEnabled(true);
				mBtnTool.setEnabled(true);
				}
				break;
			case MODE_SELECT:{
				mBtnSelect.setEnabled(false);
				mBtnPen.setEnabled(true);
				mBtnEraser.setEnabled(true);
				mBtnTool.setEnabled(false);
				}
				break;
			case MODE_ERASER:{
				mBtnSelect.setEnabled(true);
				mBtnPen.setEnabled(true);
				mBtnEraser.setEnabled(false);
				mBtnTool.setEnabled(false);
				}
				break;
			default:{
				break;
				}
		}
	}

	/**
	 * Returns null for an unknown mode.
	 */
	private Cursor getCurrentCursor(){
		switch(mMode){
			case MODE_SELECT:
			{
				return mSelectCursor;
			}
			case MODE_PEN:
			{
				return mPenCursor;
			}
			case MODE_ERASER:
			{
				return mEraserCursor;
			}
			default:
			{
				return null;
			}
		}
	}

	/**
	 * Only the three cursors created in init are disposed here.
	 */
	@Override
	public void handleEvent(Event event) {
		switch (event.type) {
		case SWT.Dispose:
			mPenCursor.dispose();
			mPenCursor=null;
			mEraserCursor.dispose();
			mEraserCursor=null;
			mWaitCursor.dispose();
			mWaitCursor=null;
			break;
		default:
			break;
		}
	}

	/**
	 * Sizes the overlay to the scrolled composite's full bounds and takes its paints from
	 * EditTool.getInstance().
	 */
	private void editCanvasInit(){
		mEditCanvas.setPngWidth(mPngWidth);
		mEditCanvas.setBounds(0, 0, mScrolledComposite.getBounds().width, mScrolledComposite.getBounds().height);
		mEditCanvas.init(mScrolledComposite.getBounds().width, mScrolledComposite.getBounds().height);
		mEditCanvas.setMode(mMode);
		mEditCanvas.setCursor(getCurrentCursor());
		EditTool tool=EditTool.getInstance();
		mEditCanvas.setPaint(tool.getInkPaint(),tool.getEraserPaint(),tool.getMakerPaint());
	}


	@Override
	public void shellActivated(ShellEvent e) {
	}

	@Override
	public void shellClosed(ShellEvent e) {
	}

	@Override
	public void shellDeactivated(ShellEvent e) {
	}

	@Override
	public void shellDeiconified(ShellEvent e) {
	}

	@Override
	public void shellIconified(ShellEvent e) {
	}

	/**
	 * Returns the first cell whose edges, inclusive, contain the point. With cells spanning x
	 * 0–462 and 462–924, x=462 goes to cell 0.
	 */
	private int getSelectedStudentIndex(int x, int y) {
		int ret = -1;
		for (int i = 0; i < mStartPosX.size(); i++) {
			if (x >= mStartPosX.get(i) && x <= mEndPosX.get(i)
					&& y >= mStartPosY.get(i) && y <= mEndPosY.get(i)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * Fills both out lists in parallel, with only students who have a stroke file, and returns the
	 * homework data file path.
	 */
	@Override
	public String printStart(ArrayList<Student> studentList,
			ArrayList<String> teacherStorokeFiles) {
		
		// 選ばれた生徒リストからStudentリストを作成
		studentList.clear();
		for(Student st:mSelectedStudentList){
			if(st.getStrokeFile()!=null){
				studentList.add(st);
			}
		}
		teacherStorokeFiles.clear();
		for(int i=0;i<studentList.size();i++){
			// The path has the form <homework path>/<folder>/<student ID>_t.stroke, joined with
			// the platform's separator.
			String wkStrokeFile=mHomeworkPath+File.separator+mSelectedFolder+File.separator+studentList.get(i).getStudentID()+"_t.stroke";
			teacherStorokeFiles.add(wkStrokeFile);
		}
		return mHomeworkDataFile;
	}
}
