/*
 * Stand-in for the pupils' tablet stroke library (jp.co.sharp.*), which is served nowhere.
 * Written from this project's callers: joins a pupil's .stroke file and the teacher's
 * correction file into one operation list.
 */
package jp.co.sharp.strokedataconverter;

import java.util.ArrayList;

import jp.co.sharp.psnb.hwcanvas.Operation;
import jp.co.sharp.strokelibrary.StrokeLibraryExternalInterFace;

public class StrokeDataMerger
{
	/**
	 * @return the pupil's operations followed by the teacher's, or null when either file cannot
	 *         be read
	 */
	public ArrayList<Operation> mergeStrokeDataFile(String pupilFile, String teacherFile)
	{
		ArrayList<Operation> merged;
		ArrayList<Operation> teacher;
		try {
			merged = new ArrayList<Operation>(StrokeLibraryExternalInterFace.readStrokeData(pupilFile));
			teacher = StrokeLibraryExternalInterFace.readStrokeData(teacherFile);
		} catch (Exception e) {
			return null;
		}
		int offset = merged.size();
		for (Operation op : teacher) {
			// a teacher's delete points into the teacher's list, which now starts at offset
			if (op.getType() == 2) {
				op.setDeletedOperationIndex(op.getDeletedOperationIndex() + offset);
			}
			merged.add(op);
		}
		return merged;
	}
}
