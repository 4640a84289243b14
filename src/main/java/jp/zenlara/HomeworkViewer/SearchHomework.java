/*
 * Shows a modal search dialog over a list of classes and their homework folders, filtering by a
 * date range, a homework text and a class text. The caller sets the list with setClassNameList and
 * calls open, which runs the event loop until the shell is disposed; the caller then reads the
 * selected class and folder indices. Pressing search builds a filtered copy in search, hides this
 * dialog and opens SearchResultHomework on that copy. A confirmed pick is mapped back to indices
 * in the original list and disposes the dialog, while a cancelled pick shows the dialog again.
 */
package jp.zenlara.HomeworkViewer;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchHomework extends Dialog {
	
	protected Shell mShell = null;

	private Text mTextHomework = null;
	private Text mTextClass = null;
	private DateTime mDateTimeStart = null;
	private DateTime mDateTimeEnd = null;

	/**
	 * Must be set before search runs; each ClassName's getClassIdx is also used as its position in
	 * this list when a picked result is mapped back.
	 */
	private ArrayList<ClassName> mClassNameList; //search target
	/**
	 * Rebuilt on each search from new ClassName objects that hold only the matching homework.
	 */
	private ArrayList<ClassName> mClassNameListResult;//search result
	private int mSelectedClassIndex = -1;
	private String mSelectedFolder = null;
	/**
	 * Stays -1 if cancel is pressed or if no folder in the picked class has the picked folder
	 * number.
	 */
	private int mSelectedFolderIndex = -1;

	public SearchHomework(Shell parent) {
		super(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		setText("検索");
	}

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

	private void createContents() {
		int CONTROL_HEIGHT = 20;
		int BUTTON_HEIGHT = 22;

		mShell = new Shell(getParent(), getStyle());
		mShell.setSize(342, 175);
		mShell.setText(getText());
		
		Label lblHomework = new Label(mShell, SWT.NONE);
		lblHomework.setFont(SWTResourceManager.getFont("MS UI Gothic", 9, SWT.NORMAL));
		lblHomework.setBounds(10, 13, 75, CONTROL_HEIGHT);
		lblHomework.setText("宿題内容");
		
		mTextHomework = new Text(mShell, SWT.BORDER);
		mTextHomework.setFont(SWTResourceManager.getFont("MS UI Gothic", 9, SWT.NORMAL));
		mTextHomework.setBounds(91, 10, 234, CONTROL_HEIGHT);
		
		Label lblDate = new Label(mShell, SWT.NONE);
		lblDate.setText("日時");
		lblDate.setFont(SWTResourceManager.getFont("MS UI Gothic", 9, SWT.NORMAL));
		lblDate.setBounds(10, 49, 75, CONTROL_HEIGHT);
		
		mDateTimeStart = new DateTime(mShell, SWT.BORDER|SWT.DROP_DOWN);
		mDateTimeStart.setFont(SWTResourceManager.getFont("MS UI Gothic", 9, SWT.NORMAL));
		mDateTimeStart.setBounds(91, 46, 87, CONTROL_HEIGHT);
		
		Label lblTo = new Label(mShell, SWT.CENTER);
		lblTo.setText("～");
		lblTo.setFont(SWTResourceManager.getFont("MS UI Gothic", 9, SWT.NORMAL));
		lblTo.setBounds(184, 49, 48, CONTROL_HEIGHT);
		
		mDateTimeEnd = new DateTime(mShell, SWT.BORDER|SWT.DROP_DOWN);
		mDateTimeEnd.setFont(SWTResourceManager.getFont("MS UI Gothic", 9, SWT.NORMAL));
		mDateTimeEnd.setBounds(238, 46, 87, CONTROL_HEIGHT);
		
		Label lblClass = new Label(mShell, SWT.NONE);
		lblClass.setText("クラス");
		lblClass.setFont(SWTResourceManager.getFont("MS UI Gothic", 9, SWT.NORMAL));
		lblClass.setBounds(10, 86, 75, CONTROL_HEIGHT);
		
		mTextClass = new Text(mShell, SWT.BORDER);
		mTextClass.setFont(SWTResourceManager.getFont("MS UI Gothic", 9, SWT.NORMAL));
		mTextClass.setBounds(91, 83, 234, CONTROL_HEIGHT);
		
		Button btnSearchButton = new Button(mShell, SWT.NONE);
		btnSearchButton.setBounds(171, 117, 72, BUTTON_HEIGHT);
		btnSearchButton.setText("検索");
		btnSearchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				search();
				// Hidden rather than disposed so it can be shown again if the result dialog is
				// cancelled.
				mShell.setVisible(false);
				Display display = mShell.getDisplay();
		        SearchResultHomework shell =new SearchResultHomework(mShell);    
		        shell.setClassNameList(mClassNameListResult);
		        // Blocks in the result dialog's own event loop until that dialog closes.
		        shell.open(); 
		        if(!shell.getCancelled()) {
					mSelectedClassIndex = shell.getSelectedClassIndex();
					mSelectedFolder = shell.getSelectedFolder();
					// The picked class index is used directly as a position in mClassNameList, the
					// unfiltered list, not in the result list.
					ClassName wkClassName = mClassNameList.get(mSelectedClassIndex);
					// Finds the folder's position within the class by matching folder numbers as
					// strings; the first match wins.
					for (int i=0;i<wkClassName.getClassHomeworkList().size();i++){
						if (wkClassName.getClassHomeworkList().get(i).getFolderNumber().equals(mSelectedFolder)){
							mSelectedFolderIndex = i;
							break;
						}
					}
					// Disposing ends the loop in open, so the caller can read the selection.
					mShell.dispose();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}	
		        }else{
		        	mShell.setVisible(true);
		        	mShell.setFocus();
		        	display.getFocusControl();
		       }
			}
		});

		Button btnCancel = new Button(mShell, SWT.NONE);
		btnCancel.setText("やめる");
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Both indices become -1 so the caller can tell the dialog was cancelled.
				mSelectedClassIndex = -1;
				mSelectedFolderIndex = -1;
				mShell.close();
			}
		});
		btnCancel.setBounds(253, 117, 72, BUTTON_HEIGHT);
	}
	public void setClassNameList(ArrayList<ClassName> list) {
		this.mClassNameList = list;
	}
	public int getSelectedClassIndex(){
		return mSelectedClassIndex;
	}
	public int getSelectedFolderIndex(){
		return mSelectedFolderIndex;
	}
	
	private void search(){
		String startYMD = getStringYMD(mDateTimeStart);
		String endYMD = getStringYMD(mDateTimeEnd);
		String txtclassName = mTextClass.getText();
		String txthomeworkName = mTextHomework.getText();
		// Encodes which text fields are filled: 1 neither, 2 homework text only, 3 class text
		// only, 4 both. Input of only spaces counts as empty, but non-empty input is matched
		// untrimmed.
		int searchFlg = 1;
		if (txtclassName.trim().equals("")){
			if (txthomeworkName.trim().equals("")){
				searchFlg = 1;
			}else{
				searchFlg = 2;
			}
		}else{
			if (txthomeworkName.trim().equals("")){
				searchFlg = 3;
			}else{
				searchFlg = 4;
			}
		}

		mClassNameListResult = new ArrayList<ClassName>();
		for (int i=0;i<mClassNameList.size();i++) {
			boolean existsHomework = false;
			ClassName className = mClassNameList.get(i);
			ArrayList<ClassHomework> wkClassHomeworkList = new ArrayList<ClassHomework>();
			// Classes with a null homework list are skipped and never appear in the result.
			if (className.getClassHomeworkList() != null){
 				for (int j=0;j<className.getClassHomeworkList().size();j++){
 					String homeworkDate = className.getClassHomeworkList().get(j).getHomework().getHomeworkDate();
 					// Dates are eight-digit yyyyMMdd strings, so string order equals date order,
 					// and both ends of the range are inclusive.
 					if (homeworkDate.compareTo(startYMD)>=0 && homeworkDate.compareTo(endYMD) <= 0){
 						switch(searchFlg){
 						case 1: //日時だけ
 							wkClassHomeworkList.add(className.getClassHomeworkList().get(j));
 							existsHomework = true;
 							break;
 						case 2: //日時と宿題内容
 	 						// The homework text is matched as a substring of the homework comment.
 	 						if(className.getClassHomeworkList().get(j).getHomework().getHomeworkComment().indexOf(txthomeworkName) > -1){
 	 							wkClassHomeworkList.add(className.getClassHomeworkList().get(j));
 	 	 						existsHomework = true;
 	 						}
 	 						break;
 						case 3://日時とクラス
 	 						// The class text is matched against the homework entry's name, not
 	 						// against the ClassName's own name.
 	 						if (className.getClassHomeworkList().get(j).getHomeworkName().indexOf(txtclassName) >-1){
 	 	 						wkClassHomeworkList.add(className.getClassHomeworkList().get(j));
 	 	 						existsHomework = true;
 	 						}
 							break;
 						case 4://日時と宿題内容とクラス名
 	 						if(className.getClassHomeworkList().get(j).getHomework().getHomeworkComment().indexOf(txthomeworkName) > -1
 	 						&& className.getClassHomeworkList().get(j).getHomeworkName().indexOf(txtclassName) >-1){
 	 							wkClassHomeworkList.add(className.getClassHomeworkList().get(j));
 	 	 						existsHomework = true;
 	 						}
 						}
 					}
 				}
			}
			// Only classes with at least one match are copied, keeping their index and name so the
			// result dialog can report the original index.
			if (existsHomework) {
				mClassNameListResult.add(new ClassName(className.getClassIdx(),className.getClassName(),wkClassHomeworkList));
			}
		}
	}
	
	private String getStringYMD(DateTime dt) {
		// DateTime.getMonth is zero-based, so 1 is added, and month and day are zero-padded; month
		// 0 and day 7 give "01" and "07", which makes an eight-character yyyyMMdd string for a
		// four-digit year.
		String ret = String.valueOf(dt.getYear()) + String.format("%02d", dt.getMonth()+1) + String.format("%02d",dt.getDay());
		return ret;
	}
}
