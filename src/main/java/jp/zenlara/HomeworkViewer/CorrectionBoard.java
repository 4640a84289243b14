/*
 * Runs a full-screen SWT window for marking homework one student at a time: a PlayerCanvas shows
 * the student's strokes over the scaled homework image, and an EditCanvas on top records the
 * teacher's corrections. The setters must run before init, because createToolbar and
 * createPanelToGrid read the student list, selected index, folder, comment, output path and image
 * size while building the window. Every move to another student, a print and closing the window
 * first call writeStrokeFile, which writes the current corrections to that student's "_t.stroke"
 * file. Before a move, the index of a changed student is added to mUpdateList. createPanelToGrid
 * then rebuilds both canvases for the newly selected index.
 */
package jp.zenlara.HomeworkViewer;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Logger;

import jp.co.sharp.android.common.DbHistoryList;
import jp.co.sharp.psnb.hwcanvas.Operation;
import jp.co.sharp.strokelibrary.StrokeLibraryExternalInterFace;
import jp.zenlara.HomeworkViewer.utility.Utility;
import jp.zenlara.HomeworkViewer.widget.EditCanvas;
import jp.zenlara.HomeworkViewer.widget.PlayerCanvas;
import jp.zenlara.HomeworkViewer.widget.SWTHandWritingCavas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Registers itself as the Listener for its own SWT.Dispose event, and acts as the
 * PrinterActionListener that PrintSaveMenu calls back through printStart.
 */
public class CorrectionBoard extends Shell implements Listener, PrintSaveMenu.PrinterActionListener {

  /**
   * Classpath folder of the toolbar and cursor bitmaps, which SWTResourceManager loads relative to
   * MainBoard.class.
   */
  private static final String RES = "/jp/zenlara/HomeworkViewer/resource/";
  private ScrolledComposite mScrolledComposite = null;
  private Composite mBaseComposite = null;
  private Text mLabel = null;
  private Button mBtnPen = null;
  private Button mBtnEraser = null;
  private Button mBtnTool = null;
  private Button mBtnClear = null;
  private Button mBtnPrev = null;
  private Button mBtnNext = null;
  private Button mBtnUncorrected = null;
  private Button mBtnPrint = null;
  private Label mLabelStudent = null;
  private Cursor mPenCursor = null;
  private Cursor mEraserCursor = null;
  private Cursor mSelectCursor = null;
  private Cursor mWaitCursor = null;
  private EditCanvas mEditCanvas = null;
  private PlayerCanvas mPlayerCanvas = null;
  private Menu mToolMenu = null;
  private PrintSaveMenu mPrintSaveMenu = null;
  private Logger mLogger = Logger.getLogger("LocalLogger");
  private static final boolean DEBUG = false;
  /**
   * Holds one of EditCanvas.MODE_SELECT, MODE_PEN or MODE_ERASER and carries over from one student
   * to the next; createPanelToGrid forces MODE_SELECT when a student cannot be shown for editing,
   * and switches back to MODE_PEN on the next student that loads.
   */
  private int mMode = EditCanvas.MODE_PEN; // 0:編集不可 1:ペン 2:消しゴム
  /**
   * Built only while null, so the first scaled image is reused for every student; a failed PDF
   * conversion leaves it null, and the next createPanelToGrid call tries again.
   */
  private BufferedImage mHomeWorkImage = null;
  private String mSelectedFolder = null;
  private ArrayList<Student> mStudentList = null;
  private String mHomeworkPath = null;
  private String mHomeworkComment = null;
  private String mHomeworkDataFile = null;
  /**
   * Indexes both mStudentList and mTeacherStrokeFileList, which hold their entries in the same
   * order.
   */
  private int mSelectedStudentIdx = 0; // 現在選択中の生徒のインデックス
  /**
   * The same list object is handed to mEditCanvas through setOpHistoryList and later filtered by
   * writeStrokeFile, so replacing it must be followed by another setOpHistoryList call.
   */
  private ArrayList<Operation> mStrokeHistory = null;
  /**
   * Filled once, on the first createPanelToGrid call, with one path per student in list order:
   * mHomeworkPath/mSelectedFolder/<studentID>_t.stroke.
   */
  private ArrayList<String> mTeacherStrokeFileList = null;
  private String mFileOut = "";
  // 画像サイズ
  private int mPngWidth = 0;
  /**
   * Together with mPngWidth, sets the canvas height so the image keeps its aspect ratio; mPngWidth
   * must be non-zero before init because createPanelToGrid divides by it.
   */
  private int mPngHeight = 0;
  private boolean mIsNameDisp = false; // 名前表示フラグ true:表示あり false:名前なし

