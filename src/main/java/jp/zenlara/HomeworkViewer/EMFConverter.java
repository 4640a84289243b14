package jp.zenlara.HomeworkViewer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.co.sharp.psnb.hwcanvas.Size;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Writes images to the EMF path given at construction; every call writes to that same path.
 */
public class EMFConverter {

	private String mOutPath = null;

	EMFConverter(String outFname) {
		mOutPath = outFname;
	}

	/**
	 * 画像ファイルをEMFファイルに変換する。
	 * @param imgFname 変換対象の画像ファイル
	 * @return 変換成功:true，失敗:false
	 */
	public boolean outputEMF(String imgFname) {
		File fimg = new File(imgFname);
		try {
			// The output size defaults to the image's own pixel size. ImageIO gives null for a
			// format it cannot read.
			BufferedImage bi = ImageIO.read(fimg);
			if (bi == null) {
				return false;
			}
			Size sz = new Size(bi.getWidth(), bi.getHeight());
			return this.outputEMF(imgFname, sz);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 画像ファイルをEMFファイルに変換する。サイズを指定できる。
	 * @param imgFname 変換対象の画像ファイル
	 * @param szOut EMFのサイズを指定
	 *              ディスクに書かれるサイズ
	 * @return 変換成功:true，失敗:false
	 */
	public boolean outputEMF(String imgFname, Size szOut) {
		File fimg = new File(imgFname);
		try {
			BufferedImage bi = ImageIO.read(fimg);
			if (bi == null) {
				return false;
			}
			return this.outputEMF(bi, szOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 画像ファイルをEMFファイルに変換する。サイズを指定できる。
	 * @param image 変換対象のBufferedImage
	 * @param szOut 縮小してEMFファイル書き出しすることも可能
	 *              ディスクに書かれるサイズ
	 * @return 変換成功:true，失敗:false
	 */
	public boolean outputEMF(BufferedImage image, Size szOut) {
		File fout = new File(mOutPath);
		try {
			// The EMF canvas is szOut, and the image is scaled to fill it, so a different aspect
			// ratio stretches the image.
			VectorGraphics vg = new EMFGraphics2D(fout, new Dimension(szOut.getWidth(), szOut.getHeight()));
			vg.startExport();
			vg.setTransform(AffineTransform.getTranslateInstance(0, 0));
			boolean ret = paintComponent(vg, image, szOut);
			vg.endExport();
			return ret;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * EMFへ書き込み実処理
	 * @param g VectorGraphics
	 * @param image BufferedImage
	 * @param size 縮小してEMFファイル書き出しすることも可能
	 *             ディスクに書かれるサイズ
	 * @return 成功:true, 失敗:false
	 */
	private boolean paintComponent(VectorGraphics g, Image image, Size size) {
		// Area averaging smooths reductions. drawImage returns false when the scaled image was not
		// yet complete, and that becomes this method's result.
		return g.drawImage(image.getScaledInstance(size.getWidth(), size.getHeight(), Image.SCALE_AREA_AVERAGING), 0, 0, size.getWidth(), size.getHeight(), null);
	}
}
