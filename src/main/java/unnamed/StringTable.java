/*
 * Loads one text table as an array of lines: the UTF-8 resource is split at each \n and every \r
 * is dropped, so files with CRLF endings give the same entries.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Texts of the game, one resource "/text/" + key + ".txt" a table, one entry a line.
 */
public final class StringTable {

	public final String[] load(String key) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			// If reading throws IOException, the lines read up to that point are still returned.
			InputStream in = getClass().getResourceAsStream("/text/" + key + ".txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char)c);
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		// A last line with no newline after it is kept, but a trailing newline adds no empty
		// entry.
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] table = new String[lines.size()];
		lines.copyInto(table);
		return table;
	}
}