  // 修正した生徒を格納（印刷メニュー用)
  private HashSet<Integer> mUpdateList = new HashSet<Integer>();

  public void setNameDisp(boolean val) {
    mIsNameDisp = val;
  }

  public void setHomeworkComment(String comment) {
    mHomeworkComment = comment;
  }

  public void setHomePath(String path) {
    mHomeworkPath = path;
  }

  public void setSelectedFolder(String folder) {
    mSelectedFolder = folder;
  }

  public void setSelectedHomeworkDataFile(String homeworkDataFile) {
    mHomeworkDataFile = homeworkDataFile;
  }

  public void setSelectedStudentIdx(int id) {
    mSelectedStudentIdx = id;
  }

  public void setStudentList(ArrayList<Student> list) {
    mStudentList = list;
  }

  public void setFileOut(String fileOut) {
    mFileOut = fileOut;
  }

  public void setPngWidth(int width) {
    mPngWidth = width;
  }

  public void setPngHeight(int height) {
    mPngHeight = height;
  }

  /**
   * Create the shell.
   *
   * @param display
   */
  public CorrectionBoard(Display display) {
    // The Dispose registration below makes handleEvent save the current corrections and release
    // the cursors created in init.
    super(display, SWT.NONE);
    this.setText("HomeworkViewer");
    this.addListener(SWT.Dispose, this);
  }

  /**
   * Create contents of the window.
   */
  protected void createContents() {
    createToolbar();
  }

  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * Cursors are created before createContents because createToolbar and createPanelToGrid ask
   * getCurrentCursor for them; the student list must be non-empty and the setters already called.
   * Returns false, before sizing the shell, when the selected student's stroke data cannot be
   * loaded.
   */
  public boolean init(ArrayList<Student> students) {
    // Keeps the shell's existing cursor for MODE_SELECT; it is not created here, so handleEvent
    // does not dispose it.
    mSelectCursor = this.getCursor();
    // 消しゴムカーソル
    mEraserCursor = new Cursor(this.getDisplay(), SWTResourceManager
        .getImage(MainBoard.class, RES + "present_Tubrush.bmp")
        .getImageData(), 3, 15);
    // ペンカーソル
    mPenCursor = new Cursor(this.getDisplay(), SWTResourceManager.getImage(
        MainBoard.class, RES + "present_Tupencil.bmp").getImageData(), 5, 20);

    // 待機カーソル
    mWaitCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);

    createContents();
    boolean ret = createPanelToGrid();
    if (ret == false) {
      return false;
    }

    setDisplayButtonEnable();
    // GTKではリサイズ不可のShellを最大化できないため、画面の大きさを直接設定する
    setBounds(MainBoard.getDispSize());
    setMaximized(true);

