/*
 * Fills an Apache POI workbook from an XML document read with StAX. A workbook element holds sheet
 * elements, each naming a sheet, and each sheet holds cell elements whose text becomes a cell
 * value. The public process methods wrap a stream, reader or Source in an XMLStreamReader and pass
 * it to the workbook loop. That loop hands each sheet element to the sheet loop, which reads from
 * the same reader. The sheet loop parses each cell's text by its type attribute, writes it at its
 * position and may copy style and type from another cell, creating sheets, rows and cells that do
 * not yet exist.
 */
package net.sf.dalrevan.poi;

import java.io.InputStream;
import java.io.Reader;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.ws.commons.util.XsDateFormat;
import org.apache.ws.commons.util.XsDateTimeFormat;
import org.apache.ws.commons.util.XsTimeFormat;

public class DocumentParser {
	/**
	 * Namespace URI of the workbook, sheet and cell elements; the attributes below are looked up
	 * without a namespace.
	 */
	public static String NS_URI = "http://namespaces.dalrevan.sf.net/poi/processor/1.0.0";
	/**
	 * XML Schema parsers used when a date or time cell has no format attribute; they are shared by
	 * all instances.
	 */
	private static final XsDateTimeFormat dateTimeFormat = new XsDateTimeFormat();
	private static final XsDateFormat dateFormat = new XsDateFormat();
	private static final XsTimeFormat timeFormat = new XsTimeFormat();
	private static QName QNAME_NAME = new QName("name");
	private static QName QNAME_CLONE = new QName("clone");
	private static QName QNAME_TYPE = new QName("type");
	private static QName QNAME_FORMAT = new QName("format");
	private static QName QNAME_POSITION = new QName("position");
	private static QName QNAME_WORKBOOK = new QName(NS_URI, "workbook");
	private static QName QNAME_SHEET = new QName(NS_URI, "sheet");
	private static QName QNAME_CELL = new QName(NS_URI, "cell");

	/**
	 * Matches the current start element by namespace URI and local name only, so any prefix bound
	 * to NS_URI is accepted.
	 */
	protected boolean isElement(QName pQName, XMLStreamReader pReader) {
		final QName name = pReader.getName();
		return pQName.getNamespaceURI().equals(name.getNamespaceURI()) && pQName.getLocalPart().equals(name.getLocalPart());
	}

	/**
	 * Returns null when the attribute is absent; for the unqualified names above this finds
	 * attributes that have no namespace.
	 */
	private String getAttribute(XMLStreamReader pReader, QName pQName) {
		return pReader.getAttributeValue(pQName.getNamespaceURI(), pQName.getLocalPart());
	}

	/**
	 * Resolves an A1-style position to a cell, creating the row and the cell when missing, so
	 * writing into an empty area works; for example "B3" gives zero-based row 2 and column 1.
	 */
	private Cell getCell(Sheet pSheet, String pPosition) {
		final CellReference cellReference = new CellReference(pPosition);
		Row row = pSheet.getRow(cellReference.getRow());
		if (row == null) {
			row = pSheet.createRow(cellReference.getRow());
		}
		Cell cell = row.getCell(cellReference.getCol());
		if (cell == null) {
			cell = row.createCell(cellReference.getCol());
		}
		return cell;
	}

