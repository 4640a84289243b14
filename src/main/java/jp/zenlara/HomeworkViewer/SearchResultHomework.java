/*
 * Lists search results in a modal table and lets the user confirm one row or cancel. The caller
 * passes the filtered classes with setClassNameList before open, which builds one row per homework
 * folder and runs the event loop until the shell is disposed. Afterwards getCancelled,
 * getSelectedClassIndex and getSelectedFolder report the outcome read from the chosen row.
 */
package jp.zenlara.HomeworkViewer;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SearchResultHomework extends Dialog {
    protected Shell mShell = null;
	private ArrayList<ClassName> mClassNameList;
	private Table tblResult;
	/**
	 * Starts true, and only the confirm button sets it to false, so any other way of closing
	 * counts as a cancel.
	 */
	private boolean isCancelled = true;
	private boolean isClosed = false;
	/**
	 * Set only on confirm, from the hidden class-index column; otherwise it keeps its default of
	 * 0.
	 */
	private int mSelectedClassIndex;
	private String mSelectedFolder;
	private Button btnDecisionButton;
	
	public SearchResultHomework(Shell parent) {
		super(parent, SWT.TITLE | SWT.APPLICATION_MODAL); 
		setText("どの色にする？");
	}

	public void setClassNameList(ArrayList<ClassName> list) {
		this.mClassNameList = list;
	}
	
	public boolean getCancelled() { 
	       return isCancelled; 
	} 
	public boolean getClosed() {
		return isClosed;
	}
	public int getSelectedClassIndex() { 
	       return mSelectedClassIndex; 
	} 
	public String getSelectedFolder() { 
	       return mSelectedFolder; 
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
		mShell = new Shell(getParent(),getStyle());
		mShell.setText("検索結果");
		mShell.setSize(539, 291);
		
		btnDecisionButton = new Button(mShell, SWT.NONE);
		btnDecisionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				isClosed = true;
				isCancelled =false;
				// The confirm button is enabled only while a row is selected, so the selection
				// index is valid here.
				TableItem wkTableItem = tblResult.getItem(tblResult.getSelectionIndex());
				// Columns 3 and 4 are the hidden class index and folder number written when the
				// rows were built.
				mSelectedClassIndex = Integer.parseInt(wkTableItem.getText(3));
				mSelectedFolder = wkTableItem.getText(4);
				mShell.close();
			}
		});
		btnDecisionButton.setText("決めた");
		btnDecisionButton.setBounds(368, 237, 72, 22);
		btnDecisionButton.setEnabled(false);
		
		Button btnCancel = new Button(mShell, SWT.NONE);
		btnCancel.setBounds(446, 237, 72, 22);
		btnCancel.setText("やめる");
		
		tblResult = new Table(mShell, SWT.BORDER | SWT.FULL_SELECTION);
		tblResult.setBounds(10, 10, 513, 221);
		tblResult.setHeaderVisible(true);
		tblResult.setLinesVisible(true);

		tblResult.addSelectionListener(new SelectionListener() 
        {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
            	// Keeps the confirm button enabled only while some row is selected.
            	if (tblResult.getSelectionCount()>0) {
                	btnDecisionButton.setEnabled(true);
                } else {
                	btnDecisionButton.setEnabled(false);
                }
            }
 
            @Override
            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });
        
		String[] cols = {"宿題内容","クラス","日付","選択ID","フォルダ"};
		// 選択IDとフォルダの列は幅0で非表示
		int[] widths = {200,200,80,0,0};

		for(int i=0; i < cols.length; i++){
			TableColumn col = new TableColumn(tblResult, SWT.LEFT);
			col.setText(cols[i]);
			col.setWidth(widths[i]);
		}

		tblResult.setHeaderVisible(true);
		tblResult.setLinesVisible(true);

		// mClassNameList and each class's homework list must be non-null here; rows follow list
		// order, class by class, folder by folder.
		for (int i=0;i<mClassNameList.size();i++) {
			ClassName wkClassName = mClassNameList.get(i);
			for (int j=0;j<wkClassName.getClassHomeworkList().size();j++){
 				TableItem tableItem = new TableItem(tblResult, SWT.NONE);
 				tableItem.setText(0,wkClassName.getClassHomeworkList().get(j).getHomework().getHomeworkComment());
				tableItem.setText(1,wkClassName.getClassName());
				tableItem.setText(2,wkClassName.getClassHomeworkList().get(j).getHomework().getHomeworkDate());
				tableItem.setText(3,String.valueOf(wkClassName.getClassIdx()));
				// The folder number is stored as text and is compared as text by the caller.
				tableItem.setText(4,wkClassName.getClassHomeworkList().get(j).getFolderNumber());
			}
		}
		
		btnCancel.addSelectionListener(new SelectionListener() 
        {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
            	// Both buttons set isClosed to true, so callers can tell the outcomes apart only
            	// by getCancelled.
            	isClosed = true;
            	isCancelled = true;
            	mShell.close();
            }
 
            @Override
            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });

	}
}
