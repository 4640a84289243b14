/*
 * Shows a maximized grid of student handwriting cells for one homework assignment, with a toolbar
 * to pick the class, step between homework, highlight, compare, correct and print. init reads the
 * class and homework ini files under the configured homework folder into mClassNameList and
 * selects the newest homework. After that, each toolbar action changes the shared indexes
 * mSelectedClassIdx and mSelectedFolderIdx and calls changeDisplay, which rebuilds the grid
 * through createPanelToGrid. Comparison and correction open a second shell in a nested event loop
 * while this one is hidden, then redraw the changed cells through cellUpdate. All sizes come from
 * the monitor resolved by initDispSize, so it must run before any layout code reads getDispSize.
 */
package jp.zenlara.HomeworkViewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import jp.co.sharp.psnb.hwcanvas.Operation;
import jp.co.sharp.strokedataconverter.StrokeDataMerger;
import jp.zenlara.HomeworkViewer.debug.Sleak;
import jp.zenlara.HomeworkViewer.utility.Utility;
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
import org.eclipse.swt.internal.Callback;
import org.eclipse.swt.internal.win32.MONITORINFO;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The shell is its own shell listener, so it can release resources on close. It is also the print
 * menu's listener, so PrintSaveMenu calls printStart back to collect what to print.
 */
public class MainBoard extends Shell implements ShellListener, PrintSaveMenu.PrinterActionListener {
	/**
	 * Holds one cell per displayed student. A cell's position here equals its student's index in
	 * the current homework's student list, and the label, selection, print and update code all
	 * rely on that.
	 */
	private ArrayList<MainBoardCell> mCellList = new ArrayList<>();
	private ArrayList<String> mComboList = null;
	private BufferedImage mHomeworkImage = null;
	private ScrolledComposite mScrolledComposite = null;
	private Composite mBaseComposite = null;
	private Combo mClassCombo = null;
	private Button mBtnCheck;
	private Button mBtnEmphasis;
	private Button mBtnComparison;
	private Button mBtnClear ;
	private Button mBtnSerch;
	private Button mBtnPrev;
	private Button mBtnNext;
	private Button mBtnLatest;
	private Text mLabelHomewwork;
	private Label mLabelCount = null;
	private Button mBtnPrint;
	private Button mBtnEnd ;
	private PrintSaveMenu mPrintSaveMenu = null;
	private Cursor mWaitCursor = null;
	private int mColumn = 0;					// 表示列数
	private int mRow = 0;						// 表示行数
	private String mHomeworkPath = null ;
	private boolean mIsLabel2Line = false;		// ラベルを２行表示にするか否か
	private static final String RES = "/jp/zenlara/HomeworkViewer/resource/";
	private static Logger mLogger = Logger.getLogger("LocalLogger");
	private static final boolean DEBUG = false;
	private ArrayList<ClassName> mClassNameList ;
	/**
	 * Index into mClassNameList of the class being shown. Together with mSelectedFolderIdx it
	 * locates the current ClassHomework throughout this class.
	 */
	private int mSelectedClassIdx;
	/**
	 * Index into that class's sorted homework list, so 0 is the oldest entry and the last index
	 * the newest; the previous and next buttons move it by one.
	 */
	private int mSelectedFolderIdx;
	private ArrayList<Integer> mSelectedStudentIndexList ;
	private ArrayList<Student> mSelectedStudentList ;
	private String mHomeworkComment = null;
	private boolean isCanvasMode ;
	private int mInterval = 0;
	private String mFileOut = "";
	/**
	 * mPngWidth and mPngHeight hold the reference image size computed in createPanelToGrid. They
	 * are handed to every cell and to the comparison and correction boards.
	 */
	private int mPngHeight = 0 ;
	private int mPngWidth = 0 ;

	public static void main(String args[]) {
		Display display = null ;
		Sleak sleak = null ;
		MainBoard shell = null;
		try {
			display = Display.getDefault();
			if ( DEBUG ) {
				sleak = new Sleak();
				sleak.open();
			}

			shell = new MainBoard(display);
			shell.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "window.ico"));
			// init has already shown its own error box when it returns false. Throwing jumps
			// straight to the finally block, so the event loop is never entered.
			if( false == shell.init() )
				throw new Exception();
			shell.open();
			shell.layout();

