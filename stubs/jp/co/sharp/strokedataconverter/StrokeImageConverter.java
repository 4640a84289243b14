/*
 * Stand-in for the pupils' tablet stroke library (jp.co.sharp.*), which is served nowhere.
 * Written from this project's callers: draws the strokes of a .stroke file onto a transparent
 * image. Coordinates are used 1:1, as the strokes are stored in the image's space.
 */
package jp.co.sharp.strokedataconverter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import jp.co.sharp.psnb.hwcanvas.Operation;
import jp.co.sharp.psnb.hwcanvas.Position;
import jp.co.sharp.psnb.hwcanvas.Size;
import jp.co.sharp.psnb.hwcanvas.Stroke;
import jp.co.sharp.strokelibrary.StrokeLibraryExternalInterFace;

public class StrokeImageConverter
{
	public BufferedImage getBufferedImage(String strokeFile, Size size) throws IOException, ClassNotFoundException
	{
		ArrayList<Operation> ops = StrokeLibraryExternalInterFace.readStrokeData(strokeFile);
		BufferedImage image = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// nothing before the last clear is drawn, nor any deleted stroke
		int start = 0;
		HashSet<Integer> deleted = new HashSet<Integer>();
		for (int i = 0; i < ops.size(); i++) {
			if (ops.get(i).getType() == 1) {
				start = i + 1;
			} else if (ops.get(i).getType() == 2) {
				deleted.add(ops.get(i).getDeletedOperationIndex());
			}
		}
		for (int i = start; i < ops.size(); i++) {
			Operation op = ops.get(i);
			if (op.getType() != 0 || deleted.contains(i)) {
				continue;
			}
			Stroke stroke = op.getStroke();
			switch (stroke.getInkMode()) {
			case 1:
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
				break;
			case 2:
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				break;
			default:
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
				break;
			}
			g2.setColor(new Color(stroke.getInkColor()));
			g2.setStroke(new BasicStroke(stroke.getInkWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.draw(toPath(stroke));
		}
		g2.dispose();
		return image;
	}

	/**
	 * Each move bends through the previous point and ends half way to the new one; the up point
	 * closes the stroke with a straight line.
	 */
	private Path2D toPath(Stroke stroke)
	{
		Path2D.Float path = new Path2D.Float();
		ArrayList<Position> positions = stroke.getPositionList();
		float mX = 0;
		float mY = 0;
		for (int i = 0; i < positions.size(); i++) {
			float x = positions.get(i).getX();
			float y = positions.get(i).getY();
			switch (stroke.getActionList().get(i)) {
			case 0:
				path.moveTo(x, y);
				path.lineTo(x, y);
				break;
			case 1:
				path.quadTo(mX, mY, (x + mX) / 2f, (y + mY) / 2f);
				break;
			default:
				path.lineTo(x, y);
				break;
			}
			mX = x;
			mY = y;
		}
		return path;
	}
}
