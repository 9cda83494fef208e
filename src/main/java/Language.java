import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts in every language it ships. Language i is the resource "/" + prefix + i +
 * ".txt" (UTF-8): its first line is the name shown in the language list, every further line a
 * key=value pair. The files are read from 0 up to the first one missing.
 */
public final class Language {
	private static Vector names = null;
	private static Vector tables = null;

	// The selected language's texts; the first language's until one is selected.
	private static Hashtable texts = null;
	private static String selected = null;

	public Language(String prefix) {
		names = new Vector();
		tables = new Vector();
		selected = null;

		String data;
		for (int i = 0; (data = read("/" + prefix + i + ".txt")) != null; i++) {
			Hashtable table = new Hashtable();
			int start = data.indexOf('\n') + 1;

			names.addElement(data.substring(0, start - 1).trim());

			while (start > 0 && start < data.length()) {
				int end = data.indexOf('\n', start);
				if (end < 0) {
					end = data.length();
				}

				String line = data.substring(start, end);
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}

				int split = line.indexOf('=');
				if (split > 0) {
					table.put(line.substring(0, split), line.substring(split + 1));
				}

				start = end + 1;
			}

			tables.addElement(table);
		}

		texts = (Hashtable) tables.elementAt(0);
	}

	private static String read(String name) {
		InputStream in = Language.class.getResourceAsStream(name);

		if (in == null) {
			return null;
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;

			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}

			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static final int languageCount() {
		return names.size();
	}

	public static final Vector languages() {
		return names;
	}

	public static final void select(String name) {
		int i = names.indexOf(name);

		if (i >= 0) {
			selected = name;
			texts = (Hashtable) tables.elementAt(i);
		}
	}

	/**
	 * null until a language is selected.
	 */
	public static final String selected() {
		return selected;
	}

	public static final String text(String key) {
		return (String) texts.get(key);
	}
}
