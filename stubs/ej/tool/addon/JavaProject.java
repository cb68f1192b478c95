// Stand-in for the host framework's API, which can't be had: only what the processor and the example host use.
package ej.tool.addon;

import java.io.File;
import java.util.List;

/**
 * A project as the host sees it: here, only its TestJava folders.
 */
public class JavaProject {
	private final List<File> testFolders;

	public JavaProject(List<File> testFolders) {
		this.testFolders = testFolders;
	}

	/**
	 * @return the project's folders of the given kind.
	 */
	public List<File> getFolders(FolderKind kind) {
		return testFolders;
	}
}
