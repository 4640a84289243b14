/*
 * Starts the whole program on a copy of the sample share and checks the main board. The tests
 * cover start-up contents, start errors, class and homework navigation, name labels, ticks and
 * highlighting, refresh, playback, search and end. Tests reach private widgets by name through
 * field and fire their listeners with select or with built events. text, cells and canvas are
 * small helpers over that, and CorrectionBoardTest uses them too. Dialogs are handled by arming
 * onOpen or answerMessageBox before the action that opens them.
 */
package jp.zenlara.HomeworkViewer;

import static jp.zenlara.HomeworkViewer.BoardFixture.field;
import static jp.zenlara.HomeworkViewer.BoardFixture.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import jp.co.sharp.psnb.hwcanvas.Operation;
import jp.zenlara.HomeworkViewer.widget.PlayerCanvas;
import jp.zenlara.HomeworkViewer.widget.PlayerCanvas.PlayState;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main board's jobs, from MainBoard.main on a copy of the sample share. */
public class MainBoardTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		new File(IniReadersTest.CONFIG).delete();
	}

	static String text(MainBoard board, String name) throws ReflectiveOperationException
	{
		// The field must be a Text or a Label; any other widget fails with a ClassCastException.
		Object widget = field(board, name);
		return widget instanceof Text ? ((Text)widget).getText() : ((Label)widget).getText();
	}

	static ArrayList<MainBoardCell> cells(MainBoard board) throws ReflectiveOperationException
	{
		return field(board, "mCellList");
	}

	static PlayerCanvas canvas(MainBoard board, int cell) throws ReflectiveOperationException
	{
		return cells(board).get(cell).getPlayerCanvas();
	}

	@Test
	public void startShowsTheNewestHomeworkWithCorrectionsMerged() throws Exception
	{
		BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			assertTrue(board.isVisible());
			// The board starts on the newest homework of the first class, shown as date and title.
			// Four of the five pupils have handed in work.
			assertEquals("20261210:ひきざん", text(board, "mLabelHomewwork"));
			assertEquals("4/5", text(board, "mLabelCount"));
			assertEquals(5, cells(board).size());
			// pupil 1002: six strokes of its own and the teacher's two
			assertEquals(6, canvas(board, 0).getOpHistoryList().size());
			// Eight operations means the pupil's six plus the teacher's two from the correction
			// file.
			assertEquals(8, canvas(board, 1).getOpHistoryList().size());
			assertFalse(canvas(board, 4).hasOperation());
			assertEquals("2", ((Label)field(cells(board).get(1), "mLabel")).getText());
			assertTrue(((Button)field(board, "mBtnPrev")).getEnabled());
			// On the newest homework Next is off, and Prev is on because older homework exists.
			assertFalse(((Button)field(board, "mBtnNext")).getEnabled());
		});
	}

	@Test
	public void startErrorsEndTheProgram() throws Exception
	{
		// Each entry is a comma-separated set of paths to delete from a fresh copy of the share.
		// "HomeworkPath" instead rewrites the config file without that key.
		String[] missing = {"HomeworkPath", "classname.ini", "index.ini", "1,2,3", "1/lesson.ini,2/lesson.ini,3/lesson.ini"};
		for (String names : missing) {
			File root = BoardFixture.share(mTemp.newFolder());
			if (names.equals("HomeworkPath")) {
				IniReadersTest.writeIni(new File(IniReadersTest.CONFIG), "[bord]\nunitmax=5x4\n", "MS932", false);
			}
			for (String name : names.split(",")) {
				File file = new File(root, name);
				// Folders are emptied first because File.delete does not remove a directory that
				// still has files in it.
				if (file.isDirectory()) {
					for (File child : file.listFiles()) {
						child.delete();
					}
				}
				file.delete();
			}
			boolean[] shown = {false};
			Display display = Display.getDefault();
			// Polls once at 400 ms. A visible main board at that point means the start error did
			// not stop the program.
			display.timerExec(400, () -> {
				for (Shell shell : display.getShells()) {
					shown[0] |= shell instanceof MainBoard && shell.isVisible();
				}
			});
			// Armed before main, so the error message is dismissed and main can return.
			BoardFixture.answerMessageBox(display);
			MainBoard.main(null);
			// Drops the ReadHomeworkIni instance so the next case reads its own copy afresh.
			ReadHomeworkIni.dispose();
			assertFalse(names, shown[0]);
		}
	}

	@Test
	public void classChoiceShowsItsNewestHomeworkOrClearsTheBoard() throws Exception
	{
		File root = BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			Combo combo = field(board, "mClassCombo");
			combo.select(1);
			// Combo.select fires no event, so the selection listener is notified separately.
			select(combo);
			// 1年2組's homework is a PDF: its first page is the background, the PNG made from it
			// is removed
			assertEquals("20261205:ずけい", text(board, "mLabelHomewwork"));
			assertEquals("3/4", text(board, "mLabelCount"));
			assertNotNull(field(canvas(board, 0), "mHomeWorkImage"));
			// Folder 3 keeps only homework.pdf, because the PNG made from it has been deleted.
			assertArrayEquals(new String[] {"homework.pdf"}, new File(root, "3").list((dir, name) -> name.startsWith("homework")));

			// The class at index 2 has no homework, so a message is expected and the board is
			// emptied to 0/0.
			BoardFixture.answerMessageBox(board.getDisplay());
			combo.select(2);
			select(combo);
			assertEquals("0/0", text(board, "mLabelCount"));
			assertEquals("", text(board, "mLabelHomewwork"));
			assertFalse(((Button)field(board, "mBtnPrev")).getEnabled());
			assertFalse(((Button)field(board, "mBtnNext")).getEnabled());
		});
	}

	@Test
	public void previousAndNextHomework() throws Exception
	{
		BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			Button prev = field(board, "mBtnPrev");
			Button next = field(board, "mBtnNext");
			// One step back is the oldest homework, so Prev turns off and Next turns on.
			select(prev);
			assertEquals("20261201:たしざん", text(board, "mLabelHomewwork"));
			assertFalse(prev.getEnabled());
			assertTrue(next.getEnabled());
			select(next);
			assertEquals("20261210:ひきざん", text(board, "mLabelHomewwork"));
		});
	}

	@Test
	public void namesCheckboxSwitchesTheLabels() throws Exception
	{
		BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			Button names = field(board, "mBtnCheck");
			Label label = field(cells(board).get(0), "mLabel");
			// setSelection fires no event, so the listener is notified afterwards with select.
			names.setSelection(true);
			select(names);
			assertEquals("1年1組1番\n青木 一郎", label.getText());
			// the two lines stay when the cell is laid out again
			cells(board).get(0).layout(true);
			// A height of 30 leaves room for both lines after the cell is laid out again.
			assertEquals(30, label.getParent().getSize().y);
			names.setSelection(false);
			select(names);
			assertEquals("1", label.getText());
		});
	}

	@Test
	public void tickClearAndHighlight() throws Exception
	{
		BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			ArrayList<MainBoardCell> cells = cells(board);
			Button check = field(cells.get(0), "mCheckBox");
			check.setSelection(true);
			select(check);
			// a click on the label ticks too
			Label label = field(cells.get(2), "mLabel");
			Event e = new Event();
			e.button = 1;
			e.x = 2;
			e.y = 2;
			// The press and release together form the click that the label reacts to.
			label.notifyListeners(SWT.MouseDown, e);
			label.notifyListeners(SWT.MouseUp, e);
			assertTrue(cells.get(2).getSelection());
			// the tick is drawn dark on the white cell; an unticked box has none
			assertTrue(darkPixels(check) > 5);
			assertEquals(0, darkPixels(field(cells.get(1), "mCheckBox")));

			Button highlight = field(board, "mBtnEmphasis");
			highlight.setSelection(true);
			select(highlight);
			Display display = board.getDisplay();
			// Highlighting paints the ticked cells 0 and 2 red and leaves the unticked cell 1
			// white.
			assertEquals(display.getSystemColor(SWT.COLOR_RED).getRGB(), cells.get(0).getBackground().getRGB());
			assertEquals(display.getSystemColor(SWT.COLOR_RED).getRGB(), cells.get(2).getBackground().getRGB());
			assertEquals(display.getSystemColor(SWT.COLOR_WHITE).getRGB(), cells.get(1).getBackground().getRGB());
			assertTrue(darkPixels(check) > 5);

			select(field(board, "mBtnClear"));
			assertFalse(cells.get(0).getSelection());
			assertFalse(cells.get(2).getSelection());
			assertEquals(display.getSystemColor(SWT.COLOR_WHITE).getRGB(), cells.get(0).getBackground().getRGB());
		});
	}

	static int darkPixels(Control control)
	{
		// let GTK finish the check box's animation first
		long end = System.currentTimeMillis() + 1000;
		// Events are dispatched for a full second rather than only until the queue is empty, so
		// timed redraws also run.
		while (System.currentTimeMillis() < end) {
			if (!control.getDisplay().readAndDispatch()) {
				Thread.yield();
			}
		}
		ImageData data = CorrectionBoardTest.print(control);
		int found = 0;
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				// A pixel counts as dark when all three channels are below 80.
				if (rgb.red < 80 && rgb.green < 80 && rgb.blue < 80) {
					found++;
				}
			}
		}
		return found;
	}

	@Test
	public void refreshShowsNewlyArrivedWork() throws Exception
	{
		File root = BoardFixture.share(mTemp.getRoot());
		// 1年2組's only homework can't be read, so the class has none left
		new File(root, "3/lesson.ini").delete();
		BoardFixture.run(board -> {
			// The new file gives pupil 1005 work for the shown homework in folder 2. Latest
			// rereads the folder, so the count becomes 5/5 and cell 4 gets operations.
			Files.copy(new File(root, "1/1004_20261201.stroke").toPath(), new File(root, "2/1005_20261210.stroke").toPath());
			select(field(board, "mBtnLatest"));
			assertEquals("5/5", text(board, "mLabelCount"));
			assertTrue(canvas(board, 4).hasOperation());

			Combo combo = field(board, "mClassCombo");
			combo.select(1);
			BoardFixture.answerMessageBox(board.getDisplay());
			select(combo);
			select(field(board, "mBtnLatest"));
			assertEquals("0/0", text(board, "mLabelCount"));
			// Print is pressed on the empty board with nothing checked afterwards, so the test
			// only requires that this does not throw.
			select(field(board, "mBtnPrint"));
		});
	}

	@Test
	public void playbackGetsPastAClearing() throws Exception
	{
		BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			PlayerCanvas player = canvas(board, 0);
			// The history has three entries: the pupil's first operation, an Operation built with
			// 1, and the first operation again.
			ArrayList<Operation> ops = new ArrayList<Operation>(player.getOpHistoryList().subList(0, 1));
			ops.add(new Operation(1));
			ops.add(ops.get(0));
			// Both play modes run from the top on the same history.
			for (boolean skip : new boolean[] {false, true}) {
				player.setOperationHistory(ops);
				player.toTop();
				player.autoPlayStart(skip);
				// Waits up to ten seconds for playback to return to IDLE, dispatching events so
				// its timers can fire.
				long end = System.currentTimeMillis() + 10000;
				while (player.getState() != PlayState.IDLE && System.currentTimeMillis() < end) {
					if (!board.getDisplay().readAndDispatch()) {
						Thread.yield();
					}
				}
				assertEquals(PlayState.IDLE, player.getState());
			}
		});
	}

	static Button button(Shell shell, String text)
	{
		for (Control c : shell.getChildren()) {
			if (c instanceof Button && text.equals(((Button)c).getText())) {
				return (Button)c;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void searchShowsTheChosenHomework() throws Exception
	{
		BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			Throwable[] failure = BoardFixture.onOpen("検索", search -> {
				ArrayList<DateTime> dates = new ArrayList<DateTime>();
				// A Text met before the first DateTime is taken as the word field and gets the
				// search word.
				for (Control c : search.getChildren()) {
					if (c instanceof DateTime) {
						dates.add((DateTime)c);
					} else if (c instanceof Text && dates.isEmpty()) {
						((Text)c).setText("ずけい");
					}
				}
				// DateTime months count from zero, so 11 is December and the range covers the
				// whole month.
				dates.get(0).setDate(2026, 11, 1);
				dates.get(1).setDate(2026, 11, 31);
				// The result window opens from inside the search dialog, so this onOpen is armed
				// in the outer script before Search is pressed.
				Throwable[] result = BoardFixture.onOpen("検索結果", shell -> {
					Table table = (Table)shell.getChildren()[2];
					assertEquals(1, table.getItemCount());
					table.select(0);
					select(table);
					select(button(shell, "決めた"));
				});
				select(button(search, "検索"));
				BoardFixture.check(result);
			});
			select(field(board, "mBtnSerch"));
			BoardFixture.check(failure);
			assertEquals("20261205:ずけい", text(board, "mLabelHomewwork"));
			// Choosing homework of another class also switches the combo to that class, at index
			// 1.
			assertEquals(1, ((Combo)field(board, "mClassCombo")).getSelectionIndex());
		});
	}

	@Test
	public void endClosesTheProgram() throws Exception
	{
		BoardFixture.share(mTemp.getRoot());
		BoardFixture.run(board -> {
			select(field(board, "mBtnEnd"));
			// End disposes the board at once. run then skips its own close because it checks
			// isDisposed first.
			assertTrue(board.isDisposed());
		});
	}
}
