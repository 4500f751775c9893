/*
 * Tests DocumentParser by wrapping XML snippets in a namespaced workbook root and parsing them
 * into an HSSFWorkbook. The tests cover numeric, text, date and time cells with and without
 * formats, failure messages for values that cannot be parsed, exceptions for misplaced elements,
 * reuse of a repeated sheet name, and cloning another cell's style and type.
 */
package net.sf.dalrevan.poi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.time.LocalDateTime;

import javax.xml.stream.XMLStreamException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

class DocumentParserTest {
	/**
	 * JUnit Jupiter creates a new instance for each test method, so every test starts with an
	 * empty workbook.
	 */
	private final Workbook workbook = new HSSFWorkbook();

	private void parse(String pXml) throws XMLStreamException {
		// The prefix w is bound to DocumentParser.NS_URI, so the snippets must use w: for their
		// elements.
		new DocumentParser().process(workbook, new StringReader("<w:workbook xmlns:w='" + DocumentParser.NS_URI + "'>" + pXml + "</w:workbook>"));
	}

	private Row row(String pCells) throws XMLStreamException {
		parse("<w:sheet name='S'>" + pCells + "</w:sheet>");
		// This returns row index 0, so the tests place their cells in row 1, such as A1 to G1.
		return workbook.getSheet("S").getRow(0);
	}

	private static String cell(String pPosition, String pType, String pValue) {
		return "<w:cell position='" + pPosition + "' type='" + pType + "'>" + pValue + "</w:cell>";
	}

	@Test
	void storesNumbersAndText() throws Exception {
		// G1 has no type, so it is stored as text with its surrounding spaces kept. D1 exceeds the
		// int range, so it exercises xs:long.
		final Row row = row(cell("A1", "xs:int", "-7") + cell("B1", "xs:short", "300") + cell("C1", "xs:byte", "100")
				+ cell("D1", "xs:long", "9000000000") + cell("E1", "xs:float", "0.5") + cell("F1", "xs:double", "1.25")
				+ "<w:cell position='G1'> 42 </w:cell>");
		final double[] numbers = { -7, 300, 100, 9000000000d, 0.5, 1.25 };
		for (int i = 0;  i < numbers.length;  i++) {
			assertEquals(numbers[i], row.getCell(i).getNumericCellValue());
		}
		assertEquals(CellType.STRING, row.getCell(6).getCellType());
		assertEquals(" 42 ", row.getCell(6).getStringCellValue());
	}

	@Test
	void storesDatesAndTimes() throws Exception {
		final Row row = row(cell("A1", "xs:dateTime", "2026-01-31T10:30:00") + cell("B1", "xs:date", "2026-01-31")
				+ cell("C1", "xs:time", "10:11:12")
				+ "<w:cell position='D1' type='xs:dateTime' format='dd.MM.yyyy HH:mm'>31.01.2026 10:30</w:cell>"
				+ "<w:cell position='E1' type='xs:date' format='dd.MM.yyyy'>31.01.2026</w:cell>"
				+ "<w:cell position='F1' type='xs:time' format='HH:mm'>10:30</w:cell>");
		assertEquals(LocalDateTime.of(2026, 1, 31, 10, 30), row.getCell(0).getLocalDateTimeCellValue());
		// A date-only value reads back as midnight.
		assertEquals(LocalDateTime.of(2026, 1, 31, 0, 0), row.getCell(1).getLocalDateTimeCellValue());
		// A time is stored as a fraction of a day: 10:11:12 is 36672 s / 86400 ≈ 0.424444. The % 1
		// keeps only that fraction.
		assertEquals(0.424444, row.getCell(2).getNumericCellValue() % 1, 0.000001);
		assertEquals(LocalDateTime.of(2026, 1, 31, 10, 30), row.getCell(3).getLocalDateTimeCellValue());
		assertEquals(LocalDateTime.of(2026, 1, 31, 0, 0), row.getCell(4).getLocalDateTimeCellValue());
		// 10:30 is 37800 s / 86400 = 0.4375.
		assertEquals(0.4375, row.getCell(5).getNumericCellValue() % 1, 0.000001);
	}

	@Test
	void rejectsValuesThatDoNotParse() {
		// 200 exceeds the byte maximum of 127, "ten" is not a number, and the date is given
		// without a format in a non-ISO form.
		final String[][] cells = { { "xs:byte", "200" }, { "xs:int", "ten" }, { "xs:date", "31.01.2026" } };
		for (String[] c : cells) {
			final XMLStreamException e = assertThrows(XMLStreamException.class, () -> row(cell("A1", c[0], c[1])));
			// The message is also passed as the failure message, so a mismatch shows the actual
			// text.
			assertTrue(e.getMessage().contains("Failed to parse " + c[0] + " value: " + c[1]), e.getMessage());
		}
	}

	@Test
	void rejectsMisplacedElements() {
		// A sheet without a name fails as XML, a row inside a sheet and a cell directly under the
		// workbook fail as state errors.
		assertThrows(XMLStreamException.class, () -> parse("<w:sheet/>"));
		assertThrows(IllegalStateException.class, () -> row("<w:row/>"));
		assertThrows(IllegalStateException.class, () -> parse("<w:cell position='A1'/>"));
	}

	@Test
	void reusesSheetNamedTwice() throws Exception {
		// The second sheet element named S writes into the existing sheet instead of adding
		// another.
		parse("<w:sheet name='S'><w:cell position='A1'>a</w:cell></w:sheet><w:sheet name='S'><w:cell position='B1'>b</w:cell></w:sheet>");
		assertEquals(1, workbook.getNumberOfSheets());
		assertEquals("a", workbook.getSheet("S").getRow(0).getCell(0).getStringCellValue());
		assertEquals("b", workbook.getSheet("S").getRow(0).getCell(1).getStringCellValue());
	}

	@Test
	void clonesStyleAndType() throws Exception {
		// The sheet is created before parsing, so row() fills this existing sheet. A1 holds styled
		// text and B1 holds a number.
		final Sheet sheet = workbook.createSheet("S");
		final CellStyle style = workbook.createCellStyle();
		sheet.createRow(0).createCell(0).setCellValue("text");
		sheet.getRow(0).getCell(0).setCellStyle(style);
		sheet.getRow(0).createCell(1).setCellValue(1);
		// C1 takes A1's style and its string type, so "5" is stored as text despite xs:int. Z9
		// does not exist, so D1 keeps its text.
		final Row row = row("<w:cell position='C1' type='xs:int' clone='A1'>5</w:cell><w:cell position='D1' clone='Z9'>kept</w:cell>");
		assertEquals(style.getIndex(), row.getCell(2).getCellStyle().getIndex());
		assertEquals("5", row.getCell(2).getStringCellValue());
		assertEquals("kept", row.getCell(3).getStringCellValue());
		// Cloning numeric B1 onto the text value "x" fails, and the message names both positions.
		final IllegalStateException e = assertThrows(IllegalStateException.class, () -> row("<w:cell position='E1' clone='B1'>x</w:cell>"));
		assertTrue(e.getMessage().startsWith("Clone from B1 to ") && e.getMessage().contains("E1"), e.getMessage());
	}
}
