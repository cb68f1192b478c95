// Stand-in for the host framework's API, which can't be had: only what the processor and the example host use.
package ej.tool.addon;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * A processor that the host starts on the changed files of a project.
 */
public interface AddonProcessor {

	/**
	 * Tells a run over every file from a run over the changes only.
	 */
	enum ExecutionKind {
		Full, Incremental
	}

	String getId();

	FolderKind getPreferredOutputFolderKind();

	/**
	 * @return the filter that the host applies to a changed file, with the file's own folder as
	 *         <code>dir</code>, before passing it as a delta.
	 */
	FilenameFilter getDeltaFilter(JavaProject project);

	List<Marker> execute(ExecutionKind kind, JavaProject project, List<Delta> deltas, File outputFolder);
}
