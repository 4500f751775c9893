package net.sf.dalrevan.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.XMLStreamException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads the XML of DocumentParser into a workbook, which is new or read from a template
 * spreadsheet, and writes the workbook to a stream.
 */
public class DocumentProcessor {
	/**
	 * The spreadsheet formats, named as the user types them.
	 */
	public enum Type {
		xlsx, xls
	}

	private File spreadsheetFile;
	private URL spreadsheetUrl;
	private Type spreadsheetType;

	public void setSpreadsheetFile(File pSpreadsheetFile) {
		spreadsheetFile = pSpreadsheetFile;
	}

	public void setSpreadsheetUrl(URL pSpreadsheetUrl) {
		spreadsheetUrl = pSpreadsheetUrl;
	}

	public void setSpreadsheetType(Type pSpreadsheetType) {
		spreadsheetType = pSpreadsheetType;
	}

	/**
	 * The template, if any, is read as the spreadsheet type, which is xls by default.
	 */
	private Workbook newWorkbook() throws IOException {
		InputStream istream = null;
		if (spreadsheetFile != null) {
			istream = new FileInputStream(spreadsheetFile);
		} else if (spreadsheetUrl != null) {
			istream = spreadsheetUrl.openStream();
		}
		if (istream == null) {
			return spreadsheetType == Type.xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		}
		try {
			return spreadsheetType == Type.xlsx ? new XSSFWorkbook(istream) : new HSSFWorkbook(istream);
		} finally {
			istream.close();
		}
	}

	public void process(Reader pReader, OutputStream pStream) throws IOException, XMLStreamException {
		try (Workbook workbook = newWorkbook()) {
			new DocumentParser().process(workbook, pReader);
			workbook.write(pStream);
		}
	}
}
