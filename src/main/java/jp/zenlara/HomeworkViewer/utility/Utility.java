/*
 * Gathers stateless static helpers used across the viewer: a timestamp string, a message box,
 * file-name splitting, image loading and scaling with PNG transparent-colour handling, first-page
 * PDF to PNG conversion, stroke-file lookup, and size calculations that fit a background into
 * tablet or PNG bounds. getScaledBufferedImage relies on getTransRGB, which walks PNG chunks up to
 * the image data, and getStudentStrokeFiles relies on getFileExtension. The only shared state is a
 * logger, used only when the DEBUG constant is true, which it is not, so those logging branches
 * never run. Several methods report failure by returning null, an empty string or a zero-size
 * Point instead of throwing.
 */
package jp.zenlara.HomeworkViewer.utility;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import jp.zenlara.HomeworkViewer.Define;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFImageWriter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class Utility {

	/** ロガー */
	private static Logger mLogger = Logger.getLogger("LocalLogger");

	/** デバッグフラグ */
	private static final boolean DEBUG = false;

	/**
	 * タイムスタンプ文字列を作成する
	 * 
	 * @return タイムスタンプ（日時文字列：yyyymmdd_hhmmss）
	 */
	public static String getTimeStumpString() {

		Date nowDate = new Date();
		// A new formatter per call means no SimpleDateFormat instance is shared between threads;
		// HH is the 24-hour clock, so a four-digit year gives 15 characters: eight date digits, an
		// underscore and six time digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateString = sdf.format(nowDate);

		return dateString;
	}

	/**
	 * メッセージボックス汎用関数
	 * 
	 * @param shell		親となる画面のShellオブジェクト
	 * @param msg		メッセージ
	 * @param mode		メッセージボックスのスタイル
	 */
	public static int msgBox(Shell shell, String msg, int mode) {
		// メッセージボックスの設定
		MessageBox box1 = new MessageBox(shell, mode);
		// open blocks until the user dismisses the box and returns the SWT id of the button
		// pressed, which msgBox hands back to its caller.
		box1.setText("HomeworkViewer"); // タイトル
		box1.setMessage(msg); // メッセージ

		// ボックスを開く
		return box1.open();
	}

	/**
	 * リサイズした画像を取得する<br>
	 * 図形ファイルを読み込んでリサイズしたBufferedImageを生成する
	 * 
	 * @param filename		ファイル名
	 * @param width			リサイズ後の幅
	 * @param height		リサイズ後の高さ
	 * @param transColor	透過色 e.g. -1
	 * @return	生成したイメージファイル
	 */
	public static BufferedImage getScaledBufferedImage(
			String filename, int width, int height, int transColor) {

		BufferedImage image = null;
		BufferedImage resizedImage = null;
		
		try {
			// ImageIO.read returns null when no reader understands the file, which is passed on as
			// a null result; an IOException is swallowed below and also yields null because
			// resizedImage is still unset.
			image = ImageIO.read(new File(filename));
			if (image == null)
				return null;

			// 透過色分
			if (image.getTransparency() == BufferedImage.OPAQUE) {
				// PNGの透過色指定があれば、その色の画素を指定の透過色に置き換え
				Color trns = getTransRGB(new File(filename));
				// An opaque PNG can still name one transparent colour in a tRNS chunk; getTransRGB
				// returns that colour, or null for non-PNG files and files without a usable chunk.
				if (trns != null) {
					// Every pixel exactly equal to the key colour is rewritten to transColor in
					// the full-size source before scaling, so area averaging later blends the
					// replaced pixels with their neighbours.
					for (int x = 0; x < image.getWidth(); x++) {
						for (int y = 0; y < image.getHeight(); y++) {
							if (image.getRGB(x, y) == trns.getRGB()) {
								// 透過
								image.setRGB(x, y, transColor);
							}
						}
					}
					resizedImage = new BufferedImage(
							width,
							height,
							image.getType());
					
					resizedImage
							.getGraphics()
							.drawImage(
									image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING),
									0,
									0,
									width,
									height,
									null);
				} else {
					// 透過色を指定
					resizedImage = new BufferedImage(width, height,BufferedImage.TYPE_INT_ARGB);
					// new Color(int) uses only the low 24 bits and is fully opaque, so for example
					// transColor -1 clears the canvas to white before the scaled image is drawn
					// over it.
					Graphics2D g2 = (Graphics2D) resizedImage.getGraphics();
					g2.setBackground(new Color(transColor));
					g2.clearRect(0, 0, resizedImage.getWidth(),resizedImage.getHeight());
					g2.drawImage(
							image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING),
							0, 0, width, height, null);
				}
			} else {
				// 透過色を指定
				resizedImage = new BufferedImage(width, height,BufferedImage.TYPE_INT_ARGB);
				// Same fill-then-draw path as above, taken for images that already carry alpha, so
				// their transparent pixels show the transColor background.
				Graphics2D g2 = (Graphics2D) resizedImage.getGraphics();
				g2.setBackground(new Color(transColor));
				g2.clearRect(0, 0, resizedImage.getWidth(),resizedImage.getHeight());
				g2.drawImage(
						image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING),
						0, 0, width, height, null);
			}

		} catch (IOException ignored) {
			
		} finally {
			image = null;
		}

		return resizedImage;
	}

	/**
	 * 透過色を取得する<br>
	 * PNGファイル限定
	 * 
	 * @param file	PNGファイル
	 * @return	透過色
	 */
	private static Color getTransRGB(File file) {
		// Returns null unless the file starts with PNG_SIG and IHDR_SIG, has colour type 2, and
		// has a tRNS chunk before the first IDAT chunk.
		Color ret = null;

		final byte[] PNG_SIG = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A,
				0x1A, 0x0A };
		final byte[] IHDR_SIG = { 0, 0, 0, 0x0D, 0x49, 0x48, 0x44, 0x52 };
		final byte[] IDAT_SIG = { 0x49, 0x44, 0x41, 0x54 };
		final byte[] TRNS_SIG = { 0x74, 0x52, 0x4E, 0x53 };

		int colorType = 0;

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);

			byte[] buf = new byte[8];
			in.read(buf);
			if (!Arrays.equals(buf, PNG_SIG)) {
				// PNGファイルでないものが入ってきている
				in.close();
				return ret;
			}

			// 25 bytes cover the IHDR chunk: its 4-byte length and 4-byte type (checked against
			// IHDR_SIG), 13 data bytes and a 4-byte CRC, leaving the stream at the next chunk's
			// length field.
			buf = new byte[25];
			in.read(buf);

			for (int i = 0; i < IHDR_SIG.length; i++) {
				if (buf[i] != IHDR_SIG[i])
					// PNG以外のファイルが入ってきている
				{
					if (DEBUG) {
						mLogger.info("PNG以外のファイルが入力された");
						mLogger.info(file.getAbsolutePath());
					}
					in.close();
					return ret;
				}
			}

			// Index 17 is the colour-type byte: the 8 bytes of length and type, then width (4),
			// height (4) and bit depth (1) come before it.
			colorType = buf[17];

			// 以下、画像ファイルを読みながら透過色情報を調べる
			while (true) {
				// Each pass reads one chunk's 4-byte big-endian length and 4-byte type; reaching
				// end of file ends the scan with whatever ret holds.
				int readLen = -1;

				byte[] len = new byte[4];
				byte[] header = new byte[4];

				readLen = in.read(len);
				if (readLen == -1) {
					break;
				}
				readLen = in.read(header);
				if (readLen == -1) {
					break;
				}

				// Each byte is masked after shifting so sign extension of a negative byte cannot
				// spill into higher bits; length bytes 00 00 00 06 give 6, and adding the CRC
				// gives 10 bytes to skip.
				int size = (len[0] << 24) & 0xFF000000
						| (len[1] << 16) & 0xFF0000 | (len[2] << 8) & 0xFF00
						| len[3] & 0xFF;
				size += 4; // CRCエリア

				// 画像データのヘッダーまで来たら処理を終える
				if (Arrays.equals(header, IDAT_SIG)) {
					// A tRNS chunk must come before IDAT in a PNG, so reaching image data means
					// there is no transparency key.
					break;
				}

				if (!Arrays.equals(header, TRNS_SIG)) {
					// Any other chunk is skipped by reading its data and CRC into a throwaway
					// buffer.
					buf = new byte[size];
					in.read(buf);
				} else {
					// 透過色指定
					if (colorType == 2) {
						// For colour type 2 the tRNS data is three 2-byte big-endian samples for
						// red, green and blue; only this case sets ret.
						byte[] rgb = new byte[6];
						readLen = in.read(rgb);
						if (readLen == -1) {
							break;
						}
						int r = (rgb[0] << 8) & 0xFF00 | rgb[1] & 0xFF;
						int g = (rgb[2] << 8) & 0xFF00 | rgb[3] & 0xFF;
						int b = (rgb[4] << 8) & 0xFF00 | rgb[5] & 0xFF;
						// Color rejects components above 255, so a sample that needs 16 bits
						// throws here, the generic catch swallows it, and null is returned.
						ret = new Color(r, g, b);
						break;
					}
				}
			}
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e1) {
			}
		} catch (Exception e) {
			// エラー処理
			if (DEBUG) {
				mLogger.info(e.getStackTrace().toString());
			}
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}

		return ret;
	}

	/**
	 * 拡張子なしのファイル名を取得する
	 * 
	 * @param fileName	ファイル名
	 * @return	拡張子を除いたファイル名
	 */
	public static String getFileNameWithoutExtension(String fileName) {
		// The loop consumes the name dot by dot, adding each dot's offset plus one to pos, so pos
		// ends one past the last dot; for "a.b.png" pos becomes 2 then 4, the final -1 adds
		// nothing, and substring(0, 3) gives "a.b".
		int wkpos = 0;
		int pos = 0;
		String wkstr = fileName;

		while (wkpos > -1) {
			wkpos = wkstr.indexOf(".");
			pos += wkpos + 1;
			wkstr = wkstr.substring(wkpos + 1);
		}

		String ret;
		// With no dot, pos stays 0 and the whole name comes back; a trailing dot is the only thing
		// removed from "a.", giving "a".
		if (pos == 0) {
			ret = fileName;
		} else {
			ret = fileName.substring(0, pos - 1);
		}
		return ret;
	}

	/**
	 * 拡張子を取得する
	 * 
	 * @param fileName	ファイル名
	 * @return 拡張子
	 */
	public static String getFileExtension(String fileName) {
		// Cutting up to each dot in turn leaves only the text after the last dot: "a.b.png" gives
		// "png", "a." gives an empty string, and a name with no dot keeps cnt at 0 and returns "".
		String wkstr = fileName;
		String ret = "";
		int cnt = 0;

		while (wkstr.indexOf(".") > -1) {
			wkstr = wkstr.substring(wkstr.indexOf(".") + 1);
			cnt++;
		}
		if (cnt != 0) {
			ret = wkstr;
		}
		return ret;
	}

	/**
	 * PDFをPNGに変換する
	 * 
	 * @param fileName	ファイル名
	 * @param ext	拡張子
	 * @return	変換後のPNGファイル名
	 * @throws IOException
	 */
	public static String convPdfToPng(String fileName, String ext)
			throws IOException {
		PDDocument pdf = null;
		FileInputStream pdfStream = null;
		String ret = "";

		// The source is read from fileName joined to ext with a dot, while every PNG written below
		// is named from fileName alone.
		pdfStream = new FileInputStream(fileName + "." + ext);

		// pdfを読み込む
		try {
			pdf = PDDocument.load(pdfStream);
		} finally {
			pdfStream.close();
		}

		// ページの取得
		List pages = pdf.getDocumentCatalog().getAllPages();

		// Only the first page is used; an empty page list makes next() throw
		// NoSuchElementException before any image is written.
		Iterator iter = pages.iterator();
		PDPage page = (PDPage) iter.next();

		// ページのイメージを取得
		try {
			// まずはコンバータクラスを使ってみる．画像によっては変換できない場
			// 合もある．

			PDFImageWriter writer = new PDFImageWriter();
			// Renders pages 1 through 1 as PNG with fileName as the output prefix; the next line
			// relies on the writer appending the page number and extension.
			writer.writeImage(pdf, "png", "", 1, 1, fileName);

			ret = fileName + "1.png";

			// ファイルを回転させる
			try {
				// A page with rotation 0 keeps the writer's file and name; any other rotation
				// replaces that file with a rotated copy named fileName + ".png".
				if (page.getRotation().intValue() != 0) {
					String unrotatedName = ret;

					BufferedImage src = ImageIO.read(new File(unrotatedName));
					// ファイルを左に90度まわした時の画像のサイズを指定する。
					BufferedImage dst = new BufferedImage(src.getHeight(), src
							.getWidth(), src.getType());
					// For 90 and 270 the width and height swap, while 180 keeps them, so dst is
					// rebuilt at the source's own size.
					if (page.getRotation().intValue() == 180) {
						// 180度まわした時はサイズが変わらない
						dst = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
					}

					Graphics2D g2 = dst.createGraphics();
					AffineTransform affineTransform = new AffineTransform();
					// Rotating about the origin moves the image into negative coordinates, and the
					// translate, applied after the rotation, shifts it back: at 90 degrees (x, y)
					// maps to (-y, x), so x spans from minus the source height to 0, and
					// translating by that height returns it to 0.
					if (page.getRotation().intValue() == 90) {
						// ファイルを左に90度まわす
						affineTransform.translate(src.getHeight(), 0);
					} else if (page.getRotation().intValue() == 270) {
						// ファイルを左に270度まわす
						affineTransform.translate(0, src.getWidth());
					} else if (page.getRotation().intValue() == 180) {
						// ファイルを左に180度まわす
						affineTransform.translate(src.getWidth(), src.getHeight());
					}
					affineTransform.rotate(Math.toRadians(page.getRotation().intValue()));

					g2.drawImage(src, affineTransform, null);
					g2.dispose();

					ret = fileName + ".png";
					ImageIO.write(dst, "png", new File(ret));

					// 変換前のファイルは消す
					File oldFile = new File(unrotatedName);
					// The unrotated image is deleted only after the rotated one has been written
					// without an exception.
					oldFile.delete();
				}

			} catch (Exception e) {
				// IOException, NullPointerExceptionなど。
				if (DEBUG) {
					mLogger.info(e.getStackTrace().toString());
				}
			}
		} catch (Exception ex) {
			// 失敗したらページから直接イメージを取得してみる
			try {
				// Fallback that renders straight from the page, taken for any exception from the
				// writer path that the inner rotation catch did not swallow.
				BufferedImage src = page.convertToImage();

				// ページのイメージをそのまま書き出す。
				BufferedImage dst = new BufferedImage(src.getWidth(), src
						.getHeight(), src.getType());
				dst.createGraphics().drawImage(src, 0, 0, null);

				ret = fileName + ".png";
				ImageIO.write(dst, "png", new File(ret));
			} catch (IOException ex2) {
				if (DEBUG) {
					mLogger.info(ex2.getStackTrace().toString());
				}

				// Only an IOException from the fallback reaches the caller; the writer's original
				// failure is discarded.
				throw ex2;
			}

		} finally {
			// ファイルのクローズ
			pdf.close();
		}

		// Holds fileName + "1.png" when the writer succeeded without rotation, and fileName +
		// ".png" after a rotation or the fallback.
		return ret;
	}

	/**
	 * 学習者のストロークファイル（宿題時に書き込んだファイル）を調べる<br>
	 * 同じ学習者のファイルはお互いに連動しているとみなして、どれかを保存し<br>
	 * 残りのファイルは読み込み処理をしない
	 * 
	 * @param folder	フォルダ
	 * @param studentNo	学生番号
	 * @return	学習者のストロークファイル名（存在しないときはnull）
	 */
	public static String getStudentStrokeFiles(String folder, String studentNo) {
		// dir.list() returns null when folder is not a directory or cannot be read, which yields
		// null just like finding no match.
		String ret = null;

		File dir = new File(folder);
		String[] strokeFiles = dir.list();
		if (strokeFiles == null) {
			return ret;
		}
		// File.list guarantees no order, so when a student has several matching files the one
		// returned depends on the file system; for student "12", "12_a.stroke" matches while
		// "12_t.stroke" and "123_a.stroke" do not.
		for (int i = 0; i < strokeFiles.length; i++) {
			if (getFileExtension(strokeFiles[i]).equals("stroke")) {
				// The student number is the part before the first "_"; a .stroke name without "_"
				// is skipped.
				if (strokeFiles[i].indexOf("_") != -1 && strokeFiles[i].substring(0, strokeFiles[i].indexOf("_"))
						.equals(studentNo)) {

					// ひとつでいいので、その学習者のストロークファイルが見つかった

					// 送り状は読み込まない
					if (strokeFiles[i].indexOf("_t.stroke") == -1) {
						// Joined with the platform's separator.
						ret = folder + File.separator + strokeFiles[i];
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 画像ファイルのオリジナルサイズを取得する
	 * 
	 * @param filename	ファイル名
	 * @return オリジナルサイズ
	 */
	public static Point getImageOriginalSize(String filename) {
		BufferedImage image = null;
		Point retSize = new Point(0, 0);

		try {
			// An unreadable format gives null, but an IOException gives the initial (0, 0) Point,
			// so callers must handle both.
			image = ImageIO.read(new File(filename));
			if (image == null)
				return null;

			retSize.x = image.getRaster().getWidth();
			retSize.y = image.getRaster().getHeight();

		} catch (IOException ignored) {
		} finally {
			image = null;
		}

		return retSize;
	}

	/**
	 * 背景画像のサイズ（タブレット用：1024×600を最大とし、PNGに出力するサイズ）を計算する
	 * 
	 * @param bgWidth	背景画像のWidth
	 * @param bgHeight	背景画像のHeight
	 * @return	出力サイズ
	 */
	public static Point calcSizeByTabletForPNG(int bgWidth, int bgHeight) {
		int w = 0;
		int h = 0;

		// Tablet画面サイズ：1024*600
		float bgRatio = (float)bgHeight / (float)bgWidth;

		// bgRatio is height over width, so values above 1 mean a portrait image; hrizontalRatio is
		// the landscape area's height over width, and each branch fixes whichever side would
		// overflow first.
		float hrizontalRatio = (float)Define.TABLET_APP_H_HEIGHT / Define.TABLET_APP_H_WIDTH;
		// 848 / 600
		float verticalRatio = 1.4133333F;
		
		// A 600 by 1200 background has ratio 2.0, above verticalRatio, so the height is fixed at
		// TABLET_APP_V_HEIGHT and the width is half of it; a ratio of exactly 1 takes the
		// landscape branch.
		if (bgRatio > 1){
			if (bgRatio < verticalRatio) {
				// 高さの関係でサイズを合わせればいい
				w = Define.TABLET_APP_V_WIDTH;
				h = (int)(w * bgRatio);
			} else {
				// 縦長形はこのサイズでちょうどいい
				h = Define.TABLET_APP_V_HEIGHT;
				w = (int)(h / bgRatio);
			}
		} else {
			// A landscape image taller in proportion than the landscape area reaches its height
			// limit first, so the height is fixed and the width derived; flatter images fix the
			// width instead.
			if (bgRatio > hrizontalRatio) {
				h = Define.TABLET_APP_H_HEIGHT;
				w = (int)(h / bgRatio);
			} else {
				// 横長形はこのサイズでちょうどいい
				// bgRatio: 0.4140625 == 424 / 1024
				w = Define.TABLET_APP_H_WIDTH;
				// The int casts truncate, so the derived side can be up to one pixel short of the
				// exact proportion.
				h = (int)(w * bgRatio);
			}
		}
		
		return new Point(w, h);
		
	}

	/**
	 * 背景画像のサイズ（タブレット用：1024×600を最大とし、画面いっぱいにするサイズ）を計算する
	 * 
	 * @param bgWidth	背景画像のWidth
	 * @param bgHeight	背景画像のHeight
	 * @return	出力サイズ
	 */
	public static Point calcSizeByFull(int bgWidth, int bgHeight) {
		// Dividing both sides by the larger scale factor fits the whole image inside PNG_WIDTH by
		// PNG_HEIGHT with its aspect ratio kept, and it also enlarges small images; an image twice
		// PNG_WIDTH wide and PNG_HEIGHT tall has scale 2 and becomes PNG_WIDTH by half of
		// PNG_HEIGHT.
		float sx = (float)bgWidth / Define.PNG_WIDTH;
		float sy = (float)bgHeight / Define.PNG_HEIGHT;
		float scalef = Math.max(sx, sy);
		
		float new_x = bgWidth / scalef;
		float new_y = bgHeight / scalef;
		
		// Unlike the truncating casts in calcSizeByTabletForPNG, Math.round takes each side to the
		// nearest pixel.
		int w = Math.round(new_x);
		int h = Math.round(new_y);
		
		return new Point(w, h);
	}

	/**
	 * ファイル（もしくはディレクトリ）の有無を確認する
	 * @param fileName
	 * @return	ファイル（もしくはディレクトリ）が存在するか
	 */
	public static boolean fileExists(String fileName){
		
		// A null or empty name returns false without touching the file system; otherwise
		// directories count as existing too.
		if(fileName == null || fileName.length() == 0){
			return false;
		}else{
			File file = new File(fileName);
			return file.exists();
		}
		
	}
	
}
