package jp.zenlara.HomeworkViewer;

import static jp.zenlara.HomeworkViewer.BoardFixture.field;
import static jp.zenlara.HomeworkViewer.BoardFixture.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jp.co.sharp.psnb.hwcanvas.Position;
import jp.co.sharp.strokelibrary.StrokeLibraryExternalInterFace;

import jp.zenlara.HomeworkViewer.utility.Utility;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Printing and saving from the main board's print menu. */
public class PrintSaveTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		new File(IniReadersTest.CONFIG).delete();
	}

	/** Presses the print button, which opens the menu. */
	static Menu menu(MainBoard board) throws ReflectiveOperationException
	{
		select(field(board, "mBtnPrint"));
		Menu menu = field(field(board, "mPrintSaveMenu"), "mMenu");
		menu.setVisible(false);
		return menu;
	}

	/** A copy of the sample share whose fileout folder exists. */
	File shareWithOutput() throws Exception
	{
		File out = new File(BoardFixture.share(mTemp.getRoot()), "out");
		out.mkdir();
		return out;
	}

	/** The save menu's item: 0 PNG, 1 EMF. */
	static void save(MainBoard board, int item) throws ReflectiveOperationException
	{
		select(menu(board).getItem(2).getMenu().getItem(item));
	}

	static void assertNear(Color expected, int argb)
	{
		Color c = new Color(argb);
		assertTrue(c + " is not near " + expected, Math.abs(c.getRed() - expected.getRed()) < 40
				&& Math.abs(c.getGreen() - expected.getGreen()) < 40 && Math.abs(c.getBlue() - expected.getBlue()) < 40);
	}

	@Test
	public void pngHasTheHomeworkTheStrokesAndTheCorrections() throws Exception
	{
		File out = shareWithOutput();
		File root = out.getParentFile();
		BoardFixture.run(board -> save(board, 0));

		// one picture per pupil with strokes, at the homework picture's size
		String[] names = out.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"2_001.png", "2_002.png", "2_003.png", "2_004.png"}, names);
		BufferedImage png = ImageIO.read(new File(out, "2_002.png"));
		assertEquals(512, png.getWidth());
		assertEquals(300, png.getHeight());
		assertNear(new Color(255, 250, 235), png.getRGB(2, 2));
		// strokes are stored at twice the picture's size: the pupil's first point, and the top of
		// the teacher's circle around (750, 165)
		Position first = StrokeLibraryExternalInterFace.readStrokeData(new File(root, "2/1002_20261201.stroke").getPath())
				.get(0).getStroke().getPositionList().get(0);
		assertNear(new Color(0x1E, 0x50, 0xC8), png.getRGB((int)first.getX() / 2, (int)first.getY() / 2));
		assertNear(new Color(0xFB, 0x41, 0x41), png.getRGB(375, 33));
	}

	@Test
	public void emfIsWrittenPerPupil() throws Exception
	{
		File out = shareWithOutput();
		BoardFixture.run(board -> save(board, 1));

		assertEquals(4, out.list().length);
		ByteBuffer emf = ByteBuffer.wrap(Files.readAllBytes(new File(out, "2_001.emf").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// EMR_HEADER, its " EMF" signature, and the file size it gives
		assertEquals(1, emf.getInt(0));
		assertEquals(0x464D4520, emf.getInt(40));
		assertEquals(emf.capacity(), emf.getInt(48));
		assertEquals(512, emf.getInt(16));
		assertTrue(new File(out, "2_004.emf").length() > 0);
		// a file no image reader knows is refused
		assertFalse(new EMFConverter(new File(out, "x.emf").getPath()).outputEMF(new File(out.getParentFile(), "index.ini").getPath()));
	}

	@Test
	public void printToFileMakesOnePagePerPupil() throws Exception
	{
		BoardFixture.share(mTemp.getRoot());
		File pdf = new File("output.pdf");
		pdf.delete();
		BoardFixture.run(board -> {
			Display display = board.getDisplay();
			// GTK's print dialog: the first printer is "Print to File", whose default file is
			// output.pdf in the working directory
			BoardFixture.pressKeys(display, 20, () -> printing(display), SWT.ARROW_DOWN, SWT.CR);
			select(menu(board).getItem(0));
		});
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(4, doc.getNumberOfPages());
		}
	}

	/** The progress dialog of PrintingDialog is there. */
	static boolean printing(Display display)
	{
		for (Shell shell : display.getShells()) {
			if (shell.getText().equals("進捗状況")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pdfHomeworkIsTheBackgroundOfTheOutput() throws Exception
	{
		File out = shareWithOutput();
		File root = out.getParentFile();
		BoardFixture.run(board -> {
			Combo combo = field(board, "mClassCombo");
			combo.select(1);
			select(combo);
			save(board, 0);
		});
		assertEquals(3, out.list().length);
		BufferedImage png = ImageIO.read(new File(out, "3_001.png"));
		assertNear(new Color(255, 250, 235), png.getRGB(2, 2));
		// the page turned into a picture is removed again
		assertArrayEquals(new String[] {"homework.pdf"}, new File(root, "3").list((d, n) -> n.startsWith("homework")));

		// a turned page fills the whole picture
		for (int rotation : new int[] {180, 270}) {
			try (PDDocument doc = PDDocument.load(new File(root, "3/homework.pdf"))) {
				((PDPage)doc.getDocumentCatalog().getAllPages().get(0)).setRotation(rotation);
				doc.save(new File(root, "turned.pdf"));
			}
			png = ImageIO.read(new File(Utility.convPdfToPng(new File(root, "turned").getPath(), "pdf")));
			assertNear(new Color(255, 250, 235), png.getRGB(2, 2));
			assertNear(new Color(255, 250, 235), png.getRGB(png.getWidth() - 3, png.getHeight() - 3));
		}
	}
}
