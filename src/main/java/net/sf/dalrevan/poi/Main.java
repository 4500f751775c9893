/*
 * Command-line entry that runs the inherited Groovy template tool and collects its text output in
 * memory. That text is then passed as XML to DocumentProcessor, which writes the spreadsheet to
 * the output file. Options for a template spreadsheet file, URL and type are added to the
 * inherited ones, and the template type is fixed to xml.
 */
package net.sf.dalrevan.poi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class Main extends net.sf.dalrevan.groovy.Main {
	private File spreadsheetFile;
	private URL spreadsheetUrl;
	private DocumentProcessor.Type spreadsheetType;
	/**
	 * Buffer returned by getOutputWriter; run reads its contents once the inherited run has
	 * finished.
	 */
	private StringWriter sw = new StringWriter();

	public File getSpreadsheetFile() {
		return spreadsheetFile;
	}

	public void setSpreadsheetFile(File pSpreadsheetFile) {
		spreadsheetFile = pSpreadsheetFile;
	}

	public URL getSpreadsheetUrl() {
		return spreadsheetUrl;
	}

	public void setSpreadsheetUrl(URL pSpreadsheetUrl) {
		spreadsheetUrl = pSpreadsheetUrl;
	}

	public DocumentProcessor.Type getSpreadsheetType() {
		return spreadsheetType;
	}

	public void setSpreadsheetType(DocumentProcessor.Type pSpreadsheetType) {
		spreadsheetType = pSpreadsheetType;
	}

	@Override
	public List<Opt> getOptions() {
		List<Opt> options = super.getOptions();
		Iterator<Opt> iter = options.iterator();
		while (iter.hasNext()) {
			Opt opt = iter.next();
			// The templateType option is removed from the offered list and given the value xml, so
			// the user cannot pick another template type.
			if ("templateType".equals(opt.getName())) {
				iter.remove();
				((StringOpt) opt).setValue("xml");
			}
		}
		// Of spreadsheetFile and spreadsheetUrl, whichever is set second is rejected, so at most
		// one template source reaches the processor.
		options.add(new FileOpt("spreadsheetFile", "Spreadsheet file", "Spreadsheet file to use as a template", false, true) {
			public void setValue(File pFile) {
				if (getSpreadsheetUrl() != null) {
					throw new UsageException("The options spreadsheetFile and spreadsheetUrl are mutually exclusive.");
				}
				setSpreadsheetFile(pFile);
			}
		});
		options.add(new URLOpt("spreadsheetUrl", "Spreadsheet URL", "Spreadsheet URL to use as a template", false) {
			public void setValue(URL pURL) {
				if (getSpreadsheetFile() != null) {
					throw new UsageException("The options spreadsheetFile and spreadsheetUrl are mutually exclusive.");
				}
				setSpreadsheetUrl(pURL);
			}
		});
		options.add(new StringOpt("spreadsheetType", "Spreadsheet type", "Spreadsheet type to use: xlsx|xls (default)", false) {
			@Override
			public void setValue(String pValue) {
				// valueOf needs the exact name of an enum constant, so case must match; any
				// failure, including a null value, becomes a UsageException.
				DocumentProcessor.Type type;
				try {
					type = DocumentProcessor.Type.valueOf(pValue);
				} catch (Exception e) {
					throw new UsageException("Invalid spreadsheet type: " + pValue);
				}
				setSpreadsheetType(type);
			}
		});
		return options;
	}

	protected Writer getOutputWriter() throws IOException {
		return sw;
	}

	@Override
	public void run() throws Exception {
		// The output file is opened only after the inherited run has completed; a spreadsheet type
		// that was never given is passed on as null.
		super.run();
		OutputStream ostream = null;
		try {
			final String s = sw.toString();
			ostream = new FileOutputStream(getOutputFile());
			ostream = new BufferedOutputStream(ostream);
			final DocumentProcessor processor = new DocumentProcessor();
			processor.setSpreadsheetFile(getSpreadsheetFile());
			processor.setSpreadsheetUrl(getSpreadsheetUrl());
			processor.setSpreadsheetType(getSpreadsheetType());
			processor.process(new StringReader(s), ostream);
			// Closing inside the try lets a close failure propagate, while the finally block
			// closes quietly only when an earlier step failed.
			ostream.close();
			ostream = null;
		} finally {
			if (ostream != null) {
				try { ostream.close(); } catch (Throwable t) {}
			}
		}
	}

	public static void main(String[] pArgs) throws Exception {
		net.sf.dalrevan.groovy.Main.main(new Main(), pArgs);
	}
}
