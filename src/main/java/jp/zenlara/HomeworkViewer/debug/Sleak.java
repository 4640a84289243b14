/*
 * Counts the graphics resources the display reports in its device data, grouping them by the
 * simple name of each object's class. It lists them as "Name: count" lines in a small window. open
 * builds the window and fills the list once, and the Refresh button rebuilds the list from a fresh
 * snapshot.
 */
package jp.zenlara.HomeworkViewer.debug;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * デバッグ用：ディスプレイが保持しているグラフィックリソースを種類ごとに数えて表示する。
 * 数が出るのはDisplayがDeviceData.trackingを有効にして作られた場合のみ。
 */
public class Sleak
{
	private Shell mShell = null;
	private List mList = null;

	public void open()
	{
		Display display = Display.getDefault();
		mShell = new Shell(display);
		mShell.setText("Sleak");
		mShell.setLayout(new GridLayout(1, false));
		mList = new List(mShell, SWT.BORDER | SWT.V_SCROLL);
		mList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Button refresh = new Button(mShell, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});
		mShell.setSize(300, 400);
		refresh();
		mShell.open();
	}

	/**
	 * Needs open to have run first, because it reads mShell and mList. The TreeMap keeps names in
	 * alphabetical order, and classes that share a simple name in different packages are counted
	 * together.
	 */
	private void refresh()
	{
		DeviceData data = mShell.getDisplay().getDeviceData();
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		// When no objects are reported the array is null, so nothing is counted and the list ends
		// up empty.
		if (data.objects != null) {
			for (Object obj : data.objects) {
				String name = obj.getClass().getSimpleName();
				Integer count = counts.get(name);
				counts.put(name, count == null ? 1 : count + 1);
			}
		}
		// The list is cleared before refilling, so repeated refreshes replace the old lines
		// instead of appending to them.
		mList.removeAll();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			mList.add(entry.getKey() + ": " + entry.getValue());
		}
	}
}
