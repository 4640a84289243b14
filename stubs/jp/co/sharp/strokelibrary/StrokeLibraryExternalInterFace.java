/*
 * Stand-in for the pupils' tablet stroke library (jp.co.sharp.*), which is served nowhere.
 * Written from this project's callers: reads the operation list of a .stroke file.
 */
package jp.co.sharp.strokelibrary;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import jp.co.sharp.android.common.DbHistoryList;
import jp.co.sharp.psnb.hwcanvas.Operation;

public class StrokeLibraryExternalInterFace
{
	public static ArrayList<Operation> readStrokeData(String file) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return ((DbHistoryList)in.readObject()).getOpHistoryList();
		} finally {
			in.close();
		}
	}
}
