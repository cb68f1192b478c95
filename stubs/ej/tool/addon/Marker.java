// Stand-in for the host framework's API, which can't be had: only what the processor and the example host use.
package ej.tool.addon;

import java.io.File;

/**
 * A problem that a processor reports on a file.
 */
public class Marker {

	public enum MarkerLevel {
		Error
	}

	private final String message;
	private final File file;
	private final int line;
	private final MarkerLevel level;

	/**
	 * @param line
	 *            the line of the problem, or -1 when unknown.
	 * @param throwable
	 *            the cause, which the example host does not print.
	 */
	public Marker(String message, File file, int line, Throwable throwable, MarkerLevel level) {
		this.message = message;
		this.file = file;
		this.line = line;
		this.level = level;
	}

	@Override
	public String toString() {
		return level + ": " + file + (line < 0 ? "" : ":" + line) + ": " + message; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
