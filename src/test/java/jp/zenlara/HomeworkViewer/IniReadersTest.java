/*
 * Writes ini files with a chosen encoding and an optional byte order mark, then checks what
 * ConfigIni, ClassNameIni and ReadHomeworkIni read from them. writeIni is shared with the board
 * tests, which use it for the config file in the working directory. ConfigIni and ReadHomeworkIni
 * are reached through getInstance, so tearDown disposes both and deletes the config file, keeping
 * one test's state out of the next.
 */
package jp.zenlara.HomeworkViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The readers that the start rests on, on ini files written here. */
public class IniReadersTest
{
	/** ConfigIni reads this name in the working directory */
	static final String CONFIG = "HomeworkViewer.ini";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Parent folders are created first, so nested paths such as 4/lesson.ini can be written. Line
	 * ends become CRLF before encoding, and the three mark bytes go ahead of the text, so the
	 * reader has to skip them itself.
	 */
	static void writeIni(File file, String text, String charCode, boolean bom) throws IOException
	{
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (bom) {
				out.write(new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF});
			}
			out.write(text.replace("\n", "\r\n").getBytes(Charset.forName(charCode)));
		}
	}

	/**
	 * Runs after every test, including failed ones, so no instance or config file survives into
	 * the next test.
	 */
	@After
	public void tearDown()
	{
		ConfigIni.dispose();
		ReadHomeworkIni.dispose();
		new File(CONFIG).delete();
	}

	@Test
	public void configIniInUtf8WithBom() throws IOException
	{
		writeIni(new File(CONFIG), "HomeworkPath=/共有/宿題\n[bord]\nunitmax=6X4\ninterval=3\ncanvasmode=ON\n[config]\nfileout=/出力\n", "UTF-8", true);
		ConfigIni ini = ConfigIni.getInstance();
		assertTrue(ini.configIniExists());
		assertTrue(ini.containsBOM());
		assertTrue(ini.loadIniFile("UTF-8"));
		// the mark must not become part of the first key
		assertEquals("/共有/宿題", ini.getHomeworkPath());
		// "6X4" with a capital X still splits into 6 columns and 4 rows.
		assertEquals(6, ini.getColumnRow(ConfigIni.INI_COLUMN));
		assertEquals(4, ini.getColumnRow(ConfigIni.INI_ROW));
		assertEquals(3, ini.getInterval());
		assertTrue(ini.isCanvasMode());
		assertEquals("/出力", ini.getFileOut());
	}

	@Test
	public void configIniInMs932WithoutUnitmax() throws IOException
	{
		writeIni(new File(CONFIG), "HomeworkPath=C:/宿題\n[bord]\ncanvasmode=OFF\n", "MS932", false);
		ConfigIni ini = ConfigIni.getInstance();
		assertFalse(ini.containsBOM());
		assertTrue(ini.loadIniFile("MS932"));
		assertEquals("C:/宿題", ini.getHomeworkPath());
		// With no unitmax line, both columns and rows default to 5.
		assertEquals(5, ini.getColumnRow(ConfigIni.INI_COLUMN));
		assertEquals(5, ini.getColumnRow(ConfigIni.INI_ROW));
		assertFalse(ini.isCanvasMode());
		// A file without a [config] section gives null rather than an empty string.
		assertNull(ini.getFileOut());
	}

	@Test
	public void classNamesInFileOrderUpToMax() throws IOException
	{
		String home = mTemp.getRoot().getPath();
		writeIni(new File(home, "classname.ini"), "[Class]\n3=3組\n1=1\t組\nmax=2\n2=2組\n", "MS932", false);
		ClassNameIni cni = new ClassNameIni();
		assertTrue(cni.classNameIniExists(home));
		assertFalse(cni.indexIniContainsBOM(home));
		// max=2 counts entries by their place in the file, not by key. Keys 3 and 1 are taken and
		// key 2 is never read, and the TAB inside "1\t組" is gone from the name.
		assertEquals(Arrays.asList("3組", "1組"), cni.getClassNameList(home, "MS932"));
		// A folder with no classname.ini gives null rather than an empty list.
		assertNull(new ClassNameIni().getClassNameList(home + "/none", "MS932"));
	}

	@Test
	public void homeworkFoldersOfClassUpToMax() throws IOException
	{
		String home = mTemp.getRoot().getPath();
		writeIni(new File(home, "index.ini"), "[Class]\nmax=2\n5=1組\tさんすう\n2=2組\tこくご\n7=1組\tこくご\n9=1組\tずこう\n", "UTF-8", true);
		ReadHomeworkIni rni = ReadHomeworkIni.getInstance();
		assertTrue(rni.IndexIniExists(home));
		assertTrue(rni.indexIniContainsBOM(home));
		// Only entries whose class part is 1組 are taken, in file order. The cap counts taken
		// entries, so 5 and 7 fill max=2 and 9 is left out.
		ArrayList<ClassHomework> list = rni.getHomeworkFolderList(0, home, "1組", "UTF-8");
		assertEquals(2, list.size());
		assertEquals("5", list.get(0).getFolderNumber());
		// The homework name joins the class part and the title without the TAB.
		assertEquals("1組さんすう", list.get(0).getHomeworkName());
		assertEquals("7", list.get(1).getFolderNumber());
		// the cap counts every class read through this instance
		assertNull(rni.getHomeworkFolderList(1, home, "2組", "UTF-8"));
	}

	@Test
	public void lessonWithoutDateTakesTheFileDate() throws IOException
	{
		String home = mTemp.getRoot().getPath();
		File lesson = new File(home, "4/lesson.ini");
		writeIni(lesson, "[Class]\nmax=2\ncoment=たしざん\nhomework=sheet.png\n[Member]\n3=303\t上田\n1=301\t青木\n2=302\t伊藤\n", "MS932", false);
		new File(home, "4/301_a.stroke").createNewFile();
		ReadHomeworkIni rni = ReadHomeworkIni.getInstance();
		assertTrue(rni.LessonIniExists(home + File.separator + "4"));
		Homework homework = rni.getHomework("1組", home, "4", "MS932");

		// The expected date is the file's creation time as yyyyMMdd: the first ten characters of
		// the ISO instant with the dashes removed.
		String fileDate = Files.readAttributes(lesson.toPath(), BasicFileAttributes.class).creationTime().toString().substring(0, 10).replace("-", "");
		assertEquals(fileDate, homework.getHomeworkDate());
		assertEquals("たしざん", homework.getHomeworkComment());
		// The data file path is the lesson folder joined with the homework= value.
		assertEquals(home + File.separator + "4" + File.separator + "sheet.png", homework.getHomeworkDataFile());
		// max=2 takes the first two members in file order, then they are sorted by number
		assertEquals(2, homework.getStudentList().size());
		Student first = homework.getStudentList().get(0);
		assertEquals(1, first.getID());
		assertEquals(301, first.getStudentID());
		// The name joins the class, the member's number and "番", then a line break and the name
		// after the TAB.
		assertEquals("1組1番\n青木", first.getName());
		// Only member 301 has a stroke file, the one created above, so only its path is filled in.
		assertEquals(home + File.separator + "4" + File.separator + "301_a.stroke", first.getStrokeFile());
		assertEquals(3, homework.getStudentList().get(1).getID());
		// The second member has no stroke file in the folder, so the path is null.
		assertNull(homework.getStudentList().get(1).getStrokeFile());
	}
}
