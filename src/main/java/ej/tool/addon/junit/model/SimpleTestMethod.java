/*
 * Holds a test method's name; RepeatedTestMethod extends it with a repetition count.
 */
package ej.tool.addon.junit.model;

/**
 * A method annotated with <code>@Test</code>.
 */
public class SimpleTestMethod {

	private final String name;

	public SimpleTestMethod(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the method.
	 */
	public String getName() {
		return name;
	}
}
