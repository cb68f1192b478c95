// Stand-in for the host framework's API, which can't be had: only what the processor and the example host use.
package ej.tool.addon;

import java.io.File;

/**
 * One changed file of a project.
 */
public class Delta {

	public enum DeltaKind {
		Added, Modified, Removed
	}

	private final File delta;
	private final File referrerFolder;
	private final DeltaKind deltaKind;

	public Delta(File delta, File referrerFolder, DeltaKind deltaKind) {
		this.delta = delta;
		this.referrerFolder = referrerFolder;
		this.deltaKind = deltaKind;
	}

	/**
	 * @return the changed file.
	 */
	public File getDelta() {
		return delta;
	}

	/**
	 * @return the project folder that holds the changed file.
	 */
	public File getReferrerFolder() {
		return referrerFolder;
	}

	public DeltaKind getDeltaKind() {
		return deltaKind;
	}
}
