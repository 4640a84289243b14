/*
 * Drives the correction and comparison boards through the running program. Each test copies the
 * sample share, starts the main board with BoardFixture.run, and reaches other boards by
 * double-clicking a cell or pressing a button while BoardFixture.onOpen waits for the new window.
 * The static helpers build mouse events, find toolbar buttons by their image and render controls
 * into image data. Saved corrections are checked by reading the stroke files back from the copied
 * share.
 */
package jp.zenlara.HomeworkViewer;

import static jp.zenlara.HomeworkViewer.BoardFixture.field;
import static jp.zenlara.HomeworkViewer.BoardFixture.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import jp.co.sharp.psnb.hwcanvas.Operation;
import jp.co.sharp.strokelibrary.StrokeLibraryExternalInterFace;
import jp.zenlara.HomeworkViewer.widget.EditCanvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Correcting and comparing, with the boards opened as the main board opens them. */
public class CorrectionBoardTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Root of the copied share. saved reads stroke files from its folder 2, so each test sets this
	 * before it reads anything back.
	 */
	private File mRoot;

	/**
	 * Removes the config file that BoardFixture.share wrote into the working directory, so the
	 * next test starts without it.
	 */
	@After
	public void tearDown()
	{
		new File(IniReadersTest.CONFIG).delete();
	}

	interface BoardScript<T>
	{
		void run(T board) throws Exception;
	}

	/** Double-clicks the main board's cell and runs the script on the correction board it opens. */
	static void correct(MainBoard board, int cell, BoardScript<CorrectionBoard> script) throws Exception
	{
		// onOpen is armed before the double-click, so its timer is already running while the
		// action opens the board. check runs after the action returns and rethrows whatever the
		// script raised.
		Throwable[] failure = BoardFixture.onOpen("HomeworkViewer", shell -> script.run((CorrectionBoard)shell));
		MainBoardTest.canvas(board, cell).notifyListeners(SWT.MouseDoubleClick, new Event());
		BoardFixture.check(failure);
	}

	/**
	 * Button 1 is set on every event, so listeners that look for the left button accept it.
	 */
	static void mouse(Control control, int type, int x, int y)
	{
		Event e = new Event();
		e.button = 1;
		e.x = x;
		e.y = y;
		control.notifyListeners(type, e);
	}

	/** Drags from (x1, y1) to (x2, y2) in ten steps. */
	static void drag(Control control, int x1, int y1, int x2, int y2)
	{
		mouse(control, SWT.MouseDown, x1, y1);
		for (int i = 1; i <= 10; i++) {
			// Steps use integer division. From (100, 500) to (400, 560), move i lands at (100 +
			// 30i, 500 + 6i), so the tenth move is exactly on the target before the release.
			mouse(control, SWT.MouseMove, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		mouse(control, SWT.MouseUp, x2, y2);
	}

	/** The board's toolbar button that shows that image. */
	static Button button(Shell board, String bmp)
	{
		// The comparison is by identity, so it relies on SWTResourceManager handing back the same
		// cached Image the board was built with. Only the children of the shell's first child are
		// searched.
		Image image = SWTResourceManager.getImage(MainBoard.class, "/jp/zenlara/HomeworkViewer/resource/" + bmp);
		for (Control c : ((Composite)board.getChildren()[0]).getChildren()) {
			if (c instanceof Button && ((Button)c).getImage() == image) {
				return (Button)c;
			}
		}
		throw new AssertionError("no button " + bmp);
	}

	static Button endButton(Shell board)
	{
		return button(board, "InfoMapMenu_End.bmp");
	}

	ArrayList<Operation> saved(String name) throws Exception
	{
		// Stroke files sit in the share's folder 2, and the list size is the number of operations
		// stored.
		return StrokeLibraryExternalInterFace.readStrokeData(new File(mRoot, "2/" + name).getPath());
	}

	@Test
	public void penStrokeIsSavedAndShownOnTheMainBoard() throws Exception
	{
		mRoot = BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			correct(board, 1, correction -> {
				assertEquals("1年1組2番　伊藤 花子", ((Label)field(correction, "mLabelStudent")).getText());
				EditCanvas canvas = field(correction, "mEditCanvas");
				// the teacher's earlier corrections are on the ink layer
				assertEquals(2, canvas.getOpHistoryList().size());
				// GTK can deliver a move with the button held before the press itself
				Event early = new Event();
				early.stateMask = SWT.BUTTON1;
				canvas.notifyListeners(SWT.MouseMove, early);
				drag(canvas, 100, 500, 400, 560);
				select(endButton(correction));
			});
			// Three operations means the two loaded with the board plus the one drag, written out
			// when the end button was pressed.
			assertEquals(3, saved("1002_t.stroke").size());
			// the cell shows the pupil's six strokes and the teacher's three
			assertEquals(9, MainBoardTest.canvas(board, 1).getOpHistoryList().size());

			// a correction that can't be written is told
			new File(mRoot, "2/1001_t.stroke").mkdir();
			correct(board, 0, correction -> {
				drag(field(correction, "mEditCanvas"), 100, 500, 400, 560);
				// Armed before Next is pressed, so the timed Escape presses are already queued
				// when the message box opens. told is read only after select returns.
				boolean[] told = BoardFixture.answerMessageBox(correction.getDisplay());
				select(field(correction, "mBtnNext"));
				assertTrue(told[0]);
			});
		});
	}

	@Test
	public void inkLayerShowsThePupilsWorkBeneathIt() throws Exception
	{
		mRoot = BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> correct(board, 3, correction -> {
			Control below = field(correction, "mPlayerCanvas");
			Control layer = field(correction, "mEditCanvas");
			ImageData beneath = print(below);
			ImageData seen = print(layer);
			int found = 0;
			// Sampling every third pixel in each direction keeps the loop short while still
			// visiting the pupil's ink.
			for (int y = 0; y < beneath.height; y += 3) {
				for (int x = 0; x < beneath.width; x += 3) {
					RGB rgb = beneath.palette.getRGB(beneath.getPixel(x, y));
					// the pupil's blue ink
					if (rgb.blue > 150 && rgb.red < 80) {
						// Each ink pixel beneath must show with the same colour through the layer.
						assertEquals(rgb, seen.palette.getRGB(seen.getPixel(x, y)));
						found++;
					}
				}
			}
			// Demanding more than 20 matches stops the test from passing when no ink was found at
			// all.
			assertTrue(found > 20);
		}));
	}

	static ImageData print(Control control)
	{
		// Draws the control into an off-screen image of its own size. The GC and image are
		// disposed before returning, and only the ImageData leaves.
		Image image = new Image(control.getDisplay(), control.getSize().x, control.getSize().y);
		GC gc = new GC(image);
		control.print(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	@Test
	public void widthAndColourDialogsChangeTheNextStroke() throws Exception
	{
		mRoot = BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> correct(board, 0, correction -> {
			Menu tools = field(correction, "mToolMenu");
			// Each dialog gets its own onOpen, armed before the menu item that opens it is
			// selected.
			Throwable[] width = BoardFixture.onOpen("太さはどれにする？", dialog -> {
				Control[] lines = ((Composite)dialog.getChildren()[0]).getChildren();
				// The press lands on the fourth child of the dialog's first composite. The
				// assertion further down expects the next stroke to be 4 wide after this choice.
				mouse(lines[3], SWT.MouseDown, 5, 5);
				select(MainBoardTest.button(dialog, "次へ"));
			});
			select(tools.getItem(0));
			BoardFixture.check(width);
			Throwable[] colour = BoardFixture.onOpen("どの色にする？", dialog -> {
				// The dialog's third child is taken as the swatch, and a press and release at (5,
				// 5) picks it.
				Canvas blue = (Canvas)dialog.getChildren()[2];
				mouse(blue, SWT.MouseDown, 5, 5);
				mouse(blue, SWT.MouseUp, 5, 5);
			});
			select(tools.getItem(1));
			BoardFixture.check(colour);

			EditCanvas canvas = field(correction, "mEditCanvas");
			drag(canvas, 100, 500, 400, 560);
			// Cell 0 opens with no earlier corrections on the layer, so the drag is operation 0.
			Operation op = canvas.getOpHistoryList().get(0);
			assertEquals(4f, op.getStroke().getInkWidth(), 0f);
			assertEquals(new java.awt.Color(48, 130, 251).getRGB(), op.getStroke().getInkColor());

			// restoring a history: the canvas's own list is kept, ink drawn before is replaced
			assertTrue(blueInk(canvas));
			canvas.setOperationHistory(canvas.getOpHistoryList());
			// Handing the canvas its own list leaves it at size 1 instead of emptying it.
			assertEquals(1, canvas.getOpHistoryList().size());
			canvas.setOperationHistory(new ArrayList<Operation>());
			assertFalse(blueInk(canvas));
		}));
	}

	/** The middle of the dragged line shows the blue pen. */
	static boolean blueInk(Control canvas)
	{
		ImageData seen = print(canvas);
		// (250, 530) is the midpoint of the drag from (100, 500) to (400, 560). Each channel may
		// differ from (48, 130, 251) by less than 40.
		RGB rgb = seen.palette.getRGB(seen.getPixel(250, 530));
		return Math.abs(rgb.red - 48) < 40 && Math.abs(rgb.green - 130) < 40 && Math.abs(rgb.blue - 251) < 40;
	}

	@Test
	public void eraserRemovesTheStrokeItCrossesAndClearRemovesAll() throws Exception
	{
		mRoot = BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			correct(board, 1, correction -> {
				select(field(correction, "mBtnEraser"));
				EditCanvas canvas = field(correction, "mEditCanvas");
				// the teacher's circle is at (750, 165) with radius 100 in the stroke space
				float scale = canvas.getScaleFactor();
				drag(canvas, (int)(750 * scale), (int)(30 * scale), (int)(750 * scale), (int)(100 * scale));
				select(field(correction, "mBtnNext"));
			});
			ArrayList<Operation> left = saved("1002_t.stroke");
			// The two operations loaded before minus the erased circle leaves one.
			assertEquals(1, left.size());
			// the check mark stays
			assertEquals(3, left.get(0).getStroke().getPositionList().size());

			correct(board, 1, correction -> {
				select(field(correction, "mBtnClear"));
				select(endButton(correction));
			});
			// Clear followed by End leaves no operations to read back.
			assertEquals(0, saved("1002_t.stroke").size());
		});
	}

	@Test
	public void previousNextAndUncorrectedMoveBetweenPupilsWithStrokes() throws Exception
	{
		mRoot = BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> correct(board, 1, correction -> {
			Button prev = field(correction, "mBtnPrev");
			Button next = field(correction, "mBtnNext");
			select(next);
			select(next);
			// Starting at index 1, two Next presses reach index 3. Next is then off because the
			// last pupil has nothing to show.
			assertEquals(3, (int)field(correction, "mSelectedStudentIdx"));
			// pupil 5 has no strokes
			assertFalse(next.getEnabled());
			select(prev);
			assertEquals(2, (int)field(correction, "mSelectedStudentIdx"));
			// Once the board has left pupil 1004, that pupil's correction file exists in folder 2.
			assertTrue(new File(mRoot, "2/1004_t.stroke").exists());

			// 1001 has no corrections yet
			select(field(correction, "mBtnUncorrected"));
			assertEquals(0, (int)field(correction, "mSelectedStudentIdx"));
			assertFalse(prev.getEnabled());

			select(next);
			for (String id : new String[] {"1001", "1003", "1004"}) {
				// Copying a correction file for every other pupil leaves none uncorrected. The
				// next Uncorrected press is therefore expected to show a message and stay on index
				// 1.
				Files.copy(new File(mRoot, "2/1002_t.stroke").toPath(), new File(mRoot, "2/" + id + "_t.stroke").toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			BoardFixture.answerMessageBox(correction.getDisplay());
			select(field(correction, "mBtnUncorrected"));
			assertEquals(1, (int)field(correction, "mSelectedStudentIdx"));
		}));
	}

	@Test
	public void comparisonShowsTickedPupilsAndOpensTheirCorrection() throws Exception
	{
		mRoot = BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			Button compare = field(board, "mBtnComparison");
			// Armed before the first press: comparing with nothing ticked is expected to open a
			// message box, which the timed Escape presses dismiss.
			BoardFixture.answerMessageBox(board.getDisplay());
			select(compare);

			ArrayList<MainBoardCell> cells = MainBoardTest.cells(board);
			// Ticks cells 0, 1 and 3, so the comparison grid must hold three cells.
			for (int i : new int[] {0, 1, 3}) {
				Button check = field(cells.get(i), "mCheckBox");
				check.setSelection(true);
			}
			Throwable[] failure = BoardFixture.onOpen("HomeworkViewer", shell -> {
				ComparisonBoard comparison = (ComparisonBoard)shell;
				ArrayList<ComparisonBoardCell> grid = field(comparison, "mCellList");
				assertEquals(3, grid.size());
				EditCanvas layer = field(comparison, "mEditCanvas");

				// pen: the select-named button turns the pen on
				select(field(comparison, "mBtnPen"));
				drag(layer, 50, 50, 300, 100);
				assertEquals(1, layer.getOpHistoryList().size());
				select(field(comparison, "mBtnEraser"));
				drag(layer, 150, 20, 150, 150);
				// Erasing marks the crossed operation invalid instead of removing it from the
				// history.
				assertFalse(layer.getOpHistoryList().get(0).isValid());
				select(button(comparison, "present_comentclear.bmp"));
				// The clear button appends an operation whose type is 1 instead of emptying the
				// history.
				assertTrue(layer.getOpHistoryList().get(layer.getOpHistoryList().size() - 1).getType() == 1);

				// select mode: a double-click on the second pupil opens that pupil's correction
				select(field(comparison, "mBtnSelect"));
				int x = grid.get(1).getBounds().x + 20;
				int y = grid.get(1).getBounds().y + 20;
				Throwable[] opened = BoardFixture.onOpen("HomeworkViewer", c -> {
					assertTrue(c instanceof CorrectionBoard);
					assertEquals("1年1組2番　伊藤 花子", ((Label)field(c, "mLabelStudent")).getText());
				});
				mouse(layer, SWT.MouseDoubleClick, x, y);
				BoardFixture.check(opened);
				assertTrue(comparison.isVisible());

				// the grid scrolled down to its second row: a double-click there opens that row's pupil
				comparison.setSize(800, 400);
				comparison.layout(true, true);
				((ScrolledComposite)field(comparison, "mScrolledComposite")).setOrigin(0, grid.get(2).getBounds().y);
				opened = BoardFixture.onOpen("HomeworkViewer",
						c -> assertEquals("1年1組4番　江本 さくら", ((Label)field(c, "mLabelStudent")).getText()));
				mouse(layer, SWT.MouseDoubleClick, grid.get(2).getBounds().x + 20, 20);
				BoardFixture.check(opened);
				select(endButton(comparison));
			});
			// The second press, made after the ticks, opens the comparison board that the onOpen
			// above was armed for.
			select(compare);
			BoardFixture.check(failure);
			assertTrue(board.isVisible());
		});
	}
}
