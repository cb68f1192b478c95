// Stand-in for the host framework's API, which can't be had: only what the processor and the example host use.
package ej.tool.addon;

/**
 * The kinds of source folders of a project.
 */
public enum FolderKind {
	TestJava
}
