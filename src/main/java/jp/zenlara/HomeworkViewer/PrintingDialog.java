/*
 * A modal SWT progress dialog that composes each student's answer sheet (homework background,
 * student strokes, then teacher strokes) and either sends it to a printer or saves it as PNG or
 * EMF files. open() builds the shell and starts a worker thread running PrintingRunnable, then
 * pumps the event loop until the shell is disposed. The worker walks mStudentList, pairing each
 * entry by index with mTeacherStorokeFiles, and redraws one shared BufferedImage per student. It
 * posts UpdateThread to the display for progress labels and EndThread to close the dialog, while
 * the cancel button only sets a flag the worker polls after each student. setScope and setNameDisp
 * must be called before open() to take effect.
 */
package jp.zenlara.HomeworkViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import jp.co.sharp.psnb.hwcanvas.Size;
import jp.co.sharp.strokedataconverter.StrokeImageConverter;
import jp.zenlara.HomeworkViewer.utility.Utility;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PrintingDialog extends Dialog{
 
	/** シェル */
	protected Shell mShell = null;
	/** プリンタ */
	private Printer mPrinter = null;
	/** メッセージラベル */
	private Label mLblMsg = null;
	/** 印刷枚数ラベル */
	private Label mLblCount = null;
	/** 印刷処理スレッド */
	private PrintingRunnable mPrintingRunnable = null;
	/** 下地画像 */
	private BufferedImage mHomeWorkImage = null;
	/** 生徒情報リスト:初期化時にセットされる */
	private ArrayList<Student> mStudentList = null;
	/** 先生回答ファイルリスト */
	private ArrayList<String> mTeacherStorokeFiles = null;
	/** スレッド */
	private Thread mThread = null;
	/** ディスプレイ */
	private Display mDisplay = null;
	/** 印刷範囲指定 */
	private int mScope = 0;
	/** 開始ページ */
	private int mStartPage = 0;
	/** 終了ページ */
	private int mEndPage = 0;
	/** 印刷ジョブ名 */
	private static final String PRINT_JOB_NAME = "HomeWorkViewer Print";
	/** 画像保存フォルダ */
	private String mSaveFolderName = null;
	/** 動作モード */
	private int mMode = 0;
	/** 課題コンテンツファイル名 */
	private String mHomeworkFileName = null;
	/** 課題フォルダ名 */
	private String mHomeworkFolderName = null;
	/** 氏名表示ON/OFF */
	private boolean mIsNameDisp = false;
	private Logger mLogger = Logger.getLogger("LocalLogger");
	private final static boolean DEBUG = false;
	/** 印刷範囲指定 全て */
	public final static int SCOPE_ALL = 0;
	/** 印刷範囲指定 ページ指定 */
	public final static int SCOPE_PAGE = 1;
	/** 印刷 */
	public final static int MODE_PRINT = 0;
	/** PNG保存 */
	public final static int MODE_PNG = 1;
	/** EMF保存 */
	public final static int MODE_EMF = 2;

	/**
	 * コンストラクタ 印刷
	 * @param parent
	 * @param printer
	 * @param studentList
	 * @param teacherStorokeFiles
	 * @param fileName
	 * @param homeworkFolderName
	 */
	public PrintingDialog(Shell parent, Printer printer, 
			ArrayList<Student> studentList, ArrayList<String> teacherStorokeFiles,
			String fileName, String homeworkFolderName) {
		// Print-mode constructor: mSaveFolderName stays null because output goes to the given
		// printer.
		super(parent, SWT.NONE);

		mMode = MODE_PRINT;
		mHomeworkFileName = fileName;
		mPrinter = printer;
		mStudentList = studentList;
		mTeacherStorokeFiles = teacherStorokeFiles;
		mHomeworkFolderName = homeworkFolderName;

	}

	/**
	 * コンストラクタ 画像保存用
	 * @param parent
	 * @param mode
	 * @param saveFolder
	 * @param studentList
	 * @param teacherStorokeFiles
	 * @param fileName
	 * @param homeWorkId
	 */
	public PrintingDialog(Shell parent, int mode, String saveFolder, 
			ArrayList<Student> studentList, ArrayList<String> teacherStorokeFiles,
			String fileName, String homeWorkId) {
		// Image-save constructor: no printer is set, so mode is expected to be MODE_PNG or
		// MODE_EMF, since runPrint uses mPrinter.
		super(parent, SWT.NONE);

		mHomeworkFileName = fileName;

		mMode = mode;
		mSaveFolderName = saveFolder;
		mStudentList = studentList;
		mTeacherStorokeFiles = teacherStorokeFiles;
		mHomeworkFolderName = homeWorkId;

	}

	/**
	 * 印刷範囲指定
	 * @param scope
	 * @param startPage
	 * @param endPage
	 */
	public void setScope(int scope, int startPage, int endPage) {
		// Only runPrint reads these; pages are 1-based positions in the student list, so startPage
		// 2 means the second student.
		this.mScope = scope;
		this.mStartPage = startPage;
		this.mEndPage = endPage;
	}
	
	/**
	 * 氏名表示 設定
	 * @param val
	 */
	public void setNameDisp(boolean val) {
		mIsNameDisp = val;
	}

	/**
	 * 開く
	 * @return
	 */
	public Object open() {

		// Captured before the worker starts because the worker posts all UI updates through
		// mDisplay.asyncExec.
		mDisplay = getParent().getDisplay();

		setText( "進捗状況" );

		createContents();

		mShell.open();
		mShell.layout();

		// The worker starts only after the shell and labels exist, so the first queued
		// UpdateThread has labels to write to.
		mPrintingRunnable = new PrintingRunnable(mMode);
		mThread = new Thread(mPrintingRunnable);
		mThread.start();


		// Blocks the caller until EndThread closes the shell; the method then always returns null.
		while (!mShell.isDisposed()) {
			if (!mDisplay.readAndDispatch()) {
				mDisplay.sleep();
			}
		}
		return null;
	}


	/**
	 * 画面生成
	 */
	private void createContents() {
		final int DIALOG_WIDTH = 462;
		final int DIALOG_HEIGHT = 115;
		mShell = new Shell( getParent(), SWT.BORDER
									   | SWT.TITLE
									   | SWT.APPLICATION_MODAL );
		mShell.setText( getText() );
		// Centers the dialog using MainBoard's display size offset by the parent's location, not
		// the parent's own size.
		mShell.setBounds(getParent().getLocation().x + (MainBoard.getDispSize().width - DIALOG_WIDTH) /2
				, getParent().getLocation().y + (MainBoard.getDispSize().height - DIALOG_HEIGHT) / 2
				, DIALOG_WIDTH
				, DIALOG_HEIGHT);

		Button btnCancel = new Button(mShell, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Cancelling only raises the flag; the worker finishes the current student before
				// it checks the flag and stops.
				if (mPrintingRunnable != null) {
					mPrintingRunnable.mIsCancel = true;
				}
			}
		});
		btnCancel.setBounds(357, 29, 78, 28);		// ボタン位置
		btnCancel.setText("キャンセル");

		mLblMsg = new Label(mShell, SWT.NONE);
		// ラベル位置
		mLblMsg.setBounds(21, 30, 315, 14);

		mLblCount = new Label(mShell, SWT.NONE);
		// ラベル位置
		mLblCount.setBounds(21, 45, 100, 14);
	}

	/**
	 * 印刷処理スレッド
	 */
	private class PrintingRunnable implements Runnable{

		public boolean mIsCancel = false;
		public int mMode = MODE_PRINT;

		public PrintingRunnable(int mode) {

			mMode = mode;
		}

		/**
		 * Image印刷
		 * @param printer
		 * @param imgData
		 * @param student
		 */
		private void drawPrintImage(Printer printer, ImageData imgData, Student student) {
			// The name or ID is drawn at the top-left printable corner; the image is scaled into
			// the remaining area below it, keeping its aspect ratio. Example: area 4000x5500 and
			// image 1000x1500 give scaleW 4.0 and scaleH 3.67, so scale 3.67, output 3667x5500, x
			// offset (4000-3667)/2 = 166.
			GC gc = new GC(printer);
			final Image printerImage = new Image(printer, imgData);

			// 文字描画
			final Font font = new Font(printer, "MS ゴシック", 14, SWT.NORMAL); 
			gc.setFont(font);
			String name = null; 
			if (mIsNameDisp) { 
				// Newlines in the name become two spaces so the label prints on one line.
				name = student.getName().replace("\n", "  "); 
			} else { 
				name = String.valueOf(student.getID()); 
			} 
			// 名前や学籍番号の表示領域計算------------------------ 
			final  Point fontSize = gc.textExtent(name); 
			// A zero-size trim gives the printer's non-printable margins; negating trim.x and
			// trim.y moves drawing to the first printable pixel.
			Rectangle trim = printer.computeTrim(0, 0, 0, 0); 
			final int namePosX =  -trim.x; 
			final int namePosY = - trim.y; 
			// -trimにして左上揃えに 
			final int nameH = fontSize.y + 100;  
			gc.drawText(name, namePosX, namePosY); 


			// 拡大縮小
			final int areaW = printer.getClientArea().width - trim.width; 

			// Reserves nameH (text height plus 100 printer units) at the top for the name band.
			final int areaH = printer.getClientArea().height - trim.height - nameH; 
			final int imageW = printerImage.getBounds().width; 
			final int imageH = printerImage.getBounds().height; 
			// 幅と高さの比でスケールを求める 
			final float scaleW = (float) areaW / imageW; 
			final float scaleH = (float) areaH / imageH; 
			float scale = 1; 
			// 小さい方の倍率で枠に収める 
			if (scaleW < scaleH) { 
				scale = scaleW; 
			} else{ 
				scale = scaleH; 
			} 
			final int prtW = Math.round(imageW * scale); 
			final int prtH = Math.round(imageH * scale); 
			// 中央寄せ  
			final int prtX = (areaW - prtW) / 2;  
			// The image is horizontally centered but top-aligned directly under the name band.
			final int prtY = namePosY + nameH;  

			gc.drawImage(printerImage, 0 , 0 , imageW , imageH , prtX , prtY , prtW , prtH );  
			// The image, GC and font are created per page and disposed here, so nothing
			// printer-bound outlives the call.
			printerImage.dispose();  
			gc.dispose(); 
			font.dispose();  
		}

		@Override
        public void run() {
			// The background is loaded once per run; if it is null, getSize falls back to fixed
			// sizes and createPrintImage skips the background.
			mHomeWorkImage =  getHomeWorkImage(mHomeworkFileName);

			switch(mMode) {
			case MODE_PRINT:
				runPrint();
				break;

			case MODE_PNG:
			case MODE_EMF:
				runImageSave(mMode);
				break;
			default:
				break;
			}

			// Queued after either branch, including after a cancel, so the dialog always closes
			// when the work ends.
			mDisplay.asyncExec(new EndThread());
			
		}



		/**
		 * 画像保存
		 */
		private void runImageSave(int mode) {

			// Size 0 is the canvas size for stroke rendering; size 1 is the background's own pixel
			// size, which sets the output image size.
			Point size = getSize(0);
			Point homeWorkSize = getSize(1);

			int width = size.x;
			int height = size.y;

			// The saved image matches the background's native size, and strokes rendered at width
			// x height are scaled into that box.
			BufferedImage base = new BufferedImage(homeWorkSize.x, homeWorkSize.y, BufferedImage.TYPE_INT_ARGB);
			Graphics2D baseG2 = (Graphics2D)base.getGraphics();
			baseG2.setColor(Color.white);
			baseG2.fillRect(0, 0, base.getWidth(), base.getHeight());
			
			File homeworkFile = new File(mHomeworkFileName);
			String contentName = Utility.getFileNameWithoutExtension(homeworkFile.getName());

			for (int i = 0; i < mStudentList.size(); i++) { 			//各生徒の回答用

				Student st =mStudentList.get(i); 
				// Pads the ID to three digits, e.g. 7 becomes "007", and is used in both the label
				// and the file name.
				String strId = String.format("%1$03d", st.getID()); 

				if (mode == MODE_EMF) {
					// The remaining count includes the current student: with 5 students, i = 0
					// shows 5.
					mDisplay.asyncExec(new UpdateThread("EMF出力: " + contentName + "_" + strId, mStudentList.size() - i)); 	//進捗状況表示用スレッド呼び出し
				} else {
					mDisplay.asyncExec(new UpdateThread("PDF出力: " + contentName + "_" + strId, mStudentList.size() - i)); 	//進捗状況表示用スレッド呼び出し
				}


				try { 
					// The teacher file is taken at the same index i, so the teacher list must be
					// at least as long as the student list.
					boolean result =   createPrintImage(baseG2, mStudentList.get(i).getStrokeFile(),  mTeacherStorokeFiles.get(i), //画像生成
							width,  height, homeWorkSize); 

					// false means the student's strokes could not be loaded; no file is written
					// for that student.
					if (result){ 
						
						//保存
						if (mode == MODE_EMF) {
							// A temporary PNG in the working directory feeds the EMF converter and
							// is deleted afterwards.
							File tempFile = new File("temp_emf.png");
							if (ImageIO.write(base, "png", tempFile)) {
								// 最終保存Fileクラス
								File emfFile = new File(mSaveFolderName + File.separator + mHomeworkFolderName + "_" + strId + ".emf");
								
								// PNGからEMF変換処理
								EMFConverter emfc = new EMFConverter(emfFile.getAbsolutePath());
								emfc.outputEMF(tempFile.getAbsolutePath());
								
								// temp_emf.pngファイルを削除する
								tempFile.delete();
							}
						} else {
							File pngFile = new File(mSaveFolderName + File.separator + mHomeworkFolderName + "_" + strId+ ".png");
							ImageIO.write(base, "png",  pngFile);
						}
					}
				} catch (Exception ex) {
				}
				// Cancel is checked after each student, whether saving succeeded, failed or threw.
				if (mIsCancel) {
					break;
				}
			}

		}



		/**
		 * 課題画像サイズ取得
		 * @param mode 0:キャンバスモードに対応 1:下地画像サイズ
		 * @return
		 */
		private Point getSize(int mode) {
			
			Point size = null;

			// With a background, mode 1 returns its pixel size and mode 0 derives the canvas from
			// it by the canvas-mode setting; without a background, both modes return the same
			// fixed constants.
			ConfigIni ini = ConfigIni.getInstance(); 
			boolean isCanvasMode = ini.isCanvasMode(); 
			

			if (mHomeWorkImage != null ){
				if (mode == 1) {
					size = new Point(mHomeWorkImage.getWidth(), mHomeWorkImage.getHeight());

				} else {
					if (isCanvasMode) {
						size = Utility.calcSizeByTabletForPNG(mHomeWorkImage.getWidth(), mHomeWorkImage.getHeight());

					} else {
						size = Utility.calcSizeByFull(mHomeWorkImage.getWidth(), mHomeWorkImage.getHeight());

					}
				}
				
			} else {
				if (isCanvasMode) {
					size = new  Point(Define.TABLET_APP_H_WIDTH, Define.TABLET_APP_H_HEIGHT);
				} else {
					size = new  Point(Define.PNG_WIDTH, Define.PNG_HEIGHT);
				}
			}

			return size;
		}

		/**
		 * 印刷
		 */
		private void runPrint() {

			// If startJob fails, nothing is printed and endJob is not called.
			if (mPrinter.startJob(PRINT_JOB_NAME) ) {		//初期化されたmPrinterを利用

				Point size = getSize(0);

				int width = size.x;
				int height = size.y;

				// Starting count for page scope, e.g. start 3 and end 5 give 3; it drops by one
				// after each message is posted.
				int restCount = mEndPage - mStartPage + 1; 

				// Here the canvas and output share width x height, and size is passed as
				// homeWorkSize so the strokes fill the whole image.
				BufferedImage base = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D baseG2 = (Graphics2D)base.getGraphics();

				baseG2.setColor(Color.white);
				baseG2.fillRect(0, 0, base.getWidth(), base.getHeight());

				File homeworkFile = new File(mHomeworkFileName);
				String contentName = Utility.getFileNameWithoutExtension(homeworkFile.getName());


				for (int i = 0; i < mStudentList.size(); i++) {			//各生徒の回答用
					//印刷範囲指定
					if(mScope == SCOPE_PAGE) {
						// Students before the start page are skipped and the loop ends past the
						// end page, so page n is the student at index n-1.
						if ((i +1) < mStartPage) {
							continue;
						}
						if ((i + 1) > mEndPage) {
							break;
						}
					}else {
						// With all students in scope, the remaining count is recomputed from the
						// index, as in runImageSave.
						restCount = mStudentList.size() - i; 
					}

					Student st =mStudentList.get(i); 
					String strId = String.format("%1$03d", st.getID()); 

					mDisplay.asyncExec(new UpdateThread("印刷: " + contentName + "_" + strId, restCount)); //進捗状況表示用スレッド呼び出し

					if (mScope == SCOPE_PAGE) {
						restCount --;
					}


					boolean result =   createPrintImage(baseG2, mStudentList.get(i).getStrokeFile(),  mTeacherStorokeFiles.get(i),  //画像生成
							width,  height,size); 
					if (result){ 
						// If the printer refuses a new page, the student is skipped and the cancel
						// flag is not checked for that iteration.
						if (mPrinter.startPage()) {		//印刷可
							//---------印刷処理-------------------

							try { 
								// The AWT image reaches SWT through a PNG file in the working
								// directory; ImageData loads it by the same relative name.
								File tempFile = new File("printtemp.png");
								ImageIO.write(base, "png", tempFile);
								ImageData printImage = new ImageData(tempFile.getName());
								drawPrintImage(mPrinter, printImage, mStudentList.get(i));
								tempFile.delete();
								printImage = null;

							} catch (Exception ex) {
							} 
							// The page is ended even if the conversion or drawing above threw, so
							// a failed student still takes a page.
							mPrinter.endPage();
							if (mIsCancel) {
								break;
							}
						}
					}
				}
				// 全ての印刷ページの処理が終了すると終了
				mPrinter.endJob();
			}
		}

		/**
		 * 印刷画像生成
		 */
		private boolean createPrintImage(Graphics2D baseG2, String studentStrokeFile, String teacherStrokeFile,  int  width, int height, Point homeWorkSize) {
			// Clears the shared canvas, then layers the background, the student strokes and the
			// teacher strokes. It returns false only when the student strokes are missing; teacher
			// strokes are optional.
			StrokeImageConverter converter = new StrokeImageConverter();
			Size canvasSize = new Size(width, height);

			baseG2.setColor(Color.white);
			baseG2.fillRect(0, 0, width, height);

			if(mHomeWorkImage != null) {
				// The background is first scaled to the canvas size, then drawn stretched into the
				// homeWorkSize box.
				baseG2.drawImage(mHomeWorkImage.getScaledInstance(width, height, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, homeWorkSize.x, homeWorkSize.y, null);
			}

			BufferedImage  strokeImage = null;

			try {
				if(Utility.fileExists(studentStrokeFile)) { 
					strokeImage = converter.getBufferedImage(studentStrokeFile, canvasSize);
				}
			} catch (ClassNotFoundException e) {
			} catch (IOException e) {
			} catch (Exception e) { 
			} 

			if(strokeImage != null) {
				baseG2.drawImage(strokeImage.getScaledInstance(width, height, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, 
							homeWorkSize.x, homeWorkSize.y, null);
			} else {
				return false;
			}


			strokeImage = null;

			try {
				if(Utility.fileExists(teacherStrokeFile)) { 
					strokeImage = converter.getBufferedImage(teacherStrokeFile, canvasSize);
				}
			} catch (ClassNotFoundException e) {
			} catch (IOException e) {
			} catch ( Exception e) { 
			} 

			if(strokeImage != null) {
				baseG2.drawImage(strokeImage.getScaledInstance(width, height, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, 
							homeWorkSize.x, homeWorkSize.y, null);
			}


			return true;
		}

		/**
		 * 課題画像(下地画像)取得 PDFの場合は変換
		 * @param imageFileName
		 * @return
		 */
		private BufferedImage getHomeWorkImage(String imageFileName) {
			BufferedImage homeWorkImage = null;

			BufferedImage temp = null;
			String extension = Utility.getFileExtension(imageFileName);
			
			// Raster images are read once to get their size and then reloaded through Utility at
			// that size on white. A PDF is converted to a PNG, read, and the PNG is deleted.
			if (!extension.equalsIgnoreCase("pdf")) {
	
				try {
					temp = ImageIO.read(new File(imageFileName));
					if (temp != null) {
						homeWorkImage = Utility.getScaledBufferedImage(imageFileName, temp.getWidth(), temp.getHeight(), Color.WHITE.getRGB());
					}
				} catch (IOException e) {
				}
	
			} else {
				String fileName = null;
				try {
					fileName = Utility.getFileNameWithoutExtension(imageFileName);
					imageFileName = Utility.convPdfToPng(fileName, extension);
					
					temp = ImageIO.read(new File(imageFileName));
					

					// ImageFileの削除
					File file2 = new File(imageFileName);
					file2.delete();
					
							
				} catch (IOException e) {
					if (DEBUG) mLogger.throwing("PrintingDialog", "getHomeWorkImag : " , e);
				}
				// temp is still null if the conversion or read failed, so the run continues
				// without a background.
				homeWorkImage = temp;
			}

			return homeWorkImage;
		}
		

	}



	/**
	 * 進捗状況表示用スレッド
	 */
	private class UpdateThread implements Runnable {

		private String mMessage = null;
		/**
		 * Holds the remaining count passed in by the worker for display.
		 */
		private int mResrtCount = 0; 

		/**
		 * コンストラクタ
		 * @param msg
		 * @param restCount
		 */
		public UpdateThread(String msg, int restCount) {
			this.mMessage = msg;
			this.mResrtCount = restCount;

		}

		public void run() {
				// Runs on the UI thread through asyncExec, which is why the worker can update the
				// labels only this way.
				mLblMsg.setText(mMessage);
				mLblCount.setText("(残り " + mResrtCount+ "枚 " + ")");
		}
	}


	/**
	 * 終了スレッド
	 */
	private class EndThread implements Runnable {
		/**
		 * Closing disposes the shell, which ends the event loop in open().
		 */
		public void run() {
			// ダイアログが閉じられる
			mShell.close();
		}
	}
}