	/**
	 * Copies style and cell type from the cell at pPosition on the same sheet; if that row or cell
	 * does not exist, nothing is copied. An IllegalStateException from POI is rethrown with both
	 * positions in its message.
	 */
	private void cloneStyle(Sheet pSheet, Cell pCell, String pPosition) {
		final CellReference cloneReference = new CellReference(pPosition);
		final Row cloneRow = pSheet.getRow(cloneReference.getRow());
		if (cloneRow != null) {
			final Cell cloneCell = cloneRow.getCell(cloneReference.getCol());
			if (cloneCell != null) {
				try {
					pCell.setCellStyle(cloneCell.getCellStyle());
					pCell.setCellType(cloneCell.getCellType());
				} catch (IllegalStateException e) {
					throw new IllegalStateException("Clone from " + pPosition + " to " + new CellReference(pCell) + ": " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Without a format specification, the given XML Schema parser is used and its result is cast
	 * to Calendar. With one, the SimpleDateFormat pattern parses the text and the Date goes into a
	 * Calendar in the default time zone, so the pattern "HH:mm" with "08:30" yields 08:30 on the
	 * epoch day in local time.
	 */
	private Calendar getDate(Format pFormat, String pFormatSpecification, String pValue) throws ParseException {
		if (pFormatSpecification == null  ||  pFormatSpecification.length() == 0) {
			return (Calendar) pFormat.parseObject(pValue);
		} else {
			SimpleDateFormat format = new SimpleDateFormat(pFormatSpecification);
			Date date = format.parse(pValue);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal;
		}
	}

	/**
	 * Consumes events up to the end tag of the current sheet, so the caller must have just read
	 * the sheet's start tag. A child other than a cell element fails with IllegalStateException,
	 * and event types not listed below, such as entity references, fail with XMLStreamException.
	 */
	protected void process(Sheet pSheet, XMLStreamReader pReader) throws XMLStreamException {
		while (pReader.hasNext()) {
			final int type = pReader.next();
			switch(type) {
			case XMLStreamConstants.START_ELEMENT: {
				final QName name = pReader.getName();
				if (isElement(QNAME_CELL, pReader)) {
					final String position = getAttribute(pReader, QNAME_POSITION);
					final String clone = getAttribute(pReader, QNAME_CLONE);
					final String cellType = getAttribute(pReader, QNAME_TYPE);
					final String format = getAttribute(pReader, QNAME_FORMAT);
					// getElementText reads the cell's text and also consumes its end tag, so the
					// next END_ELEMENT seen by this loop belongs to the sheet; it fails if the
					// cell contains child elements.
					final String value = pReader.getElementText();
					Cell cell = getCell(pSheet, position);
					// The type attribute selects how the text is parsed, and a missing or unknown
					// type stores the text as a string. Numeric values go through POI's double
					// setter, and each parse failure is reported with the reader's location.
					if ("xs:dateTime".equals(cellType)) {
						try {
							cell.setCellValue(getDate(dateTimeFormat, format, value));
						} catch (ParseException e) {
							throw new XMLStreamException("Failed to parse xs:dateTime value: " + value, pReader.getLocation());
						}
					} else if ("xs:date".equals(cellType)) {
						try {
							cell.setCellValue(getDate(dateFormat, format, value));
						} catch (ParseException e) {
							throw new XMLStreamException("Failed to parse xs:date value: " + value, pReader.getLocation());
						}
					} else if ("xs:time".equals(cellType)) {
						try {
							// XsTimeFormat gives a day in year 2 before Christ, which POI stores as -1,
							// so the time is moved to 1970-01-01, as with a format.
							final Calendar cal = getDate(timeFormat, format, value);
							// The era is reset before the date fields, because setting the year
							// alone would keep the before-Christ era.
							cal.set(Calendar.ERA, GregorianCalendar.AD);
							cal.set(1970, Calendar.JANUARY, 1);
							cell.setCellValue(cal);
						} catch (ParseException e) {
							throw new XMLStreamException("Failed to parse xs:time value: " + value, pReader.getLocation());
						}
					} else if ("xs:int".equals(cellType)) {
						try {
							cell.setCellValue(Integer.parseInt(value));
						} catch (NumberFormatException e) {
							throw new XMLStreamException("Failed to parse xs:int value: " + value, pReader.getLocation());
						}
					} else if ("xs:short".equals(cellType)) {
						try {
							cell.setCellValue(Short.parseShort(value));
						} catch (NumberFormatException e) {
							throw new XMLStreamException("Failed to parse xs:short value: " + value, pReader.getLocation());
						}
					} else if ("xs:byte".equals(cellType)) {
						try {
							cell.setCellValue(Byte.parseByte(value));
						} catch (NumberFormatException e) {
							throw new XMLStreamException("Failed to parse xs:byte value: " + value, pReader.getLocation());
						}
					} else if ("xs:long".equals(cellType)) {
						try {
							cell.setCellValue(Long.parseLong(value));
						} catch (NumberFormatException e) {
							throw new XMLStreamException("Failed to parse xs:long value: " + value, pReader.getLocation());
						}
					} else if ("xs:float".equals(cellType)) {
						try {
							cell.setCellValue(Float.parseFloat(value));
						} catch (NumberFormatException e) {
							throw new XMLStreamException("Failed to parse xs:float value: " + value, pReader.getLocation());
						}
					} else if ("xs:double".equals(cellType)) {
						try {
							cell.setCellValue(Double.parseDouble(value));
						} catch (NumberFormatException e) {
							throw new XMLStreamException("Failed to parse xs:double value: " + value, pReader.getLocation());
						}
					} else {
						cell.setCellValue(value);
					}
					// Cloning runs after the value is written, so the copied style and type apply
					// to the new value; an empty clone attribute is ignored.
					if (clone != null  &&  clone.length() > 0) {
						cloneStyle(pSheet, cell, clone);
					}
				} else {
					throw new IllegalStateException("Unexpected element: " + name + ", expected " + QNAME_CELL);
				}
				break;
			}
			case XMLStreamConstants.END_ELEMENT: {
				// End of the sheet element
				return;
			}
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.COMMENT:
			case XMLStreamConstants.SPACE:
			case XMLStreamConstants.START_DOCUMENT:
			case XMLStreamConstants.END_DOCUMENT:
			case XMLStreamConstants.CDATA:
				break;
			default:
				throw new XMLStreamException("Invalid event type: " + type);
			}
		}
	}

	/**
	 * Walks the whole document. The workbook start tag is accepted without further checks, each
	 * sheet element is matched by its name attribute to an existing or new sheet and filled by the
	 * sheet loop, and any other element raises IllegalStateException. Several sheet elements with
	 * the same name write into the same sheet.
	 */
	public void process(Workbook pWorkbook, XMLStreamReader pReader) throws XMLStreamException {
		while (pReader.hasNext()) {
			final int type = pReader.next();
			switch(type) {
			case XMLStreamConstants.START_ELEMENT: {
				final QName name = pReader.getName();
				if (isElement(QNAME_WORKBOOK, pReader)) {
					// Starting element, do nothing
				} else if (isElement(QNAME_SHEET, pReader)) {
					final String sheetName = getAttribute(pReader, QNAME_NAME);
					if (sheetName == null) {
						throw new XMLStreamException("Missing attribute: workbook/sheet/@name", pReader.getLocation());
					}
					Sheet sheet = pWorkbook.getSheet(sheetName);
					if (sheet == null) {
						sheet = pWorkbook.createSheet(sheetName);
					}
					process(sheet, pReader);
				} else {
					throw new IllegalStateException("Unexpected element: " + name + ", expected " + QNAME_WORKBOOK);
				}
				break;
			}
			case XMLStreamConstants.END_ELEMENT:
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.COMMENT:
			case XMLStreamConstants.SPACE:
			case XMLStreamConstants.START_DOCUMENT:
			case XMLStreamConstants.END_DOCUMENT:
			case XMLStreamConstants.ENTITY_REFERENCE:
			case XMLStreamConstants.DTD:
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.NOTATION_DECLARATION:
			case XMLStreamConstants.ENTITY_DECLARATION:
				break;
			default:
				throw new XMLStreamException("Invalid event type: " + type);
			}
		}
	}

	public void process(Workbook pWorkbook, InputStream pStream) throws XMLStreamException {
		process(pWorkbook, new StreamSource(pStream));
	}

	public void process(Workbook pWorkbook, Reader pReader) throws XMLStreamException {
		process(pWorkbook, new StreamSource(pReader));
	}

	/**
	 * Creates a new StAX factory on each call and parses the whole source into the workbook before
	 * returning.
	 */
	public void process(Workbook pWorkbook, Source pSource) throws XMLStreamException {
		final XMLInputFactory factory = XMLInputFactory.newInstance();
		// Do not resolve external entities
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		final XMLStreamReader reader = factory.createXMLStreamReader(pSource);
		process(pWorkbook, reader);
	}
}
