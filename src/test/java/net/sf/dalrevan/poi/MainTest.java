/*
 * Runs the tool's main with a test's own options plus the fixed template and output arguments,
 * writing into a temporary directory, then reads the file back with WorkbookFactory. The tests
 * cover a new xls by default, xlsx on request, and filling a template given by file or by URL,
 * where existing sheets and cells survive. They also check the UsageException messages from
 * parseArguments.
 */
package net.sf.dalrevan.poi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.dalrevan.groovy.Main.UsageException;

/**
 * Runs the tool on examples/report.xml as a user does, and reads the spreadsheet back.
 */
class MainTest {
	/**
	 * JUnit supplies a new temporary directory and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	private Workbook run(String pOutputFile, String... pArgs) throws Exception {
		final List<String> args = new ArrayList<String>(Arrays.asList(pArgs));
		// The path examples/report.xml is relative, so the tests depend on the working directory
		// being the project root.
		args.addAll(Arrays.asList("-templateFile", "examples/report.xml", "-outputFile", dir.resolve(pOutputFile).toString()));
		Main.main(args.toArray(new String[0]));
		// WorkbookFactory detects the format from the file's content, so the returned class shows
		// what was written. Callers close the workbook.
		return WorkbookFactory.create(dir.resolve(pOutputFile).toFile());
	}

	/**
	 * A template spreadsheet with the example's sheet, holding another cell, and a second sheet.
	 */
	private File template() throws Exception {
		final File file = dir.resolve("template.xls").toFile();
		// The template is always an HSSF (xls) file holding a Report sheet with "kept" in F1 and
		// an empty Other sheet.
		try (Workbook workbook = new HSSFWorkbook(); OutputStream ostream = new FileOutputStream(file)) {
			workbook.createSheet("Report").createRow(0).createCell(5).setCellValue("kept");
			workbook.createSheet("Other");
			workbook.write(ostream);
		}
		return file;
	}

	private void assertFilled(Workbook pWorkbook) {
		// Exactly two sheets means filling added no sheet. F1 shows that existing cells survive,
		// and A2 shows the example's data arrived.
		assertEquals(2, pWorkbook.getNumberOfSheets());
		assertEquals("kept", pWorkbook.getSheet("Report").getRow(0).getCell(5).getStringCellValue());
		assertEquals("APPLES", pWorkbook.getSheet("Report").getRow(1).getCell(0).getStringCellValue());
		assertEquals("Other", pWorkbook.getSheetName(1));
	}

	@Test
	void writesNewXls() throws Exception {
		try (Workbook workbook = run("report.xls")) {
			assertInstanceOf(HSSFWorkbook.class, workbook);
			final Row row = workbook.getSheet("Report").getRow(2);
			assertEquals(CellType.STRING, row.getCell(0).getCellType());
			assertEquals("PEARS", row.getCell(0).getStringCellValue());
			assertEquals(50, row.getCell(1).getNumericCellValue());
			assertEquals(12.5, row.getCell(2).getNumericCellValue());
			// The date cell reads back as midnight of that day.
			assertEquals(LocalDateTime.of(2026, 1, 2, 0, 0), row.getCell(3).getLocalDateTimeCellValue());
		}
	}

	@Test
	void writesNewXlsx() throws Exception {
		// writesNewXls passes no type and expects HSSF, so xls is the default.
		try (Workbook workbook = run("report.xlsx", "-spreadsheetType", "xlsx")) {
			assertInstanceOf(XSSFWorkbook.class, workbook);
			assertEquals(6, workbook.getSheet("Report").getRow(3).getCell(2).getNumericCellValue());
		}
	}

	@Test
	void fillsSpreadsheetFile() throws Exception {
		try (Workbook workbook = run("filled.xls", "-spreadsheetFile", template().getPath())) {
			assertFilled(workbook);
		}
	}

	@Test
	void fillsSpreadsheetUrl() throws Exception {
		// The file URL of the same template must give the same result as -spreadsheetFile.
		try (Workbook workbook = run("filled.xls", "-spreadsheetUrl", template().toURI().toURL().toString())) {
			assertFilled(workbook);
		}
	}

	private void assertUsageError(String pMessage, String... pArgs) {
		// parseArguments is called directly, so only the thrown message is checked and nothing is
		// rendered.
		assertEquals(pMessage, assertThrows(UsageException.class, () -> new Main().parseArguments(pArgs)).getMessage());
	}

	@Test
	void reportsUsageErrors() throws Exception {
		final String template = template().getPath();
		assertUsageError("The options spreadsheetFile and spreadsheetUrl are mutually exclusive.",
				"-spreadsheetFile", template, "-spreadsheetUrl", "file:" + template);
		assertUsageError("Invalid spreadsheet type: csv", "-spreadsheetType", "csv");
		// -templateType is not accepted here and counts as unknown.
		assertUsageError("Unknown option: -templateType", "-templateType", "xml");
		// Only -templateFile is given, so the required check after parsing reports -outputFile.
		assertUsageError("Missing required option: -outputFile", "-templateFile", "examples/report.xml");
	}
}
