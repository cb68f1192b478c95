/*
 * Adds a repetition count, read from the annotation by the parser, to a test method; the count is
 * stored as given and never checked.
 */
package ej.tool.addon.junit.model;

/**
 * A method annotated with <code>@RepeatedTest</code>, run as many times as its annotation says.
 */
public class RepeatedTestMethod extends SimpleTestMethod {

	private final int repetitions;

	public RepeatedTestMethod(String name, int repetitions) {
		super(name);
		this.repetitions = repetitions;
	}

	/**
	 * @return how many times the test runs.
	 */
	public int getRepetitions() {
		return repetitions;
	}
}
