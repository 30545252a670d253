/*
 * Renders a plain text message as a small PDF built by hand: convert splits the content into
 * lines, toPdf lays them out as numbered objects followed by a cross-reference table, and escape
 * protects each line inside a PDF string.
 */
package nz.co.aldazo.hms2.processor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Turns a received PIT (plain text) message into a PDF document for printing: the
 * lines of the message are set in Courier, 60 lines a page, and the file gets the
 * .pdf extension.
 */
public class PIT2PDFConverter implements IConverter {

	private static final int LINES_PER_PAGE = 60;

	public void convert(UserProfile userProfile, MessageProxy proxy) throws ProcessingException {
		if (proxy.getContent() == null) {
			throw new ProcessingException("No content to convert to PDF");
		}
		// CR LF and a lone CR both become LF; the -1 limit keeps trailing empty strings, so text
		// ending in a newline ends with one blank line.
		String[] lines = new String(proxy.getContent(), StandardCharsets.ISO_8859_1).replace("\r\n", "\n")
				.replace('\r', '\n').split("\n", -1);
		proxy.setContent(toPdf(lines));
		String filename = proxy.getFilename();
		if (filename != null) {
			int dot = filename.lastIndexOf('.');
			// Only the last extension is replaced, e.g. report.txt becomes report.pdf and notes
			// becomes notes.pdf.
			proxy.setFilename((dot == -1 ? filename : filename.substring(0, dot)) + ".pdf");
		}
	}

	private static String escape(String line) {
		return line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\t", "    ");
	}

	/** Writes a PDF: catalog, page tree, font, then a page and its content stream for each page. */
	static byte[] toPdf(String[] lines) {
		List<String> objects = new ArrayList<String>();
		// Rounds up with at least one page: 60 lines give 1 page, 61 give 2 and 121 give 3.
		int pages = Math.max(1, (lines.length + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
		StringBuilder kids = new StringBuilder();
		for (int page = 0; page < pages; page++) {
			// Objects are numbered from 1: catalog 1, page tree 2, font 3, then page p at 4 + 2p
			// and its content at 5 + 2p, so the second page is object 6.
			kids.append(4 + page * 2).append(" 0 R ");
		}
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
		for (int page = 0; page < pages; page++) {
			StringBuilder text = new StringBuilder("BT /F1 10 Tf 12 TL 40 800 Td\n");
			for (int line = page * LINES_PER_PAGE; line < Math.min(lines.length, (page + 1) * LINES_PER_PAGE); line++) {
				text.append('(').append(escape(lines[line])).append(") Tj T*\n");
			}
			text.append("ET");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + page * 2) + " 0 R >>");
			// The Length counts the stream's bytes in ISO-8859-1, the encoding write uses, so it
			// matches what is written.
			objects.add("<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
					+ text + "\nendstream");
		}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		write(pdf, "%PDF-1.4\n");
		for (int index = 0; index < objects.size(); index++) {
			offsets.add(pdf.size());
			write(pdf, (index + 1) + " 0 obj\n" + objects.get(index) + "\nendobj\n");
		}
		int xref = pdf.size();
		// Entry 0 is the required free entry, so the table and /Size count one more than the
		// objects.
		StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			trailer.append(String.format("%010d 00000 n \n", offset));
		}
		trailer.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		write(pdf, trailer.toString());
		return pdf.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
	}
}
