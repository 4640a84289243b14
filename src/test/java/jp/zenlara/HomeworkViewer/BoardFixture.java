package jp.zenlara.HomeworkViewer;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Runs the program from MainBoard.main on a copy of the sample share, with a script that runs
 * inside its event loop.
 */
class BoardFixture
{
	interface Script
	{
		void run(MainBoard board) throws Exception;
	}

	/** Copies stubs/share to root and points HomeworkViewer.ini in the working directory at it. */
	static File share(File root) throws IOException
	{
		Path from = new File(System.getProperty("basedir", "."), "stubs/share").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>)paths::iterator) {
				Path to = root.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		IniReadersTest.writeIni(new File(IniReadersTest.CONFIG), "HomeworkPath=" + root.getPath()
				+ "\n[bord]\nunitmax=5x4\n[config]\nfileout=" + new File(root, "out").getPath() + "\n", "UTF-8", true);
		return root;
	}

	/**
	 * Starts the program; the script runs once the main board is open. Whatever the script
	 * throws fails the test, and the board is closed if the script left it open.
	 */
	static void run(Script script) throws Exception
	{
		Display display = Display.getDefault();
		Throwable[] failure = new Throwable[1];
		display.timerExec(500, () -> {
			MainBoard board = null;
			for (Shell shell : display.getShells()) {
				if (shell instanceof MainBoard) {
					board = (MainBoard)shell;
				}
			}
			try {
				script.run(board);
			} catch (Throwable t) {
				failure[0] = t;
			}
			if (board != null && !board.isDisposed()) {
				board.close();
			}
		});
		MainBoard.main(null);
		ReadHomeworkIni.dispose();
		check(failure);
	}

	interface ShellScript
	{
		void run(Shell shell) throws Exception;
	}

	/**
	 * Runs the script on the visible shell with that title once the next action has opened it,
	 * then closes that shell if the script left it open. Hand the result to check when the action
	 * has returned.
	 */
	static Throwable[] onOpen(String title, ShellScript script)
	{
		Display display = Display.getCurrent();
		Throwable[] failure = new Throwable[1];
		display.timerExec(300, new Runnable() {
			private Shell mSeen = null;
			private int mTicks = 0;

			@Override
			public void run()
			{
				Shell found = null;
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						found = shell;
					}
				}
				// seen twice in a row: the opener has finished opening it
				if ((found == null || found != mSeen) && ++mTicks < 50) {
					mSeen = found;
					display.timerExec(300, this);
					return;
				}
				try {
					assertNotNull("no shell " + title, found);
					script.run(found);
				} catch (Throwable t) {
					failure[0] = t;
				}
				if (found != null && !found.isDisposed()) {
					found.close();
				}
			}
		});
		return failure;
	}

	static void check(Throwable[] failure) throws Exception
	{
		if (failure[0] instanceof Exception) {
			throw (Exception)failure[0];
		} else if (failure[0] != null) {
			throw (Error)failure[0];
		}
	}

	/**
	 * Dismisses the message box that the next action opens: Escape is pressed every half second
	 * for five seconds, which the boards themselves ignore. The result turns true once a press
	 * has come while a message box was open.
	 */
	static boolean[] answerMessageBox(Display display)
	{
		boolean[] shown = {false};
		pressKeys(display, 10, () -> {
			for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
				shown[0] |= e.getClassName().equals(MessageBox.class.getName());
			}
			return false;
		}, SWT.ESC);
		return shown;
	}

	/** Presses the keys every half second, at most that many times or until done says so. */
	static void pressKeys(Display display, int times, java.util.function.BooleanSupplier done, int... keyCodes)
	{
		display.timerExec(500, () -> {
			if (done.getAsBoolean()) {
				return;
			}
			for (int keyCode : keyCodes) {
				Event key = new Event();
				key.type = SWT.KeyDown;
				key.keyCode = keyCode;
				display.post(key);
				key.type = SWT.KeyUp;
				display.post(key);
			}
			if (times > 1) {
				pressKeys(display, times - 1, done, keyCodes);
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws ReflectiveOperationException
	{
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return (T)f.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	static void select(Widget widget)
	{
		widget.notifyListeners(SWT.Selection, new Event());
	}
}
