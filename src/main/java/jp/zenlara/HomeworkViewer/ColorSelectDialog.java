/*
 * Shows a modal window with one clickable swatch for each colour in RGB_TABLE. A left click on a
 * swatch sets that colour as EditTool's ink colour and closes the window, while the cancel button
 * closes it without a change. open() builds the widgets and then runs its own event loop until the
 * shell is disposed, so it returns only after a choice or cancel, always with null.
 */
package jp.zenlara.HomeworkViewer;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class ColorSelectDialog extends Dialog
{

	protected Shell mShell = null;
	private ArrayList<Canvas> mCanvasList = new ArrayList<Canvas>();

	/**
	 * The index of each colour here matches the index of its canvas in mCanvasList, because
	 * createContents adds the canvases in this order.
	 */
	public static final RGB RGB_TABLE[] = new RGB[] {
		EditTool.RGB_WHITE,
		EditTool.RGB_RED,
		EditTool.RGB_BLUE,
		EditTool.RGB_YELLOW,
		EditTool.RGB_MAZENDA,
		EditTool.RGB_GREEN,
		EditTool.RGB_GRAY,
		EditTool.RGB_BLACK,
	};

	private Logger mLogger = Logger.getLogger("LocalLogger");
	private static final boolean DEBUG = Define.DEBUG_LOG;

	/**
	 * Create the dialog.
	 * @param parent
	 */
	public ColorSelectDialog(Shell parent) {
		super(parent, SWT.APPLICATION_MODAL | SWT.TITLE);
		setText("どの色にする？");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		mShell.open();
		mShell.layout();
		Display display = getParent().getDisplay();
		while (!mShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return null;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		int BASE_SIZE = 28;
		int offset = 0;
		Rectangle mainLocation = MainBoard.getDispSize();

		mShell = new Shell(getParent(), getStyle());
		// Swatches are 28 pixels square and sit side by side, so with eight colours the shell is 8
		// * 28 + 6 = 230 pixels wide.
		mShell.setSize(BASE_SIZE * RGB_TABLE.length + 6, 90);
		mShell.setText(getText());
		mShell.setLocation(mainLocation.x + 80, mainLocation.y + 80);


		for (int i = 0; i < RGB_TABLE.length; i++) {
			Canvas canvas = new Canvas(mShell, SWT.NONE);
			canvas.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			canvas.setBounds(offset, 0, BASE_SIZE, BASE_SIZE);
			canvas.setBackground(SWTResourceManager.getColor(RGB_TABLE[i]));
			canvas.addMouseListener(new MouseListener() {

				private boolean isDown = false;

				public void mouseDoubleClick(MouseEvent e) {
				}

				public void mouseDown(MouseEvent e) {
					if (e.button == 1) {
						isDown = true;
					}
				}

				public void mouseUp(MouseEvent e) {
					if (e.button == 1) {
						if (isDown) {
							// A release outside this canvas's 0 to 27 pixel square is ignored, so
							// dragging off a swatch before letting go picks nothing.
							if ((e.x < 0 || e.y < 0) || (e.x >= BASE_SIZE || e.y >= BASE_SIZE)) {
								return;
							}
							for (int i = 0; i < RGB_TABLE.length; i++) {
								// The listener finds its own swatch by matching the event widget
								// against mCanvasList, then takes the ink colour from that
								// canvas's background.
								if (e.widget.equals(mCanvasList.get(i))) {
									EditTool.getInstance().setInkColor(mCanvasList.get(i).getBackground().getRGB());
									mShell.close();
									break;
								}
							}
						}
					}
				}
			});
			offset += BASE_SIZE;
			mCanvasList.add(canvas);
		}

		Button btnCancel = new Button(mShell, SWT.NONE);
		btnCancel.setBounds(115, 33, 72, 22);
		btnCancel.setText("やめる");
		btnCancel.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				mShell.close();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
}