			// Standard SWT loop: it dispatches pending events and sleeps when none are queued,
			// until the main shell is disposed.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
		} finally {
			// Shared resource managers and the display are released here both after a failed init
			// and after a normal close.
			SWTResourceManager.dispose();
			EditTool.dispose();
			ConfigIni.dispose();
			if ( ! (shell.isDisposed()))
				shell.dispose();
			mLogger = null ;
			display.dispose();
		}
	}

	public MainBoard(Display display) {
		// SWT.NONE requests no trim styles; the window is closed through the end button in the
		// toolbar.
		super(display, SWT.NONE);
		setText("HomeworkViewer");
		addShellListener(this);
	}

	public boolean init() {
		// The monitor is resolved first because createToolbar and createPanelToGrid size
		// everything from getDispSize.
		initDispSize(getLocation());
		// This wait cursor is owned by the shell, reused by every long action, and disposed in
		// shellClosed.
		mWaitCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
	    setCursor(mWaitCursor);

		// iniファイル読み込み
	    String charCode = "" ;
		ConfigIni ini = ConfigIni.getInstance();
		if (ini.configIniExists() == false) {
			Utility.msgBox(this, "HomeworkViewer.iniがありません", SWT.ICON_ERROR | SWT.OK);
			return false;
		}
		// Each ini file is decoded as UTF-8 when it starts with a byte order mark and as MS932
		// otherwise. The same rule is repeated for classname.ini, index.ini and every lesson.ini.
		if ( ini.containsBOM() == true ) {
			charCode = "UTF-8" ;
		}
		else {
			charCode = "MS932" ;
		}
		if (ini.loadIniFile(charCode) == false) {
			Utility.msgBox(this, "Iniファイルの読み込みに失敗しました", SWT.ICON_ERROR | SWT.OK);
			return false;
		}
		mColumn = ini.getColumnRow(ConfigIni.INI_COLUMN);
		mRow = ini.getColumnRow(ConfigIni.INI_ROW);
		mInterval = ini.getInterval() ;
		isCanvasMode = ini.isCanvasMode();
		mFileOut = ini.getFileOut();
		if (isCanvasMode) {
		}

		mHomeworkPath = ini.getHomeworkPath() ;
		if (mHomeworkPath == null) {
			Utility.msgBox(this, "Homeworkのパスがiniファイルに設定されていません", SWT.ICON_ERROR | SWT.OK);
			return false;
		}
		// クラス情報チェック
		ClassNameIni cni = new ClassNameIni() ;
	    // Every failed check from here on shows a message and returns false, which makes main
	    // exit.
	    if (! cni.classNameIniExists(mHomeworkPath)) {
			Utility.msgBox(this, "classname.iniがありませんので終了します", SWT.ICON_ERROR | SWT.OK);
			return false ;
	    }
		if ( cni.indexIniContainsBOM(mHomeworkPath) == true ) {
			charCode = "UTF-8" ;
		}
		else {
			charCode = "MS932" ;
		}
		// クラス情報読み込み
		mComboList = cni.getClassNameList(mHomeworkPath, charCode);
		if (mComboList == null) {
			Utility.msgBox(this, "classname.iniの読み込みに失敗しましたので終了します", SWT.ICON_ERROR | SWT.OK);
			return false ;
		}
		if (mComboList.size() == 0) {
			Utility.msgBox(this, "classname.iniにクラスがありませんので終了します", SWT.ICON_ERROR | SWT.OK);
			return false ;
		}

		// 宿題情報取得
		ReadHomeworkIni rni = ReadHomeworkIni.getInstance();
		mClassNameList = new ArrayList<ClassName>() ;
		if (! rni.IndexIniExists(mHomeworkPath)){
			Utility.msgBox(this, "index.iniがありませんので終了します", SWT.ICON_ERROR | SWT.OK);
			return false ;
		}
		else {
			// index情報取得
			int homeworkFolderCount = 0;
			int homeworkFolderExistsCount = 0;
			if ( rni.indexIniContainsBOM(mHomeworkPath) == true ) {
				charCode = "UTF-8" ;
			}
			else {
				charCode = "MS932" ;
			}
			ArrayList<String> homeworkFolderList = new ArrayList<String> ();
			// Builds one ClassName per classname.ini entry, using the combo index i as its
			// position. A class with no homework list is still added (its list is then null), so
			// combo index and mClassNameList index always match.
			for (int i = 0; i < mComboList.size(); i++) {
				ArrayList<ClassHomework> wkClassHomework = rni.getHomeworkFolderList(i, mHomeworkPath, mComboList.get(i), charCode) ;
				if (wkClassHomework != null) {
					// 宿題フォルダの存在チェックも行う
					homeworkFolderCount += wkClassHomework.size();
					// Collects every listed homework folder path across all classes for the
					// existence checks that follow.
					for (int j = 0; j < wkClassHomework.size(); j++) {
						homeworkFolderList.add(mHomeworkPath + File.separator + wkClassHomework.get(j).getFolderNumber());
					}
				}
				mClassNameList.add(new ClassName(i, mComboList.get(i), wkClassHomework));
			}

			if (homeworkFolderCount == 0) {
				Utility.msgBox(this, "宿題フォルダ設定値がありませんので終了します", SWT.ICON_ERROR | SWT.OK);
				return false ;
			}

			// 宿題フォルダとlesson.iniファイルの存在チェック
			for (int i = 0; i < homeworkFolderList.size(); i++) {
				File file = new File(homeworkFolderList.get(i));
				if (file.exists()) {
					homeworkFolderExistsCount++ ;
				}
			}
			// Only one existing folder is needed to continue. Folders whose lesson.ini cannot be
			// read are dropped in the loop below.
			if (homeworkFolderExistsCount == 0) {
				Utility.msgBox(this, "宿題フォルダがありませんので終了します", SWT.ICON_ERROR | SWT.OK);
				return false ;
			}
			if (! rni.LessonIniExists(homeworkFolderList))
			{
				Utility.msgBox(this, "lesson.iniがありませんので終了します", SWT.ICON_ERROR | SWT.OK);
				return false ;
			}

			// lesson.iniファイルを読み出す
			for (int i = 0; i < mClassNameList.size(); i++) {
				ArrayList<ClassHomework> wkClassHomeworkList = mClassNameList.get(i).getClassHomeworkList() ;
				// 宿題情報を読めなかったものは削除する
				ArrayList<Integer> wkDeleteClassHomeworkIdx = new ArrayList<Integer>() ;
				if (wkClassHomeworkList != null) {
					for (int j = 0; j < wkClassHomeworkList.size(); j++) {
						ClassHomework wkClassHomework = wkClassHomeworkList.get(j) ;
						Homework wkHomework = null ;
						// The shared reader is dropped and re-obtained before each lesson.ini
						// read.
						ReadHomeworkIni.dispose();
						rni = ReadHomeworkIni.getInstance();
						if (rni.LessonIniExists(mHomeworkPath + File.separator + wkClassHomework.getFolderNumber())) {
							if ( rni.lessonIniContainsBOM(mHomeworkPath + File.separator + wkClassHomework.getFolderNumber()) == true ){
								charCode = "UTF-8" ;
							}
							else {
								charCode = "MS932" ;
							}
							wkHomework = rni.getHomework(mClassNameList.get(i).getClassName(), mHomeworkPath, wkClassHomework.getFolderNumber(), charCode);
						}
						if (wkHomework != null) {
							wkClassHomework.setHomework(wkHomework);
							wkClassHomeworkList.set(j, wkClassHomework);
						}
						else {
							// Entries whose lesson.ini is missing or unreadable are only marked
							// here. Removing them inside the loop would shift the indexes still
							// being visited.
							wkDeleteClassHomeworkIdx.add(j) ;
						}
					}
					// The marked indexes are ascending, and each earlier removal shifts later ones
					// down by one, so subtracting k compensates. Example: marks 1 and 3 remove
					// index 1, then index 3 - 1 = 2. The int arithmetic also makes this call
					// remove by position rather than by Integer value.
					for (int k = 0; k < wkDeleteClassHomeworkIdx.size(); k++) {
						wkClassHomeworkList.remove(wkDeleteClassHomeworkIdx.get(k) - k) ;
					}

					// ソートする
					Collections.sort(wkClassHomeworkList,new ClassHomeworkComparator());

					// The list stored back is sorted ascending by date and then folder number, so
					// every remaining entry has a Homework and the newest is last.
					mClassNameList.get(i).setClassHomeworkList(wkClassHomeworkList);
				}
			}

			// 最新の宿題情報を取得しておく
			String wkHomeworkDate = "" ;
			String wkHomeworkFolder = "" ;
			// If no entry has a date, the selection stays on the first class and its first
			// homework.
			mSelectedClassIdx = 0 ;
			mSelectedFolderIdx = 0 ;
			// Picks the newest homework across all classes. Dates are compared as integers, and an
			// equal date is broken by the larger folder number: two entries with date value 15 in
			// folders "3" and "7" select folder "7". An entry with a null or empty date is never
			// chosen. Dates and folder numbers must parse as integers here.
			for (int i = 0; i < mClassNameList.size(); i++) {
				if (mClassNameList.get(i).getClassHomeworkList() != null) {
					for (int j = 0 ; j < mClassNameList.get(i).getClassHomeworkList().size();  j++) {
						if ( mClassNameList.get(i).getClassHomeworkList().get(j).getHomework().getHomeworkDate() != null &&
								!mClassNameList.get(i).getClassHomeworkList().get(j).getHomework().getHomeworkDate().equals("")) {
							if ( wkHomeworkDate.equals("") ) {
								wkHomeworkDate = mClassNameList.get(i).getClassHomeworkList().get(j).getHomework().getHomeworkDate() ;
								wkHomeworkFolder = mClassNameList.get(i).getClassHomeworkList().get(j).getFolderNumber() ;
								mSelectedClassIdx = i ;
								mSelectedFolderIdx = j ;
							}
							else {
								if ( Integer.parseInt(mClassNameList.get(i).getClassHomeworkList().get(j).getHomework().getHomeworkDate()) > Integer.parseInt(wkHomeworkDate) ) {
									wkHomeworkDate = mClassNameList.get(i).getClassHomeworkList().get(j).getHomework().getHomeworkDate() ;
									wkHomeworkFolder = mClassNameList.get(i).getClassHomeworkList().get(j).getFolderNumber() ;
									mSelectedClassIdx = i ;
									mSelectedFolderIdx = j ;
								}
								else if ( Integer.parseInt(mClassNameList.get(i).getClassHomeworkList().get(j).getHomework().getHomeworkDate()) ==  Integer.parseInt(wkHomeworkDate) ) {
									if ( Integer.parseInt(mClassNameList.get(i).getClassHomeworkList().get(j).getFolderNumber()) >  Integer.parseInt(wkHomeworkFolder) ) {
										wkHomeworkDate = mClassNameList.get(i).getClassHomeworkList().get(j).getHomework().getHomeworkDate() ;
										wkHomeworkFolder = mClassNameList.get(i).getClassHomeworkList().get(j).getFolderNumber() ;
										mSelectedClassIdx = i ;
										mSelectedFolderIdx = j ;
									}
								}
							}
						}
					}
				}
			}
		}
		// The toolbar must exist before changeDisplay runs, because changeDisplay writes to its
		// text, count label and buttons.
		createContents();
		// GTKではリサイズ不可のShellを最大化できないため、画面の大きさを直接設定する
		setBounds(MainBoard.getDispSize());
		setMaximized(true);

		// Selecting a combo item in code does not fire its selection listener, so changeDisplay is
		// called directly.
		mClassCombo.select(mSelectedClassIdx);
		changeDisplay();
		// ボタンのコントロール
		ControlButton(mSelectedFolderIdx);

		setCursor(null);

		return true;
	}

	/**
	 * Create contents of the shell.
	 * @wbp.parser.entryPoint
	 */
	protected void createContents() {
		createToolbar();
	}

	/**
	 * Shellのサブクラス化を許可する.
	 */
	protected void checkSubclass() {
	}

	@Override
	public void shellClosed(ShellEvent e) {
		if (mHomeworkImage != null) {
			mHomeworkImage = null;
		}
		// Drops the cell references and combo entries. The widgets themselves are disposed with
		// the shell as its children.
		mCellList.clear();
		if ( mComboList != null ) {
			mComboList.clear() ;
		}
		removeShellListener(this);
		// The wait cursor is not a child widget, so it has to be disposed explicitly.
		if ( mWaitCursor != null ) {
			mWaitCursor.dispose() ;
			mWaitCursor = null ;
		}
	}

	@Override
	public void shellActivated(ShellEvent e) {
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
	 * Create the toolbar.
	 */
	private void createToolbar() {
		// The shell uses a one-column grid. The toolbar group takes the first row, and the scroll
		// area added in createPanelToGrid fills the rest.
		setLayout(new GridLayout());
		Rectangle mainLocation = getDispSize() ;

		// Class Group
		Group group = new Group(this, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1,
				1));

		// クラス選択コンボボックス
		mClassCombo = new Combo(group, SWT.READ_ONLY);
		mClassCombo.setFont(SWTResourceManager.getFont("MS UI Gothic", 12, SWT.NORMAL));
		mClassCombo.setBounds(10, 20, 140, 40);
		// Items are added in mComboList order, so the combo's selection index can be used directly
		// as mSelectedClassIdx.
		for (int i = 0; i < mComboList.size(); i++) {
			mClassCombo.add(mComboList.get(i));
		}

		mClassCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String wkHomeworkDate = "" ;
				String wkHomeworkFolder = "" ;

				mSelectedClassIdx = mClassCombo.getSelectionIndex();
				// For a class with homework, shows its newest entry using the same
				// date-then-folder rule as init. Otherwise it warns, shows an empty grid and
				// disables the previous and next buttons. In that case mSelectedClassIdx already
				// points at the empty class and mSelectedFolderIdx is left unchanged.
				if ( mClassNameList.get(mSelectedClassIdx).getClassHomeworkList() != null &&
						mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().size() > 0 ) {
					setCursor(mWaitCursor);
					// 最新の情報を表示する
					for (int j = 0 ; j < mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().size();  j++) {
						if ( mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getHomework().getHomeworkDate() != null &&
								!mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getHomework().getHomeworkDate().equals("")) {
							if ( wkHomeworkDate.equals("") ) {
								wkHomeworkDate = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getHomework().getHomeworkDate() ;
								wkHomeworkFolder = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getFolderNumber() ;
								mSelectedFolderIdx = j ;
							}
							else {
								if ( Integer.parseInt(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getHomework().getHomeworkDate()) > Integer.parseInt(wkHomeworkDate) ) {
									wkHomeworkDate = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getHomework().getHomeworkDate() ;
									wkHomeworkFolder = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getFolderNumber() ;
									mSelectedFolderIdx = j ;
								}
								else if ( Integer.parseInt(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getHomework().getHomeworkDate()) ==  Integer.parseInt(wkHomeworkDate) ) {
									if ( Integer.parseInt(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getFolderNumber()) >  Integer.parseInt(wkHomeworkFolder) ) {
										wkHomeworkDate = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getHomework().getHomeworkDate() ;
										wkHomeworkFolder = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(j).getFolderNumber() ;
										mSelectedFolderIdx = j ;
									}
								}
							}
						}
					}
					changeDisplay();
					mScrolledComposite.setFocus();
					setCursor(null);
				}
				else {
					Utility.msgBox(MainBoard.this, "選択したクラスにはデータがありません。別のクラスを選択してください。", SWT.ICON_WARNING | SWT.OK);
					clearDisplay();
					// 前後の宿題ボタンを無効にする
					mBtnPrev.setEnabled(false);
					mBtnNext.setEnabled(false);
					mScrolledComposite.setFocus();
				}
			}
		});
		// This check box switches the cell labels between one line showing IDs and two lines
		// showing names.
		mBtnCheck = new Button(group, SWT.CHECK);
		mBtnCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 名前 / 学籍番号の切替を行う
				// 初期値は番号表示のため、このボタンがチェックされたら2行表記のラベルに切り替わり、
				// チェックが外れたら1行のラベルに切り替わる
				int bef_height = 0 ;
				int aft_height = 0 ;
				int CHNAGE_SIZE = 15 ;
				int height = CHNAGE_SIZE ;
				// Going to two lines grows every cell by 15 pixels. Going back makes height
				// negative and mode 1, which shrinks cells by 15.
				int mode = 2 ;	// 2行表記に該当する値
				String txt = "";

				if (mIsLabel2Line) {
					height = -1 * height;
					mode = 1 ;	// 一行表記に該当する値
				}

				// Records the first cell's height before the scroll area is resized. Only index 0
				// is read, and the loop does nothing when there are no cells.
				for (int i = 0; i < mCellList.size(); i++) {
					if (i == 0 ) {
						MainBoardCell mainBoardCell = mCellList.get(i);
						Rectangle r = mainBoardCell.getBounds();
						bef_height = r.height;
						break ;
					}
				}

				// スクロールバーの設定を行う
				mScrolledComposite.setMinHeight(mScrolledComposite.getMinHeight() + height * (int)Math.ceil((float)mCellList.size() / mColumn));

				// The scroll minimum height has just changed by 15 per grid row, where rows are
				// the cell count divided by mColumn and rounded up: 10 cells in 4 columns give 3
				// rows, so ±45. The first cell's height is read again to see whether that change
				// resized it.
				for (int i = 0; i < mCellList.size(); i++) {
					if (i == 0 ) {
						MainBoardCell mainBoardCell = mCellList.get(i);
						Rectangle r = mainBoardCell.getBounds();
						aft_height = r.height;
						break ;
					}
				}

				// Relabels every cell; cell i shows student i of the current homework, by ID in
				// mode 1 and by name in mode 2.
				for (int i = 0; i < mCellList.size(); i++) {
					switch (mode) {
					case 1:	// 番号表示(ラベル1行)
						txt = String.valueOf(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList().get(i).getID());
						break ;
					case 2: // 名前表示(ラベル2行)
						txt = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList().get(i).getName() ;
						break ;
					}

					MainBoardCell mainBoardCell = mCellList.get(i);
					Rectangle r = mainBoardCell.getBounds();
					// Cells are always moved when growing, but when shrinking only if the first
					// cell kept its height across the scroll update. Each cell moves by 15 per row
					// above it: with 4 columns, cell 9 is in row 2 and moves 30 pixels.
					if ( mIsLabel2Line == false || bef_height - aft_height == 0) {
						// y座標を変更する
						r.height += height;
						r.y += height * ( i / mColumn);
					}
					mainBoardCell.setBounds(r);
					mainBoardCell.setText(txt, mode) ;
				}

				// The flag is flipped last, so the next click goes the other way and
				// createPanelToGrid rebuilds in the current mode.
				mIsLabel2Line = !mIsLabel2Line;

				mScrolledComposite.setFocus();
			}
		});
		// Toolbar x positions accumulate in offsetX from BUTTON_BASE_X. On a monitor 1920 pixels
		// wide: comparison 242, emphasis 288, clear 334, a 23-pixel gap, search 403, previous 449,
		// next 495, latest 541, homework text 597, print 1762 and end 1854.
		int BUTTON_WIDTH = 46 ;
		int BUTTON_HEIGHT = 46 ;
		int BUTTON_Y = 10 ;
		int BUTTON_BASE_X = 242 ;
		int BUTTON_RIGHT_POS = getDispSize().width - (BUTTON_WIDTH + 20)  ;
		int offsetX = BUTTON_WIDTH ;
		mBtnCheck.setFont(SWTResourceManager.getFont("MS UI Gothic", 12, SWT.NORMAL));
		mBtnCheck.setBounds(170, 12, 68, 41);
		mBtnCheck.setText("名前");

		mBtnComparison = new Button(group, SWT.NONE);
		mBtnComparison.setBounds(BUTTON_BASE_X , BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		mBtnComparison.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "present_choice.bmp"));
		mBtnComparison.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 選択した生徒に対して比較画面へ表示
				int cnt = checkSelection();

				// checkSelection gives -1 on an error and 0 when no cell is checked; both stop
				// here before any board opens.
				if ( cnt < 0 ) {
					mScrolledComposite.setFocus();
					return ;
				}else if (cnt == 0){
					Utility.msgBox(MainBoard.this,"学習者にチェックしてください", SWT.ICON_WARNING | SWT.OK);
					mScrolledComposite.setFocus();
					return ;
				}

				setCursor(mWaitCursor);

				// Opens the comparison board for the checked students, hides this window and runs
				// a nested event loop until that board is disposed. Only then are the cells it
				// reports as changed redrawn and this window shown again.
				final Display display = getDisplay();
				ComparisonBoard shell = new ComparisonBoard(display);
				shell.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "window.ico"));
				shell.setInterval(mInterval) ;
				shell.setNameDisp( mBtnCheck.getSelection()) ;
				shell.setHomeworkComment(mHomeworkComment) ;
				shell.setHomePath(mHomeworkPath) ;
				shell.setSelectedFolder(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getFolderNumber()) ;
				shell.setSelectedHomeworkDataFile(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getHomeworkDataFile()) ;
				shell.setSelectedStudentList(mSelectedStudentList) ;
				shell.setSelectedStudentIndexList(mSelectedStudentIndexList) ;
				shell.setStudentList(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList()) ;
				shell.setFileOut(mFileOut) ;
				shell.setPngWidth( mPngWidth ) ;
				shell.setPngHeight( mPngHeight ) ;
				shell.init(null) ;
				shell.open();
				shell.layout();
				setCursor(null);
				setVisible(false);
				while (!shell.isDisposed()) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
				cellUpdate( shell.getUpdateList() ) ;
				setVisible(true);
				mScrolledComposite.setFocus();
			}
		});

		mBtnEmphasis = new Button(group, SWT.TOGGLE);
		mBtnEmphasis.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "present_highlight_up.bmp"));
		mBtnEmphasis.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 選択状態を確認する
				int cnt = checkSelection();
				// The count itself is not used here; the call only stops on the error case before
				// highlight mode is set on every cell to match the toggle.
				if ( cnt < 0 ) {
					mScrolledComposite.setFocus();
					return ;
				}
				Button bBut = (Button) e.widget;
				boolean value = false;
				if (bBut.getSelection()) {
					value = true;
				}

				for (int i = 0; i < mCellList.size(); i++) {
					mCellList.get(i).setHighlightMode(value);
				}
				mScrolledComposite.setFocus();
			}
		});
		mBtnEmphasis.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX += BUTTON_WIDTH ;

		mBtnClear = new Button(group, SWT.NONE);
		mBtnClear.setImage(SWTResourceManager.getImage(MainBoard.class, RES
				+ "present_deselect.bmp"));
		mBtnClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (int i = 0; i < mCellList.size(); i++) {
					if (mCellList.get(i).getSelection()) {
						mCellList.get(i).setSelection(false);
					}
				}
				mScrolledComposite.setFocus();
			}
		});
		mBtnClear.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);

		offsetX += ( BUTTON_WIDTH + 23 ) ;

		mBtnSerch = new Button(group, SWT.NONE);
		mBtnSerch.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "btn_serch.bmp"));
		mBtnSerch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selection and grid change only when the search dialog reports a class index
				// above -1.
				SearchHomework shell = new SearchHomework(MainBoard.this);
				shell.setClassNameList(mClassNameList) ;
				shell.open();
				if ( shell.getSelectedClassIndex() > -1 ) {
					mSelectedClassIdx = shell.getSelectedClassIndex() ;
					mSelectedFolderIdx = shell.getSelectedFolderIndex() ;
					mClassCombo.select(mSelectedClassIdx);
					changeDisplay();
				}
				mScrolledComposite.setFocus();
			}
		});
		mBtnSerch.setBounds(BUTTON_BASE_X + offsetX , BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX += BUTTON_WIDTH ;

		mBtnPrev = new Button(group, SWT.NONE);
		mBtnPrev.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "btn_prev.bmp"));
		mBtnPrev.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setCursor(mWaitCursor);
				// The index stays in range because ControlButton disables this button at index 0
				// after every rebuild.
				mSelectedFolderIdx = mSelectedFolderIdx - 1 ;
				changeDisplay();
				mScrolledComposite.setFocus();
				setCursor(null);
			}
		});
		mBtnPrev.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX += BUTTON_WIDTH ;

		mBtnNext = new Button(group, SWT.NONE);
		mBtnNext.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "btn_next.bmp"));
		mBtnNext.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setCursor(mWaitCursor);
				// Stays in range because ControlButton disables this button at the last index
				// after every rebuild.
				mSelectedFolderIdx = mSelectedFolderIdx + 1 ;
				changeDisplay();
				mScrolledComposite.setFocus();
				setCursor(null);
			}
		});
		mBtnNext.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX += BUTTON_WIDTH ;

		mBtnLatest = new Button(group, SWT.NONE);
		mBtnLatest.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "present_reset.bmp"));
		mBtnLatest.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setCursor(mWaitCursor);
				// Re-reads stroke file paths for the homework currently shown and rebuilds the
				// grid; the selected homework does not change.
				dispNewestInfo();
				mScrolledComposite.setFocus();
				setCursor(null);
			}
		});
		mBtnLatest.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		offsetX += 56 ;

		// The homework text takes the remaining width: BUTTON_RIGHT_POS minus 230 minus its own x.
		// On a 1920-pixel monitor that is 1854 - 230 - 597 = 1027, and the count label then sits
		// at 242 + 1417 = 1659.
		int lblWidth = BUTTON_RIGHT_POS - 230 - (BUTTON_BASE_X + offsetX ) ;
		mLabelHomewwork = new Text(group, SWT.BORDER);
		mLabelHomewwork.setBounds(BUTTON_BASE_X + offsetX, 15, lblWidth, 35);
		mLabelHomewwork.setBackground(SWTResourceManager.getColor(255, 244, 192));
		mLabelHomewwork.setFont(SWTResourceManager.getFont("MS UI Gothic", 20, SWT.NORMAL));
		mLabelHomewwork.setEditable(false) ;

		offsetX += lblWidth + 35 ;

		mLabelCount = new Label(group, SWT.NONE);
		mLabelCount.setBounds(BUTTON_BASE_X + offsetX, 20, 80, 35);
		mLabelCount.setFont(SWTResourceManager.getFont("MS UI Gothic", 20, SWT.NORMAL));

		mBtnPrint = new Button(group, SWT.NONE);
		mBtnPrint.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "present_poster.bmp"));
		mBtnPrint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ClassName className = mClassNameList.get(mSelectedClassIdx);
				ArrayList<ClassHomework> classHomework = className.getClassHomeworkList() ;
				// The print menu opens only when the current class has homework. The menu then
				// calls printStart to get the students and files.
				if ( classHomework != null && classHomework.size() > 0 ) {
					mPrintSaveMenu.setNameDisp(mBtnCheck.getSelection());
					mPrintSaveMenu.setHomeworkFolderName(classHomework.get(mSelectedFolderIdx).getFolderNumber());
					mPrintSaveMenu.open();
				}
				mScrolledComposite.setFocus();
			}
		});
		mBtnPrint.setBounds(BUTTON_RIGHT_POS - 92 , BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);

		mPrintSaveMenu = new PrintSaveMenu(group.getShell() ,this) ;
		mPrintSaveMenu.setFileoutPath(mFileOut);

		// 「印刷または保存」メニューの表示位置を指定
		Point PTpos = new Point(mainLocation.x + mBtnPrint.getBounds().x + 0,
				mainLocation.y + mBtnPrint.getBounds().y + mBtnPrint.getBounds().height + 2);
		// Places the print menu 2 pixels below the print button's bottom edge by adding the
		// monitor origin to the button's bounds.
		mPrintSaveMenu.setLocation(PTpos);

		// ボタンエンド
		mBtnEnd = new Button(group, SWT.NONE);
		mBtnEnd.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "InfoMapMenu_End.bmp"));
		mBtnEnd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// close triggers shellClosed and disposes the shell, which ends the loop in main.
				MainBoard.this.close();
			}
		});
		mBtnEnd.setBounds(BUTTON_RIGHT_POS , BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);

	}

	/**
	 * Create the Composite area.
	 */
	private void createPanelToGrid(int dataCount) {
		// Rebuilds the grid with dataCount cells for the current homework. It is called by
		// changeDisplay, and by clearDisplay with 0.
		int MAX_COLUMN = mColumn;
		int SCROLLBAR_WIDTH = 23; 					// スクロールバーの幅
		int GROUPBAR_HEIGHT = 75;					// グループバーの高さ
		int CELL_LEFT_MARGIN = 5; 					// マイボトCellコンポーネントの左マージン
		int CELL_RIGHT_MARGIN = 5; 					// マイボトCellコンポーネントの右マージン
		int CELL_TOP_MARGIN = 5 ;					// マイボトCellコンポーネントの上マージン
		int CELL_UNDER_MARGIN = 30; 				// マイボトCellコンポーネントの下マージン
		int WINDOW_LEFT_MARGIN = 8;					// 画面左のマージン(x)

		// 予めオブジェクト設定
		boolean isPdf = false ;

		// Old cells leave the list here and are disposed with mBaseComposite below. The scroll
		// area is created once and reused.
		mCellList.clear();

		// Highlight is reset because the new cells start without it.
		mBtnEmphasis.setSelection(false);

		if (mScrolledComposite == null) {
			mScrolledComposite = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}
		setTabList(new Control[] { mScrolledComposite });

		// Disposing the previous content composite also disposes all its cells and their
		// listeners.
		if (mBaseComposite != null) {
			mBaseComposite.dispose();
			mBaseComposite = null;
		}

		mBaseComposite = new Composite(mScrolledComposite, SWT.NONE);
		mBaseComposite.setBackground(SWTResourceManager.getColor(1));

		// Equal-width columns with no spacing or margins, so each cell's computed width alone sets
		// the column width.
		GridLayout gridLayout = new GridLayout(MAX_COLUMN, true);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0 ;
		gridLayout.marginHeight = 0 ;
		mBaseComposite.setLayout(gridLayout);

		// 実際の配置領域の大きさを決定する
		int realHeight = getDispSize().height - (GROUPBAR_HEIGHT + (mRow * 35));
		// Usable area: height minus 75 for the toolbar and 35 per row; width minus 31 for margin
		// and scroll bar and 10 per column. On 1920×1080 with 4 columns and 3 rows this gives
		// height 1080 - 180 = 900 and width 1920 - 31 - 40 = 1849.
		int realWidth = getDispSize().width - ((WINDOW_LEFT_MARGIN + SCROLLBAR_WIDTH) + (MAX_COLUMN * (CELL_LEFT_MARGIN + CELL_RIGHT_MARGIN)));
		int width = 0 ;
		int height = 0;
		int StrokeFilesCnt = 0;

		// 先生画像をロードし、ここでイメージをスケーリングしておく
		int pngOrgWidth = 0 ;
		int pngOrgHeight = 0;
		// Image sizing runs only when there are cells. With 0 cells, width and height stay 0 and
		// the previous reference size is kept.
		if (dataCount > 0) {
			String imageFileName = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getHomeworkDataFile() ;
			// PDFファイルの場合pngに変換
			if ( Utility.fileExists(imageFileName) ) {
				// A PDF is converted to a PNG, which is deleted after scaling. A failed conversion
				// falls back to the default sizes below.
				if (Utility.getFileExtension(imageFileName).equalsIgnoreCase("pdf")) {
					isPdf = true ;		// 宿題がPDFです
					try {
						// 変換したpdfをpngで返す
						imageFileName = Utility.convPdfToPng(Utility.getFileNameWithoutExtension(imageFileName), Utility.getFileExtension(imageFileName)) ;
					} catch (IOException e) {
						imageFileName = null ;
					}
				}

				if (imageFileName != null) {
					// 画像の元のサイズを取得する
					Point orgSize = Utility.getImageOriginalSize(imageFileName);
					if (orgSize != null) {

						// The reference size comes from calcSizeByFull in normal mode and from
						// calcSizeByTabletForPNG in canvas mode.
						if ( isCanvasMode == false ) {
							Point size = Utility.calcSizeByFull(orgSize.x, orgSize.y) ;
							mPngWidth = size.x ;
							mPngHeight = size.y ;
						}
						else {
							pngOrgWidth = orgSize.x;
							pngOrgHeight = orgSize.y;
							mPngWidth = Utility.calcSizeByTabletForPNG(pngOrgWidth, pngOrgHeight).x;
							mPngHeight = Utility.calcSizeByTabletForPNG(pngOrgWidth, pngOrgHeight).y;
						}

						// 画像のサイズを設定する、表示画面に応じて、アスペクト比を算出する
						width = realWidth / MAX_COLUMN;
						// Height keeps the reference ratio: a 1600×1200 reference gives 1200 × 462
						// / 1600 = 346.
						height = mPngHeight * width / mPngWidth;

						// セルのサイズに合わせて縮小した画像を取得する
						mHomeworkImage = Utility.getScaledBufferedImage(imageFileName, width, height, SWTHandWritingCavas.TRANS);

						// If the rows would overflow the usable height, only the height is cut: 3
						// rows of 346 need 1038 > 900, so height becomes 300. The background image
						// has already been scaled to the uncut height.
						if ( realHeight < (height * mRow) ) {
							height = realHeight / mRow ;
						}

					}
					else {
						// 画像のサイズを設定する
						if ( isCanvasMode == false ) {
							// When the image size cannot be read, the file is missing or
							// conversion failed, the Define defaults for the mode set the ratio,
							// and cells get no background image.
							width = realWidth / MAX_COLUMN;
							height = Define.PNG_HEIGHT * width / Define.PNG_WIDTH;
							mPngHeight = Define.PNG_HEIGHT ;
							mPngWidth = Define.PNG_WIDTH ;
						}
						else {
							width = realWidth / MAX_COLUMN;
							height = Define.TABLET_APP_H_HEIGHT * width / Define.TABLET_APP_H_WIDTH;
							mPngHeight = Define.TABLET_APP_H_HEIGHT ;
							mPngWidth = Define.TABLET_APP_H_WIDTH ;
						}
						mHomeworkImage = null;
					}
					// イメージファイルはPDFの場合しか削除しない
					if ( isPdf ) {
						// Only an image converted from PDF is deleted here.
						File file = new File(imageFileName) ;
						file.delete() ;
					}
				}
				else {
					// 画像のサイズを設定する
					if ( isCanvasMode == false ) {
						width = realWidth / MAX_COLUMN;
						height = Define.PNG_HEIGHT * width / Define.PNG_WIDTH;
						mPngHeight = Define.PNG_HEIGHT ;
						mPngWidth = Define.PNG_WIDTH ;
					}
					else {
						width = realWidth / MAX_COLUMN;
						height = Define.TABLET_APP_H_HEIGHT * width / Define.TABLET_APP_H_WIDTH;
						mPngHeight = Define.TABLET_APP_H_HEIGHT ;
						mPngWidth = Define.TABLET_APP_H_WIDTH ;
					}
					mHomeworkImage = null;
				}
			}
			else {
				// 画像のサイズを設定する
				if ( isCanvasMode == false ) {
					width = realWidth / MAX_COLUMN;
					height = Define.PNG_HEIGHT * width / Define.PNG_WIDTH;
					mPngHeight = Define.PNG_HEIGHT ;
					mPngWidth = Define.PNG_WIDTH ;
				}
				else {
					width = realWidth / MAX_COLUMN;
					height = Define.TABLET_APP_H_HEIGHT * width / Define.TABLET_APP_H_WIDTH;
					mPngHeight = Define.TABLET_APP_H_HEIGHT ;
					mPngWidth = Define.TABLET_APP_H_WIDTH ;
				}
				mHomeworkImage = null;
			}
		}


		int mode = 1 ;	// 一行表記に該当する値
		String txt = "" ;
		// The label mode is worked out per cell from mIsLabel2Line. The layout pass after the loop
		// uses it so rebuilt cells match the check box.
		int CHNAGE_SIZE = 15 ;
		int wkheight = CHNAGE_SIZE ;

		for (int i = 0; i < dataCount; i++) {
			MainBoardCell mainBoardCell = new MainBoardCell(mBaseComposite, width, height, mPngWidth);

			Student student = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList().get(i);
			mainBoardCell.setCellIndex(i) ;

			// 自分のアイディーに応じたStrokeDataを表示する
			String selectedFolder = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getFolderNumber();
			// Teacher corrections are read from "<studentID>_t.stroke" in the homework folder.
			// When both that file and the student's file exist they are merged, and the cell
			// counts only if the merge returns a list. Otherwise a lone student file is loaded
			// directly. The count is shown as loaded/total.
			String teacherStrokeFile = mHomeworkPath + File.separator + selectedFolder + File.separator + String.valueOf(student.getStudentID()) + "_t.stroke" ;
			if (Utility.fileExists(teacherStrokeFile)  && Utility.fileExists(student.getStrokeFile()) ) {
				// mergeする
				StrokeDataMerger sdm = new StrokeDataMerger() ;
				ArrayList<Operation> opareteList = sdm.mergeStrokeDataFile(student.getStrokeFile(), teacherStrokeFile);
				if (opareteList != null) {
					StrokeFilesCnt++;
					mainBoardCell.getPlayerCanvas().setBackGroundImage(mHomeworkImage);
					mainBoardCell.getPlayerCanvas().setOperationHistory(opareteList);
				}
			}
			else if ( Utility.fileExists(student.getStrokeFile() ) ) {
				StrokeFilesCnt++;
				mainBoardCell.getPlayerCanvas().setBackGroundImage(mHomeworkImage);
				mainBoardCell.getPlayerCanvas().loadStrokeData(student.getStrokeFile());
			}

			mCellList.add(mainBoardCell);

			// mIsLabel2Line の動作
			//    初期化時：false
			//   チェックボックスがチェック時：true
			//             （このときチェックボックスはUNCHECKからCHECKに切り替わる）
			// チェックボックスがアンチェック時：false
			if (mIsLabel2Line) {
				mode = 2 ;  // 2行表記
			}
			else {
				mode = 1 ;  // 1行表記
			}

			// Double-clicking a cell whose student has a stroke file opens the correction board.
			// The student is looked up at click time through the cell's stored index and the
			// current selection. As with comparison, this window is hidden during a nested loop
			// and the changed cells are redrawn afterwards. A failed init disposes the board at
			// once.
			mainBoardCell.getPlayerCanvas().addMouseListener(new MouseListener() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					Student student = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList().get(mainBoardCell.getCellIndex());
					if( Utility.fileExists(student.getStrokeFile()) == false)
						return;
					setCursor(mWaitCursor);
					final Display display = getDisplay();
					CorrectionBoard shell = new CorrectionBoard(display);
					shell.setImage(SWTResourceManager.getImage(MainBoard.class, RES + "window.ico"));
					shell.setHomeworkComment(mHomeworkComment) ;
					shell.setNameDisp(mBtnCheck.getSelection()) ;
					shell.setHomePath(mHomeworkPath) ;
					shell.setSelectedFolder(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getFolderNumber()) ;
					shell.setSelectedHomeworkDataFile(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getHomeworkDataFile()) ;
					shell.setSelectedStudentIdx(mainBoardCell.getCellIndex()) ;
					shell.setStudentList(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList()) ;
					shell.setFileOut( mFileOut ) ;
					shell.setPngWidth( mPngWidth ) ;
					shell.setPngHeight( mPngHeight ) ;
					if (shell.init(null)) {
						shell.open();
						shell.layout();
						setCursor(null);
						setVisible(false);
						while (!shell.isDisposed()) {
							if (!display.readAndDispatch()) {
								display.sleep();
							}
						}
						//ストロークの配色などが変更された情報をcellに更新する
						cellUpdate( shell.getUpdateList() ) ;
					}
					else {
						setCursor(null);
						shell.dispose();
					}
					setVisible(true);
				}

				@Override
				public void mouseDown(MouseEvent e) {
				}

				@Override
				public void mouseUp(MouseEvent e) {
				}
			});
		}

		// 画像のロード状況（StrokeFileが存在するか）
		mLabelCount.setText(String.valueOf(StrokeFilesCnt) + "/" + String.valueOf(dataCount));

		mScrolledComposite.setContent(mBaseComposite);
		mScrolledComposite.setExpandHorizontal(true);
		mScrolledComposite.setExpandVertical(true);
		// The minimum size is the grid's natural size, so scroll bars appear when the grid is
		// larger than the view.
		mScrolledComposite.setMinSize(mBaseComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// スクロールバーの設定を行う
		mScrolledComposite.setMinHeight(mScrolledComposite.getMinHeight() + (wkheight * (mode - 1) * (int)Math.ceil((float)mCellList.size() / mColumn)));

		// In two-line mode each cell grows by 15 and moves down 15 per row above it, matching the
		// minimum height just raised by 15 per row. In one-line mode, mode - 1 is 0, so nothing
		// moves and labels show IDs.
		for (int i = 0; i < mCellList.size(); i++) {
			Rectangle r = mCellList.get(i).getBounds();
			txt = "" ;

			// y座標を変更する
			r.height += (wkheight * (mode - 1)) ;
			r.y += (wkheight * (mode - 1)) * ( i / mColumn);
			mCellList.get(i).setBounds(r);

			// ラベルの設定についても行う
			switch (mode) {
				case 1:	// 番号表示(ラベル1行)
					txt = String.valueOf(mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList().get(i).getID());
					break ;
				case 2: // 名前表示(ラベル2行)
					txt = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList().get(i).getName();
					break ;
			}
			mCellList.get(i).setText(txt , mode) ;

		}
		// Scrolls 20 pixels per arrow step and nearly a full screen per page.
		mScrolledComposite.getVerticalBar().setIncrement(20);
		mScrolledComposite.getVerticalBar().setPageIncrement(getDispSize().height - 80);
	}

	/**
	 * @param updateList StrokeFile更新により変更されたcellIndexのリスト
	 */
	private void cellUpdate(HashSet<Integer> updateList){
		// The indexes come from a sub-board and must be below the cell count. Each listed student
		// is merged again with their teacher file. When the merge returns null, the cell keeps its
		// old drawing.
		Iterator<Integer> it = updateList.iterator();
		while( it.hasNext() ){
			StrokeDataMerger sdm = new StrokeDataMerger() ;
			Integer id = it.next();
			MainBoardCell cell = mCellList.get(id);
			Student targetStudent = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList().get(id) ;
			String selectedFolder = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getFolderNumber();
			String teacherStrokeFile = mHomeworkPath + File.separator + selectedFolder + File.separator + String.valueOf(targetStudent.getStudentID()) + "_t.stroke" ;
			ArrayList<Operation> opareteList = sdm.mergeStrokeDataFile(targetStudent.getStrokeFile(), teacherStrokeFile);
			if (opareteList != null) {
				cell.getPlayerCanvas().clear();
				cell.getPlayerCanvas().setOperationHistory(opareteList);
			}
		}
	}

	/**
	 * 選択されているセルの学習者を取得するメソッド
	 * @return チェック数（0以上）：正常終了時/エラー：-1
	 */
	private int checkSelection() {
		int ret = -1 ;

		try {

			// Each checked cell's student is copied into a new Student, and its index goes into a
			// parallel list. The result stays -1 when the class has no homework list, and any
			// exception, such as an index out of range, also gives -1.
			mSelectedStudentList = new ArrayList<Student>() ;
			if (mClassNameList.get(mSelectedClassIdx).getClassHomeworkList() != null) {
				ret = 0 ;
				ArrayList<Student> studentList = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList() ;
				// インデックスも作成する
				mSelectedStudentIndexList = new ArrayList<Integer>() ;

				for (int i = 0; i < mCellList.size(); i++) {
					if (mCellList.get(i).getSelection()) {
						mSelectedStudentList.add(new Student(studentList.get(i).getID(), studentList.get(i).getStudentID(), studentList.get(i).getName(), studentList.get(i).getStrokeFile())) ;
						mSelectedStudentIndexList.add(i) ;
						ret++ ;
					}
				}
			}
		}
		catch ( Exception e ) {
			ret = -1 ;
		}
		return ret;
	}

	/**
	 * ボタン制御
	 * @param idx
	 */
	private void ControlButton(int idx) {
		// 前の宿題前ボタン活性／非活性
		mBtnPrev.setEnabled(true);
		// Both buttons are enabled first and then disabled at the ends. With 3 homework entries,
		// index 0 disables previous and index 2 disables next; a single entry disables both. The
		// class's list must be non-null here.
		mBtnNext.setEnabled(true);

		if ( idx == 0) {
			mBtnPrev.setEnabled(false);
		}
		if ( idx == mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().size()-1 ) {
			mBtnNext.setEnabled(false) ;
		}
	}


	class ClassHomeworkComparator implements Comparator<ClassHomework> {
		@Override
		public int compare(ClassHomework s, ClassHomework t) {
			// The key is the date text plus the folder number zero-padded to 5 digits, compared as
			// strings. Folder "7" becomes "00007", so it sorts before "00012" on the same date.
			// Folder numbers must parse as integers.
			String x = s.getHomework().getHomeworkDate() + String.format("%05d", Integer.parseInt(s.getFolderNumber()));
			String y = t.getHomework().getHomeworkDate() + String.format("%05d", Integer.parseInt(t.getFolderNumber()));
			return x.compareTo(y);
		}
	}

	/**
	 * 表示を変更する際にmainboardを立て直す
	 */
	private void changeDisplay() {
		// Does nothing for a class without a homework list. The cell count is the smaller of the
		// homework's max number and its student count: a max of 40 with 35 students gives 35
		// cells.
		if (mClassNameList.get(mSelectedClassIdx).getClassHomeworkList() != null) {
			Homework wkHomework = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework() ;
			int dispCnt = Math.min(wkHomework.getMaxNum(), wkHomework.getStudentList().size()) ;

			createPanelToGrid(dispCnt);
			// コメント再設定
			mHomeworkComment = wkHomework.getHomeworkDate() + ":" + wkHomework.getHomeworkComment() ;
			// The "date:comment" text is kept in mHomeworkComment, because the comparison and
			// correction boards receive it.
			mLabelHomewwork.setText(mHomeworkComment) ;
			// ボタンのコントロール
			ControlButton(mSelectedFolderIdx);
		}
	}

	private void clearDisplay() {
		// Builds an empty grid, so the counter shows 0/0, and clears the homework text.
		createPanelToGrid(0);
		mLabelHomewwork.setText("") ;
	}




	/**
	 * 最新の情報に更新してmainBoardを立て直す
	 */
	private void dispNewestInfo() {
		// Re-reads each displayed student's stroke file path from the current homework folder
		// through Utility.getStudentStrokeFiles. Only the first updateCnt students are touched,
		// the same count that changeDisplay shows. The grid is then rebuilt.
		if (mClassNameList.get(mSelectedClassIdx).getClassHomeworkList() != null && mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().size() > 0) {
			ClassHomework wkClassHomework = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx) ;
			Homework wkHomework = wkClassHomework.getHomework() ;

			int updateCnt = Math.min(wkHomework.getMaxNum(), wkHomework.getStudentList().size()) ;
			for (int i = 0; i < updateCnt; i++) {
				String wkStroke = Utility.getStudentStrokeFiles(mHomeworkPath + File.separator + wkClassHomework.getFolderNumber(), String.valueOf(wkHomework.getStudentList().get(i).getStudentID())) ;
				wkHomework.getStudentList().get(i).setStrokeFile(wkStroke) ;
			}

			wkClassHomework.setHomework(wkHomework);
			mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().set(mSelectedFolderIdx, wkClassHomework) ;

			changeDisplay();
		}
	}

	@Override
	public String printStart(ArrayList<Student> studentList, ArrayList<String> teacherStorokeFiles) {
		// Fills studentList with the students that have a stroke file. teacherStorokeFiles gets,
		// in the same order, each student's teacher stroke path, or an empty string when that file
		// is missing, so the two lists stay index-aligned. teacherStorokeFiles is appended to, not
		// cleared. The homework data file is returned.
		studentList.clear();
		ArrayList<Student> list = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getStudentList() ;
		for (Student st : list) {
			if (st.getStrokeFile() != null) {
				studentList.add(st) ;
			}
		}
		for (int i = 0; i < studentList.size(); i++) {
			// 自分フォルダの先生のStrokeDataFileNameを取得
			String selectedFolder = mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getFolderNumber();
			String wkStrokeFile = mHomeworkPath + File.separator + selectedFolder + File.separator + String.valueOf(studentList.get(i).getStudentID()) + "_t.stroke" ;
			File file = new File(wkStrokeFile);
			if( file.exists() ){
				teacherStorokeFiles.add(wkStrokeFile) ;
			}
			else
			{
				teacherStorokeFiles.add("") ;
			}
		}
		return mClassNameList.get(mSelectedClassIdx).getClassHomeworkList().get(mSelectedFolderIdx).getHomework().getHomeworkDataFile() ;
	}

	/**
	 * EnumDisplayMonitors calls this through the SWT Callback once per monitor, and it is found by
	 * name, so it must stay public. It converts left/top/right/bottom into x/y/width/height (left
	 * 1920, right 3840 gives width 1920) and returns 1 so enumeration continues.
	 */
	public long monitorEnumProc(long hmonitor, long hdc, long lprcMonitor, long dwData) {
		MONITORINFO lpmi = new MONITORINFO();
		lpmi.cbSize = MONITORINFO.sizeof;
		OS.GetMonitorInfo(hmonitor, lpmi);
		Rectangle monitor = new Rectangle(lpmi.rcMonitor_left, lpmi.rcMonitor_top,
					lpmi.rcMonitor_right - lpmi.rcMonitor_left, lpmi.rcMonitor_bottom - lpmi.rcMonitor_top);
		mMonitors.add(monitor) ;
		return 1;
	}

	private void initDispSize(Point location){
		do {
			// Monitors are enumerated only when there is more than one and none has been resolved
			// yet. mCurMonitor is static, so it is resolved once per process. The first monitor
			// whose edges, inclusive, contain the location wins.
			if ( getDisplay().getMonitors().length > 1 && mCurMonitor == null ) {
				Callback callback = new Callback(this, "monitorEnumProc", 4);
				long lpfnEnum = callback.getAddress();
				OS.EnumDisplayMonitors(0, null, lpfnEnum, 0);
				callback.dispose();

				for (Rectangle m : mMonitors) {
					if ( m.x <= location.x && (m.x + m.width) >= location.x &&
						 m.y <= location.y && (m.y + m.height) >= location.y ) {
						mCurMonitor = m ;
						break ;
					}
				}
			}
		} while (false);

		// With a single monitor, or a location outside every monitor, the primary monitor's bounds
		// are used.
		if ( mCurMonitor == null ) {
			mCurMonitor = getDisplay().getPrimaryMonitor().getBounds() ;
		}
	}

	private ArrayList<Rectangle> mMonitors = new ArrayList<Rectangle>() ;
	private static Rectangle mCurMonitor = null;
	/**
	 * Returns null until initDispSize has run. The returned rectangle is the shared static
	 * instance.
	 */
	public static Rectangle getDispSize() {
		return mCurMonitor ;
	}

}
