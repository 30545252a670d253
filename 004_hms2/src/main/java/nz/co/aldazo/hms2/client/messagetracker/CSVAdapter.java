/*
 * Reads and writes whole CSV files as lists of string arrays through opencsv, and never passes an
 * I/O error on to the caller. read returns an empty list when the file cannot be read, and write
 * gives up without a signal. Both close the underlying stream in a finally block, using helpers
 * that accept null.
 */
package nz.co.aldazo.hms2.client.messagetracker;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class CSVAdapter {

    /**
     * readAll loads every row into memory at once. Any IOException yields a new empty list, so an
     * unreadable file looks the same as an empty one.
     */
    public List<String[]> read(File file) {
        Reader reader = null;
        try {
            reader = new FileReader(file);
            CSVReader csvReader = new CSVReader(reader);
            List<String[]> readLines = csvReader.readAll();
            csvReader.close();
            return readLines;
        } catch (IOException e) {
            return new ArrayList<String[]>();
        } finally {
            // Closing again here covers the path where readAll throws before csvReader.close runs.
            closeReader(reader);
        }
    }

    public void write(File file, List<String[]> content) {
        Writer writer = null;
        try {
            // If the FileWriter constructor fails, writer stays null, which closeWriter accepts.
            writer = writeRows(file, content);
        } catch (IOException e) {
        } finally {
            closeWriter(writer);
        }
    }

    private Writer writeRows(File file, List<String[]> content) throws IOException {
        Writer writer;
        writer = new FileWriter(file);
        CSVWriter csvWriter = new CSVWriter(writer);
        csvWriter.writeAll(content);
        csvWriter.flush();
        csvWriter.close();
        return writer;
    }

    private void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Flushes and then closes; a failure in either step is ignored.
     */
    private void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException e) {
            }
        }
    }
}
