/*
 * Renders a Groovy template file into an output file, configured from "-name value" command line
 * pairs. parseArguments matches each name against the Opt list from getOptions; each Opt converts
 * its text and, through an anonymous subclass, stores the result in this instance's fields. main
 * runs parseArguments and then run, which needs the file fields already set. On a UsageException,
 * main prints the message and usage and exits with status 1, so run is never reached. run picks an
 * XML or simple engine by templateType and writes the template, rendered with an empty binding, to
 * getOutputWriter.
 */
package net.sf.dalrevan.groovy;

import groovy.lang.Closure;
import groovy.text.SimpleTemplateEngine;
import groovy.text.TemplateEngine;
import groovy.text.XmlTemplateEngine;
import groovy.xml.XmlNodePrinter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command line tool, which renders a Groovy template into an output file. Arguments are given
 * as "-name value" pairs, one for each option in {@link #getOptions()}.
 */
public class Main {
	/**
	 * Thrown for invalid arguments: main prints the message and the usage.
	 */
	public static class UsageException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public UsageException(String pMessage) {
			super(pMessage);
		}
	}

	/**
	 * A command line option, which turns its argument's text into its type and calls setValue.
	 */
	public abstract static class Opt {
		/**
		 * parseArguments and main read these fields directly, which the enclosing class may do.
		 * label and description are used only in the usage text.
		 */
		private final String name, label, description;
		private final boolean required;

		protected Opt(String pName, String pLabel, String pDescription, boolean pRequired) {
			name = pName;
			label = pLabel;
			description = pDescription;
			required = pRequired;
		}

		public String getName() {
			return name;
		}

		/**
		 * Converts the argument text, throws UsageException for a bad value, and hands the result
		 * to the subclass's setValue.
		 */
		protected abstract void parse(String pValue);
	}

	public abstract static class StringOpt extends Opt {
		public StringOpt(String pName, String pLabel, String pDescription, boolean pRequired) {
			super(pName, pLabel, pDescription, pRequired);
		}

		public abstract void setValue(String pValue);

		protected void parse(String pValue) {
			setValue(pValue);
		}
	}

	public abstract static class FileOpt extends Opt {
		private final boolean mustExist;

		public FileOpt(String pName, String pLabel, String pDescription, boolean pRequired, boolean pMustExist) {
			super(pName, pLabel, pDescription, pRequired);
			mustExist = pMustExist;
		}

		public abstract void setValue(File pFile);

		protected void parse(String pValue) {
			final File file = new File(pValue);
			// isFile is false for a directory as well as for a missing path, so both are rejected.
			// With mustExist false, a path that does not exist is passed on unchecked.
			if (mustExist  &&  !file.isFile()) {
				throw new UsageException("File not found: " + pValue);
			}
			setValue(file);
		}
	}

	public abstract static class URLOpt extends Opt {
		public URLOpt(String pName, String pLabel, String pDescription, boolean pRequired) {
			super(pName, pLabel, pDescription, pRequired);
		}

		public abstract void setValue(URL pURL);

		protected void parse(String pValue) {
			try {
				// The URL constructor checks syntax only; nothing is opened here.
				setValue(new URL(pValue));
			} catch (MalformedURLException e) {
				throw new UsageException("Invalid URL: " + pValue);
			}
		}
	}

	private File templateFile;
	private File outputFile;
	/**
	 * Stays "simple" when -templateType is absent, because that option is not required.
	 */
	private String templateType = "simple";

	public File getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(File pTemplateFile) {
		templateFile = pTemplateFile;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File pOutputFile) {
		outputFile = pOutputFile;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String pTemplateType) {
		templateType = pTemplateType;
	}

	/**
	 * Each call builds new Opt objects. parseArguments keeps one list for both matching and the
	 * required check, since a HashSet of Opt compares by identity.
	 */
	public List<Opt> getOptions() {
		final List<Opt> options = new ArrayList<Opt>();
		options.add(new FileOpt("templateFile", "Template file", "Groovy template to render", true, true) {
			public void setValue(File pFile) {
				setTemplateFile(pFile);
			}
		});
		options.add(new FileOpt("outputFile", "Output file", "File to write", true, false) {
			public void setValue(File pFile) {
				setOutputFile(pFile);
			}
		});
		options.add(new StringOpt("templateType", "Template type", "Template engine to use: xml|simple (default)", false) {
			@Override
			public void setValue(String pValue) {
				// The value is checked before the field is set, so a rejected value leaves
				// templateType unchanged.
				if (!"xml".equals(pValue)  &&  !"simple".equals(pValue)) {
					throw new UsageException("Invalid template type: " + pValue);
				}
				setTemplateType(pValue);
			}
		});
		return options;
	}

	protected Writer getOutputWriter() throws IOException {
		// With no open options, the file is created or truncated and written as UTF-8.
		return Files.newBufferedWriter(getOutputFile().toPath());
	}

	public void run() throws Exception {
		final TemplateEngine engine;
		// The setter does not validate, so any value other than "xml" selects
		// SimpleTemplateEngine.
		if ("xml".equals(getTemplateType())) {
			final XmlTemplateEngine xmlEngine = new XmlTemplateEngine();
			// Keeps each element's text inline, so that a cell's value is not surrounded by
			// indentation.
			xmlEngine.setConfigurePrinter(new Closure<Object>(this) {
				private static final long serialVersionUID = 1L;

				public Object doCall(XmlNodePrinter pPrinter) {
					pPrinter.setPreserveWhitespace(true);
					return null;
				}
			});
			engine = xmlEngine;
		} else {
			engine = new SimpleTemplateEngine();
		}
		// Both are closed in reverse order. Closing the writer flushes its buffer; without that,
		// output could be lost. The template is read as UTF-8.
		try (Reader reader = Files.newBufferedReader(getTemplateFile().toPath());
				Writer writer = getOutputWriter()) {
			// The binding is empty, so the template receives no variables from the tool.
			engine.createTemplate(reader).make(new HashMap<String, Object>()).writeTo(writer);
		}
	}

	/**
	 * Reads "-name value" pairs into the options of this instance.
	 */
	public void parseArguments(String[] pArgs) {
		final List<Opt> options = getOptions();
		final Set<Opt> given = new HashSet<Opt>();
		// Arguments are consumed in pairs. For {"-outputFile", "o", "-templateFile"}, i reaches 2,
		// the option matches, and i + 1 equals the length of 3, so the value is reported missing.
		for (int i = 0;  i < pArgs.length;  i += 2) {
			Opt option = null;
			for (Opt opt : options) {
				if (("-" + opt.name).equals(pArgs[i])) {
					option = opt;
				}
			}
			if (option == null) {
				throw new UsageException("Unknown option: " + pArgs[i]);
			}
			if (i + 1 == pArgs.length) {
				throw new UsageException("Missing value for option: " + pArgs[i]);
			}
			// An option given twice is parsed twice; the later value wins, and the set holds it
			// once.
			option.parse(pArgs[i + 1]);
			given.add(option);
		}
		// The check runs after all pairs, so the order of the options does not matter.
		for (Opt opt : options) {
			if (opt.required  &&  !given.contains(opt)) {
				throw new UsageException("Missing required option: -" + opt.name);
			}
		}
	}

	/**
	 * This is not the JVM entry point, because it takes a Main instance. That instance's
	 * getOptions supplies the usage lines and its run does the work. Exceptions from run propagate
	 * to the caller.
	 */
	public static void main(Main pMain, String[] pArgs) throws Exception {
		try {
			pMain.parseArguments(pArgs);
		} catch (UsageException e) {
			System.err.println(e.getMessage());
			System.err.println("Usage: java " + pMain.getClass().getName() + " options, which are:");
			for (Opt opt : pMain.getOptions()) {
				System.err.println("  -" + opt.name + " (" + opt.label + (opt.required ? ", required" : "") + "): " + opt.description);
			}
			System.exit(1);
		}
		pMain.run();
	}
}