    return true;
  }

  /**
   * Places the controls at absolute positions inside a Group, stepping offsetX one 46-pixel button
   * at a time. Pen sits at 46, eraser at 92, tool at 138 and clear at 184; a 23-pixel gap follows,
   * then prev at 253, next at 299, uncorrected at 345, the student label at 391 and the comment
   * text at 585.
   */
  private void createToolbar() {
    setLayout(new GridLayout());

    Rectangle mainLocation = MainBoard.getDispSize();

    Group group = new Group(this, SWT.NONE);
    group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

    int BUTTON_WIDTH = 46;
    int BUTTON_HEIGHT = 46;
    int BUTTON_Y = 10;
    int BUTTON_BASE_X = 46;
    // Right-hand anchor for the end button, 20 pixels plus one button width from the screen edge;
    // print sits two widths left of it. On a 1280-pixel screen the anchor is 1214 and print is at
    // 1122.
    int BUTTON_RIGHT_POS = MainBoard.getDispSize().width - BUTTON_WIDTH - 20;
    int offsetX = BUTTON_WIDTH;

    // penボタン
    mBtnPen = new Button(group, SWT.NONE);
    mBtnPen.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "present_Tupencil.bmp"));
    // Changing the mode updates the canvas mode, its cursor and the button enables together;
    // returning focus to the scrolled area keeps keyboard scrolling on the drawing.
    mBtnPen.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        mMode = EditCanvas.MODE_PEN;
        mEditCanvas.setMode(mMode);
        mEditCanvas.setCursor(getCurrentCursor());
        setEditButtonEnable(EditCanvas.MODE_PEN);

        mScrolledComposite.setFocus();
      }
    });
    mBtnPen.setBounds(BUTTON_BASE_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);

    // 消しゴムボタン
    mBtnEraser = new Button(group, SWT.NONE);
    mBtnEraser.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "present_Tubrush.bmp"));
    mBtnEraser.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        mMode = EditCanvas.MODE_ERASER;
        mEditCanvas.setMode(mMode);
        mEditCanvas.setCursor(getCurrentCursor());
        setEditButtonEnable(EditCanvas.MODE_ERASER);

        mScrolledComposite.setFocus();
      }
    });
    mBtnEraser.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
    offsetX += BUTTON_WIDTH;

    // ツールボタン
    mBtnTool = new Button(group, SWT.NONE);
    mBtnTool.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "InfoMapMenu_Tool.bmp"));
    mBtnTool.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Only pen mode opens the line-width and color menu; in eraser mode setEditButtonEnable
        // has already disabled this button.
        switch (mMode) {
          case EditCanvas.MODE_PEN: // ペン
            mToolMenu.setVisible(true);
            break;
          case EditCanvas.MODE_ERASER: // 消しゴム
            break;
          default:
            break;
        }

        mScrolledComposite.setFocus();
      }
    });
    mBtnTool.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
    offsetX += BUTTON_WIDTH;

    // 全消しボタン
    mBtnClear = new Button(group, SWT.NONE);
    mBtnClear.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "present_comentclear.bmp"));
    mBtnClear.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {

        // Swaps in a fresh empty list and hands it to the canvas, so the canvas and mStrokeHistory
        // share the same list again; the file on disk changes only when writeStrokeFile next runs.
        mEditCanvas.clear();
        mStrokeHistory.clear();
        mStrokeHistory = null;
        mStrokeHistory = new ArrayList<Operation>();

        mEditCanvas.setOpHistoryList(mStrokeHistory);
        mEditCanvas.redraw();

        mScrolledComposite.setFocus();
      }
    });
    mBtnClear.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
    offsetX += BUTTON_WIDTH + 23;

    // 前へボタン
    mBtnPrev = new Button(group, SWT.NONE);
    mBtnPrev.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "btn_prev.bmp"));
    mBtnPrev.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The order matters: the corrections are written and mIsUpdate is read while
        // mSelectedStudentIdx and mEditCanvas still belong to the current student.
        // createPanelToGrid replaces the canvas, so doing this after moving would save to the
        // wrong file and lose the update flag.
        setCursor(mWaitCursor);
        writeStrokeFile();
        // 変更があるなら更新リストに追加
        if (mEditCanvas.mIsUpdate == true) {
          mUpdateList.add(mSelectedStudentIdx);
        }
        // getPrevIndex can return -1, but setDisplayButtonEnable disables this button in that
        // case, so the index stays in range.
        mSelectedStudentIdx = getPrevIndex(mStudentList, mSelectedStudentIdx);

        createPanelToGrid();

        setDisplayButtonEnable();

        mScrolledComposite.setFocus();
        setCursor(null);
      }

    });
    mBtnPrev.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
    offsetX += BUTTON_WIDTH;

    // 次へボタン
    mBtnNext = new Button(group, SWT.NONE);
    mBtnNext.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "btn_next.bmp"));
    mBtnNext.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setCursor(mWaitCursor);
        writeStrokeFile();
        // 変更があるなら更新リストに追加
        if (mEditCanvas.mIsUpdate == true) {
          mUpdateList.add(mSelectedStudentIdx);
        }
        // getNextIndex can return mStudentList.size(); setDisplayButtonEnable disables this button
        // in that case.
        mSelectedStudentIdx = getNextIndex(mStudentList, mSelectedStudentIdx);
        createPanelToGrid();

        setDisplayButtonEnable();

        mScrolledComposite.setFocus();
        setCursor(null);
      }

    });
    mBtnNext.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
    offsetX += BUTTON_WIDTH;

    // 未添削ボタン
    mBtnUncorrected = new Button(group, SWT.NONE);
    mBtnUncorrected.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "btn_searchuncorrected.bmp"));
    mBtnUncorrected.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setCursor(mWaitCursor);
        writeStrokeFile();
        // 変更があるなら更新リストに追加
        if (mEditCanvas.mIsUpdate == true) {
          mUpdateList.add(mSelectedStudentIdx);
        }

        // When nothing is found, the current student stays on screen and the navigation buttons
        // are left as they were.
        boolean ret = searchUncorrected();
        if (ret == false) {
          Utility.msgBox(getShell(), "未添削データはありません",
              SWT.OK | SWT.ICON_WARNING);
        }

        mScrolledComposite.setFocus();
        setCursor(null);
      }

    });
    mBtnUncorrected.setBounds(BUTTON_BASE_X + offsetX, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
    offsetX += BUTTON_WIDTH;

    // 生徒ラベル
    mLabelStudent = new Label(group, SWT.CENTER);
    mLabelStudent.setFont(SWTResourceManager.getFont("MS UI Gothic", 12,
        SWT.NORMAL));
    mLabelStudent.setBounds(BUTTON_BASE_X + offsetX, 25, 194, 35);
    // Newlines in a name become full-width spaces so the name fits on the single-line label.
    mLabelStudent.setText(mStudentList.get(mSelectedStudentIdx).getName()
        .replace("\n", "　"));
    offsetX += 194;

    // ラベル
    mLabel = new Text(group, SWT.BORDER);
    mLabel.setBackground(SWTResourceManager.getColor(255, 244, 192));
    // The comment box fills the space up to three button widths left of the right anchor; on a
    // 1280-pixel screen its width is 1214 - 138 - 585 = 491.
    mLabel.setBounds(BUTTON_BASE_X + offsetX, 15, BUTTON_RIGHT_POS
        - BUTTON_WIDTH * 3 - (BUTTON_BASE_X + offsetX), 35);
    mLabel.setText(mHomeworkComment);
    mLabel.setFont(SWTResourceManager.getFont("MS UI Gothic", 20, SWT.NORMAL));
    mLabel.setEditable(false); // 編集無効

    // 印刷ボタン
    mBtnPrint = new Button(group, SWT.NONE);
    mBtnPrint.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "present_poster.bmp"));
    mBtnPrint.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Saves first so the print reads the strokes as they are on screen; unlike navigation,
        // this does not add the student to mUpdateList.
        writeStrokeFile();
        mPrintSaveMenu.setNameDisp(mIsNameDisp);
        mPrintSaveMenu.open();

        mScrolledComposite.setFocus();
      }
    });
    mBtnPrint.setBounds(BUTTON_RIGHT_POS - BUTTON_WIDTH * 2, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
    // Passing this as listener makes the menu call printStart to find out what to print.
    mPrintSaveMenu = new PrintSaveMenu(group.getShell(), this);
    mPrintSaveMenu.setHomeworkFolderName(mSelectedFolder);
    mPrintSaveMenu.setFileoutPath(mFileOut);

    // Menu position in display coordinates: the shell origin from getDispSize plus the button
    // location, two pixels below the button.
    Point psMenuPos = new Point(mainLocation.x + mBtnPrint.getLocation().x + 0,
        mainLocation.y + mBtnPrint.getLocation().y
            + mBtnPrint.getBounds().height + 2);
    mPrintSaveMenu.setLocation(psMenuPos);

    // 終了ボタン
    Button btnEnd = new Button(group, SWT.NONE);
    btnEnd.setImage(SWTResourceManager.getImage(MainBoard.class, RES
        + "InfoMapMenu_End.bmp"));

    btnEnd.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Only records the change here; close disposes the shell, and the resulting Dispose event
        // runs writeStrokeFile.
        if (mEditCanvas.mIsUpdate == true) {
          mUpdateList.add(mSelectedStudentIdx);
        }
        close();
      }
    });
    btnEnd.setBounds(BUTTON_RIGHT_POS, BUTTON_Y, BUTTON_WIDTH,
        BUTTON_HEIGHT);

    // ツールメニュー
    mToolMenu = new Menu(this, SWT.POP_UP);
    // Pops up two pixels below the tool button, in display coordinates like the print menu.
    mToolMenu.setLocation(mainLocation.x + mBtnTool.getLocation().x + 4,
        mainLocation.y + mBtnTool.getLocation().y + mBtnTool.getBounds().height
            + 2);

    // 線幅
    MenuItem item1 = new MenuItem(mToolMenu, SWT.PUSH);
    item1.setText("太さ(&W)");
    item1.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        LineSelectDialog dialog = new LineSelectDialog(CorrectionBoard.this);
        dialog.open();
      }
    });

    // 色
    MenuItem item2 = new MenuItem(mToolMenu, SWT.PUSH);
    item2.setText("色(&C)");
    item2.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        ColorSelectDialog dialog = new ColorSelectDialog(CorrectionBoard.this);
        dialog.open();
      }
    });

    // Starts in the pen-mode button state; createPanelToGrid switches to the select state when the
    // first student has no loadable strokes.
    setEditButtonEnable(EditCanvas.MODE_PEN);
  }

  /**
   * モードに応じてボタンを有効にする
   *
   * @param editMode
   */
  private void setEditButtonEnable(int editMode) {
    // The button of the active mode is disabled so it cannot be chosen again, and the select mode
    // disables every editing button and print. The navigation buttons are not touched, and any
    // other value changes nothing.
    switch (editMode) {
      case EditCanvas.MODE_SELECT: // 編集不可
        mBtnPen.setEnabled(false);
        mBtnEraser.setEnabled(false);
        mBtnTool.setEnabled(false);
        mBtnClear.setEnabled(false);
        mBtnPrint.setEnabled(false);
        break;

      case EditCanvas.MODE_PEN: // ペン
        mBtnPen.setEnabled(false);
        mBtnEraser.setEnabled(true);
        mBtnTool.setEnabled(true);
        mBtnClear.setEnabled(true);
        mBtnPrint.setEnabled(true);
        break;

      case EditCanvas.MODE_ERASER: // 消しゴム
        mBtnPen.setEnabled(true);
        mBtnEraser.setEnabled(false);
        mBtnTool.setEnabled(false);
        mBtnClear.setEnabled(true);
        mBtnPrint.setEnabled(true);
        break;
    }
  }

  /**
   * Relies on the sentinels of the index helpers: -1 means no earlier student, size() means no
   * later one. With five students where only index 2 has a stroke file, both buttons are disabled
   * at index 2.
   */
  private void setDisplayButtonEnable() {
    if (getPrevIndex(mStudentList, mSelectedStudentIdx) == -1) {
      mBtnPrev.setEnabled(false);
    } else {
      mBtnPrev.setEnabled(true);
    }
    if (getNextIndex(mStudentList, mSelectedStudentIdx) == mStudentList.size()) {
      mBtnNext.setEnabled(false);
    } else {
      mBtnNext.setEnabled(true);
    }

  }

  /**
   * Rebuilds both canvases for mSelectedStudentIdx on every call, reusing the scrolled area, the
   * base composite and the homework image. Returns false only when the student's stroke file
   * exists but fails to load.
   */
  private boolean createPanelToGrid() {
    final int SCROLLBAR_WIDTH = 30;
    boolean isPdf = false;
    boolean ret = true;

    // 添削データファイル名を設定
    if (mTeacherStrokeFileList == null) {
      mTeacherStrokeFileList = new ArrayList<String>();
      for (int i = 0; i < mStudentList.size(); i++) {

        String wkStrokeFile = mHomeworkPath + File.separator + mSelectedFolder + File.separator
            + mStudentList.get(i).getStudentID() + "_t.stroke";
        mTeacherStrokeFileList.add(wkStrokeFile);
      }
    }

    if (mScrolledComposite == null) {
      mScrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL
          | SWT.V_SCROLL | SWT.BORDER);
      mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
          true, 1, 1));

      this.setTabList(new Control[] {mScrolledComposite});

    }
    if (mBaseComposite == null) {
      mBaseComposite = new Composite(mScrolledComposite, SWT.NONE);
      mBaseComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));

    }

    int width = MainBoard.getDispSize().width - SCROLLBAR_WIDTH; // 描画領域の幅
    // 30 pixels are kept for the scrollbar and the height follows the image's aspect ratio. A
    // 1280-pixel screen gives a width of 1250, and a 1000x1400 image then gives 1400*1250/1000 =
    // 1750.
    int height = mPngHeight * width / mPngWidth;
    int centerX = 0;

    // The old canvases are disposed so that each rebuild leaves only one editing and one playback
    // canvas on mBaseComposite.
    if (mEditCanvas != null) {
      mEditCanvas.dispose();
      mEditCanvas = null;
    }

    mEditCanvas = new EditCanvas(mBaseComposite, SWT.TRANSPARENT);

    // キャンバスに領域を設定
    mEditCanvas.setPngWidth(mPngWidth);
    mEditCanvas.setBounds(centerX, 0, width, height);
    // 描画エリアサイズを設定
    mEditCanvas.init(width, height);

    // モードを設定
    mEditCanvas.setMode(mMode);
    mEditCanvas.setCursor(getCurrentCursor());

    // ツールのペンをセット
    EditTool tool = EditTool.getInstance();
    mEditCanvas.setPaint(tool.getInkPaint(), tool.getEraserPaint(),
        tool.getMakerPaint());

    // 再生キャンバスを初期化
    if (mPlayerCanvas != null) {
      mPlayerCanvas.dispose();
      mPlayerCanvas = null;
    }

    mPlayerCanvas = new PlayerCanvas(mBaseComposite, SWT.TRANSPARENT);

    // キャンバスに領域を設定
    mPlayerCanvas.setPngWidth(mPngWidth);
    mPlayerCanvas.setBounds(centerX, 0, width, height);
    // 描画エリアサイズを設定
    mPlayerCanvas.init(width, height);

    if (mHomeWorkImage == null) {
      String imageFileName = mHomeworkDataFile;
      // A PDF is first converted to a temporary PNG, which is deleted once the scaled image is
      // built; if the conversion throws, the image stays null.
      if (Utility.getFileExtension(imageFileName).equalsIgnoreCase("pdf")) {
        isPdf = true;
        try {
          // pdfをpngに変換
          imageFileName = Utility.convPdfToPng(
              Utility.getFileNameWithoutExtension(imageFileName),
              Utility.getFileExtension(imageFileName));

        } catch (IOException e) {
          imageFileName = null;
        }
      }
      if (imageFileName != null) {
        mHomeWorkImage = Utility.getScaledBufferedImage(imageFileName, width,
            height, SWTHandWritingCavas.TRANS);

        // PDFから生成した一時ファイル削除
        if (isPdf == true) {
          File file = new File(imageFileName);
          file.delete();
        }
      }
    }
    // ストローク設定
    if (mStudentList.get(mSelectedStudentIdx).getStrokeFile() != null) {
      // バックグランドイメージセット
      if (mHomeWorkImage != null) {
        mPlayerCanvas.setBackGroundImage(mHomeWorkImage);
      }

      boolean readResult = mPlayerCanvas.loadStrokeData(mStudentList
          .get(mSelectedStudentIdx).getStrokeFile());

      if (readResult == false) { // 読み込み失敗の場合
        ret = false;
        // Clears the background that was set just above, so a failed load shows no homework image.
        mPlayerCanvas.setBackGroundImage(null); // デフォルトの背景を無効にする
        mMode = EditCanvas.MODE_SELECT;
        // 描画モード選択
        mEditCanvas.setMode(mMode);

        // カーソルをセット
        mEditCanvas.setCursor(getCurrentCursor());
        setEditButtonEnable(mMode);
      } else { // 読み込み成功の場合
        if (mMode == EditCanvas.MODE_SELECT) {
          // penモードに更新

          mMode = EditCanvas.MODE_PEN;
          // 描画モード選択
          mEditCanvas.setMode(mMode);

          // カーソルをセット
          mEditCanvas.setCursor(getCurrentCursor());
          setEditButtonEnable(EditCanvas.MODE_PEN);
        }
      }
    } else { // ストロークファイルなし
      mMode = EditCanvas.MODE_SELECT;

      // 描画モード選択
      mEditCanvas.setMode(mMode);

      // カーソルをセット
      mEditCanvas.setCursor(getCurrentCursor());
      setEditButtonEnable(mMode);
    }

    // 添削ストローク読み込み
    if (mStrokeHistory != null) {
      mStrokeHistory.clear();
      mStrokeHistory = null;
    }
    File file = new File(mTeacherStrokeFileList.get(mSelectedStudentIdx));
    if (file.exists()
        && mStudentList.get(mSelectedStudentIdx).getStrokeFile() != null) {
      try {
        // The same file is read twice: as an operation list that writeStrokeFile later filters and
        // saves, and into the canvas for drawing.
        mStrokeHistory = StrokeLibraryExternalInterFace.readStrokeData(mTeacherStrokeFileList.get(mSelectedStudentIdx));
        mEditCanvas.loadStrokeData(mTeacherStrokeFileList.get(mSelectedStudentIdx));
      } catch (Exception e) {
        // 書込みデータなし
      }
    }

    if (mStrokeHistory == null) {
      mStrokeHistory = new ArrayList<Operation>();
    }

    mEditCanvas.setOpHistoryList(mStrokeHistory);

    mLabelStudent.setText(mStudentList.get(mSelectedStudentIdx).getName()
        .replace("\n", "　"));
    // Expanding to the content's computed minimum size makes scrollbars appear when the canvas is
    // taller than the view.
    mScrolledComposite.setContent(mBaseComposite);
    mScrolledComposite.setExpandHorizontal(true);
    mScrolledComposite.setExpandVertical(true);
    mScrolledComposite.setMinSize(mBaseComposite.computeSize(SWT.DEFAULT,
        SWT.DEFAULT));

    // 縦スクロールバーのステップサイズ設定
    mScrolledComposite.getVerticalBar().setIncrement(20);
    // One page scrolls the screen height less 80 pixels; on a 1024-pixel-high screen that is 944.
    mScrolledComposite.getVerticalBar().setPageIncrement(MainBoard.getDispSize().height - 80);
    return ret;
  }

  /**
   * Unknown modes return null, which gives the control its default cursor.
   */
  private Cursor getCurrentCursor() {
    switch (mMode) {
      case EditCanvas.MODE_SELECT:
        return mSelectCursor;
      case EditCanvas.MODE_PEN:
        return mPenCursor;
      case EditCanvas.MODE_ERASER:
        return mEraserCursor;
      default:
        return null;
    }
  }

  // イベントハンドラ
  public void handleEvent(Event event) {
    // Saves before freeing the cursors, while the student list and the history are still in place;
    // mSelectCursor is left alone because this class did not create it.
    switch (event.type) {
      case SWT.Dispose:
        // 添削結果ファイル保存
        writeStrokeFile();

        mPenCursor.dispose();
        mPenCursor = null;
        mEraserCursor.dispose();
        mEraserCursor = null;
        mWaitCursor.dispose();
        mWaitCursor = null;
        break;
    }
  }

  /**
   * 添削ストロークファイルを記録
   */
  private void writeStrokeFile() {
    // Students without a stroke file are never edited, so nothing is written for them. A type 1
    // operation discards everything gathered so far, and only valid type 0 operations are kept.
    // Operation types 0, 0, 1, 0, all valid, leave just the last one.
    try {

      if (mStudentList.get(mSelectedStudentIdx).getStrokeFile() == null) {
        return;
      }
      // ストローク履歴
      ArrayList<Operation> wkStrokeHistory = new ArrayList<Operation>();

      // 最後の全消し以降の有効なストロークで構成する
      for (int i = 0; i < mStrokeHistory.size(); i++) {
        if (mStrokeHistory.get(i).getType() == 1) { // 消すストロークの種類
          wkStrokeHistory.clear();
        }
        if (mStrokeHistory.get(i).getType() == 0
            && mStrokeHistory.get(i).isValid()) {

          wkStrokeHistory.add(mStrokeHistory.get(i));
        }
      }

      // Writes a serialized DbHistoryList, the same format the readStrokeData calls in this class
      // load back. A failure while building or writing is shown to the user.
      byte[] dat = convertOpList2Bytes(wkStrokeHistory);
      FileOutputStream file;
      BufferedOutputStream out = null;
      try {
        // Opening the file this way replaces any earlier contents. The buffered stream must be
        // flushed before the file is closed, because only the underlying stream is closed and
        // unflushed bytes would be lost.
        file = new FileOutputStream(mTeacherStrokeFileList.get(mSelectedStudentIdx));
        out = new BufferedOutputStream(file);
        for (int i = 0; i < dat.length; i++) {
          out.write(dat[i]);
        }
        out.flush();

        file.close();
      } catch (Exception e) {
        Utility.msgBox(getShell(), "添削結果を保存できませんでした", SWT.ICON_ERROR | SWT.OK);
      }
    } catch (Exception e) {
      Utility.msgBox(getShell(), "添削結果を保存できませんでした", SWT.ICON_ERROR | SWT.OK);
    }
  }

  /**
   * 未添削ページを表示
   */
  private boolean searchUncorrected() {
    boolean ret = false;
    for (int i = 0; i < mStudentList.size(); i++) {
      // strokeあり生徒を対象
      if (mStudentList.get(i).getStrokeFile() != null) {
        // 添削ファイルが存在しなければ未添削とみなす
        File objFile = new File(mTeacherStrokeFileList.get(i));

        if (objFile.exists() == false) {
          mSelectedStudentIdx = i;
          createPanelToGrid();
          setDisplayButtonEnable();
          ret = true;
          return ret;
        }

        ArrayList<Operation> wkOperationHistory = null;
        try {
          wkOperationHistory = StrokeLibraryExternalInterFace.readStrokeData(mTeacherStrokeFileList.get(i));
        } catch (Exception e) {
          wkOperationHistory = new ArrayList<Operation>();
        }

        if (wkOperationHistory != null) {
          if (wkOperationHistory.size() == 0) {
            mSelectedStudentIdx = i;
            createPanelToGrid();
            setDisplayButtonEnable();
            ret = true;
            return ret;
          }
        }
      }
    }

    return ret;
  }

  /**
   * Walks back past students without a stroke file and returns -1 when there is none. From index
   * 3, with no file at 2 but one at 1, it returns 1.
   */
  private int getPrevIndex(ArrayList<Student> studentList, int curIndex) {

    // strokeなし生徒をスキップ
    int retIndex = curIndex - 1;
    while (true) {
      if (retIndex >= 0) {

        if (studentList.get(retIndex).getStrokeFile() != null) {
          break;
        } else {

          retIndex--;
          if (retIndex == -1) {
            break;
          }
        }
      } else {

        break;
      }

    }

    return retIndex;
  }

  /**
   * Walks forward past students without a stroke file and returns studentList.size() when there is
   * none. With three students, from index 0 and no file at 1 or 2, it returns 3.
   */
  private int getNextIndex(ArrayList<Student> studentList, int curIndex) {
    // strokeなし生徒をスキップ
    int retIndex = curIndex + 1;
    while (true) {
      if (retIndex <= (studentList.size() - 1)) {

        if (studentList.get(retIndex).getStrokeFile() != null) {

          break;
        } else {
          retIndex++;

          if (retIndex == studentList.size()) {
            break;
          }
        }
      } else {

        break;
      }
    }

    return retIndex;

  }

  /**
   * Wraps the operations in a DbHistoryList and serializes it into memory; returns null on an
   * IOException.
   */
  private final byte[] convertOpList2Bytes(ArrayList<Operation> opList) {
    DbHistoryList dbHistoryList = new DbHistoryList();
    dbHistoryList.setOpHistoryList(opList);

    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    ObjectOutputStream os;
    byte[] bytes;

    try {
      os = new ObjectOutputStream(bo);

      os.writeObject(dbHistoryList);
      bytes = bo.toByteArray();
      os.flush();

      os.close();
      bo.close();
    } catch (IOException e) {
      return null;
    }

    return bytes;

  }

  /**
   * Returns the live set, not a copy, so callers see and share later additions.
   */
  public HashSet<Integer> getUpdateList() {
    return mUpdateList;
  }

  /**
   * 生徒単体の印刷をするためにリストを作成
   */
  @Override
  public String printStart(ArrayList<Student> studentList,
      ArrayList<String> teacherStorokeFiles) {
    studentList.clear();
    studentList.add(mStudentList.get(mSelectedStudentIdx));

    teacherStorokeFiles.clear();
    teacherStorokeFiles.add(mTeacherStrokeFileList.get(mSelectedStudentIdx));

    return mHomeworkDataFile;
  }

}
