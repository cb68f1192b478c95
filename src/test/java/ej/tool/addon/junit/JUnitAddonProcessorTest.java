/*
 * Drives the processor end to end. Each test writes JUnit sources under a temporary folder, runs
 * ExampleHost on them, then compiles the sources and the generated wrappers with javac and runs
 * one wrapper to check what it prints. Paths given to host are relative to the temporary folder,
 * except flags starting with a dash. The expected strings fix the wrappers' output: one line for
 * each test outcome, then one summary line for the class.
 */
package ej.tool.addon.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ej.tool.addon.ExampleHost;
import ej.tool.addon.JavaProject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the processor through the example host on test sources written in a temporary folder, then
 * compiles the wrappers that it writes beside those sources and runs them.
 */
public class JUnitAddonProcessorTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so no test sees
	 * another's output.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File file(String path) {
		return new File(temp.getRoot(), path);
	}

	/**
	 * FileUtils.writeStringToFile creates missing parent folders; the lines are joined with \n and
	 * get no trailing newline.
	 */
	private File write(String path, String... lines) throws Exception {
		FileUtils.writeStringToFile(file(path), String.join("\n", lines), StandardCharsets.UTF_8);
		return file(path);
	}

	/**
	 * The folder is named after packageName, so packageName must be a single segment without dots.
	 * The wildcard import lets members use Test, Before, Assert and the rest unqualified.
	 */
	private File writeTest(String folder, String packageName, String className, String... members) throws Exception {
		return write(folder + "/" + packageName + "/" + className + ".java", "package " + packageName + ";",
				"import org.junit.*;", "public class " + className + " {", String.join("\n", members), "}");
	}

	private static String method(String name, String annotation, String body) {
		// Any name ending in Class yields a static method, as JUnit requires for BeforeClass and
		// AfterClass. For example, method("x", "BeforeClass", "") gives @BeforeClass public static
		// void x() {  }.
		return "@" + annotation + " public " + (annotation.endsWith("Class") ? "static " : "") + "void " + name + "() { " + body + " }";
	}

	/** A method that prints its name. */
	private static String log(String name, String annotation) {
		return method(name, annotation, "System.out.println(\"" + name + "\");");
	}

	private List<String> list(String folder) {
		// Sorted so that assertions do not depend on the file system's listing order; the folder
		// must exist, since File.list gives null otherwise.
		return Arrays.asList(file(folder).list()).stream().sorted().toList();
	}

	/**
	 * Lets capture take lambdas that throw checked exceptions, which Runnable does not allow.
	 */
	interface Action {
		void run() throws Exception;
	}

	/** Returns what the action printed to standard output and error. */
	private static String capture(Action action) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(printed, true, "UTF-8");
		// Both streams write to one buffer, so the text keeps the order of writes across out and
		// err. The finally block keeps a failing action from leaving the streams redirected for
		// later tests.
		System.setOut(stream);
		System.setErr(stream);
		try {
			action.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString("UTF-8");
	}

	/** Starts the example host, with paths under the temporary folder. */
	private String host(String... args) throws Exception {
		// For example, "out" becomes <root>/out, while "-modified" is passed through unchanged.
		String[] paths = Arrays.stream(args).map(arg -> arg.startsWith("-") ? arg : file(arg).getPath()).toArray(String[]::new);
		// ExampleHost prints its markers to standard error, so they appear in the returned text.
		return capture(() -> ExampleHost.main(paths));
	}

	/** Compiles every source under the given folders, then runs the given wrapper. */
	private String run(String wrapper, String... folders) throws Exception {
		// The JUnit jar is found through the class that loaded Test, so the compiled sources can
		// import org.junit.
		List<String> args = new ArrayList<>(Arrays.asList("-d", file("classes").getPath(), "-cp",
				Test.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
		for (String folder : folders) {
			FileUtils.listFiles(file(folder), new String[] { "java" }, true).forEach(source -> args.add(source.getPath()));
		}
		// javac returns 0 on success; with null streams its diagnostics go to the default output
		// and error streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		try (URLClassLoader loader = new URLClassLoader(new URL[] { file("classes").toURI().toURL() }, getClass().getClassLoader())) {
			Class<?> main = loader.loadClass(wrapper);
			// main is static, so invoke gets null as the receiver. The array is cast to Object so
			// that it is passed as one argument rather than spread as varargs.
			return capture(() -> main.getMethod("main", String[].class).invoke(null, (Object) new String[0]));
		}
	}

	@Test
	public void lifecycleRunsInJUnitOrder() throws Exception {
		// Members are written in the reverse order of their roles, so the expected output shows
		// that the run order comes from the annotations and not from the source.
		writeTest("src/test/java", "a", "LifeTest", log("afterClass", "AfterClass"), log("after", "After"), log("one", "Test"),
				method("two", "Test", "System.out.println(\"two\"); Assert.fail(\"boom\");"), log("before", "Before"),
				log("beforeClass", "BeforeClass"));
		host("out", "src/test/java");
		// The failing test still runs its After method, and its line carries the exception's
		// toString.
		assertEquals(String.join("\n", "beforeClass", "before", "one", "after", "LifeTest.one: passed", "before", "two", "after",
				"LifeTest.two: failed: java.lang.AssertionError: boom", "afterClass", "LifeTest: 1 passed, 1 failed", ""),
				run("a._AllTests_LifeTest", "src", "out"));
	}

	@Test
	public void inheritedMethodsRunAroundOwnAndOwnTestHidesParents() throws Exception {
		writeTest("src/test/java", "q", "GrandParentTest", log("grandBefore", "Before"), log("grandAfter", "After"), log("shared", "Test"));
		write("src/test/java/p/ParentTest.java", "package p;", "import org.junit.*;", "import q.GrandParentTest;",
				"public class ParentTest extends GrandParentTest {", log("parentBefore", "Before"), log("parentTest", "Test"), "}");
		// The import of GrandParentTest names no parent of ChildTest.
		write("src/test/java/p/ChildTest.java", "package p;", "import org.junit.*;", "import q.GrandParentTest;",
				"public class ChildTest extends ParentTest {",
				log("childAfter", "After"), log("childBefore", "Before"), method("shared", "Test", "System.out.println(\"own\");"), "}");
		host("out", "src/test/java");
		// The template is filled twice, first with (own, shared) and then with (parentTest,
		// parentTest). Before methods run from the top of the hierarchy down, and After methods
		// from the bottom up. ChildTest's shared replaces the inherited one, so it runs only once.
		String around = "grandBefore\nparentBefore\nchildBefore\n%s\nchildAfter\ngrandAfter\nChildTest.%s: passed\n";
		assertEquals(String.format(around, "own", "shared") + String.format(around, "parentTest", "parentTest")
				+ "ChildTest: 2 passed, 0 failed\n", run("p._AllTests_ChildTest", "src", "out"));
	}

	@Test
	public void childOfAbstractParentRunsTheInheritedTestsAlone() throws Exception {
		// JUnit 4, used here, has no RepeatedTest, so a local annotation in package a lets the
		// sources compile.
		write("src/test/java/a/RepeatedTest.java", "package a;", "public @interface RepeatedTest { int value(); }");
		write("src/test/java/a/AbstractBase.java", "package a;", "import org.junit.*;", "public abstract class AbstractBase {",
				log("one", "Test"), log("twice", "RepeatedTest(2)"), "}");
		write("src/test/java/a/ChildTest.java", "package a;", "public class ChildTest extends AbstractBase {}");
		host("out", "src/test/java");
		// AbstractBase gets no report of its own; its tests are reported under ChildTest, giving 1
		// + 2 = 3 passed.
		assertEquals("one\nChildTest.one: passed\n" + "twice\nChildTest.twice: passed\n".repeat(2) + "ChildTest: 3 passed, 0 failed\n",
				run("_AllTestClasses", "src", "out"));
	}

	@Test
	public void classesWithoutRunnableTestsGetNoWrapper() throws Exception {
		// A class-level Ignore, written here with the qualified name, drops IgnoredTest even
		// though it extends SomeTest. SetUpOnly has only a Before method.
		write("src/test/java/a/IgnoredTest.java", "package a;", "@org.junit.Ignore public class IgnoredTest extends SomeTest {",
				log("one", "org.junit.Test"), "}");
		writeTest("src/test/java", "a", "SetUpOnly", log("before", "Before"));
		writeTest("src/test/java", "a", "SomeTest", log("kept", "Test"), "@Ignore " + log("skipped", "Test"));
		host("out", "src/test/java");
		// Only SomeTest gets output: one _AllTests file, plus one _SingleTest file for each test
		// that is not ignored.
		assertEquals(Arrays.asList("_AllTests_SomeTest.java", "_SingleTest_SomeTest_kept.java"), list("out/a"));
		assertFalse(FileUtils.readFileToString(file("out/a/_AllTests_SomeTest.java"), StandardCharsets.UTF_8).contains("skipped"));
	}

	@Test
	public void repeatedTestRunsItsCount() throws Exception {
		write("src/test/java/a/RepeatedTest.java", "package a;", "public @interface RepeatedTest { int value(); }");
		// Covers both forms that getRepetitions reads: the single value, and value = 2.
		writeTest("src/test/java", "a", "LoopTest", log("three", "RepeatedTest(3)"), log("two", "RepeatedTest(value = 2)"));
		host("out", "src/test/java");
		// Each repetition prints and reports on its own, so the summary counts 3 + 2 = 5 passed.
		assertEquals("three\nLoopTest.three: passed\n".repeat(3) + "two\nLoopTest.two: passed\n".repeat(2)
				+ "LoopTest: 5 passed, 0 failed\n", run("a._AllTests_LoopTest", "src", "out"));
	}

	@Test
	public void fullRunWrapsEveryClassAndReportsOutcomes() throws Exception {
		writeTest("src/test/java", "a", "ATest", log("passes", "Test"), method("fails", "Test", "Assert.fail(\"boom\");"));
		writeTest("src/test/java", "b", "BTest", log("b", "Test"));
		// Base has no Test suffix but is still wrapped, and its base test runs again under
		// RootTest, after root.
		write("src/test/java/Base.java", "import org.junit.Test;", "public class Base {", log("base", "Test"), "}");
		write("src/test/java/RootTest.java", "import org.junit.Test;", "public class RootTest extends Base {", log("root", "Test"), "}");
		host("out", "src/test/java");
		assertEquals(String.join("\n", "base", "Base.base: passed", "Base: 1 passed, 0 failed",
				"root", "RootTest.root: passed", "base", "RootTest.base: passed", "RootTest: 2 passed, 0 failed",
				"passes", "ATest.passes: passed", "ATest.fails: failed: java.lang.AssertionError: boom", "ATest: 1 passed, 1 failed",
				"b", "BTest.b: passed", "BTest: 1 passed, 0 failed", ""), run("_AllTestClasses", "src", "out"));
		// A single-test wrapper runs only the named method, yet still prints a summary line for
		// the class.
		assertEquals("passes\nATest.passes: passed\nATest: 1 passed, 0 failed\n", run("a._SingleTest_ATest_passes", "src", "out"));
	}

	@Test
	public void modifiedClassLeavesNoStaleWrapper() throws Exception {
		// A second ATest in package b checks that a change to a.ATest leaves b's wrappers alone.
		writeTest("src/test/java", "a", "ATest", log("old", "Test"), log("gone", "Test"));
		writeTest("src/test/java", "b", "ATest", log("other", "Test"));
		host("out", "src/test/java");
		writeTest("src/test/java", "a", "ATest", log("renamed", "Test"));
		// The incremental run must delete the wrappers for old and gone and write one for renamed.
		host("out", "-modified", "src/test/java/a/ATest.java", "src/test/java");
		assertEquals(Arrays.asList("_AllTests_ATest.java", "_SingleTest_ATest_renamed.java"), list("out/a"));
		assertEquals(Arrays.asList("_AllTests_ATest.java", "_SingleTest_ATest_other.java"), list("out/b"));
	}

	@Test
	public void removedClassLeavesTheSourceSetWrapper() throws Exception {
		writeTest("src/test/java", "a", "ATest", log("a", "Test"));
		File removed = writeTest("src/test/java", "b", "BTest", log("b", "Test"));
		host("out", "src/test/java");
		removed.delete();
		host("out", "-removed", "src/test/java/b/BTest.java", "src/test/java");
		// Besides emptying out/b, the rewritten _AllTestClasses must run ATest alone.
		assertEquals(Arrays.asList(), list("out/b"));
		assertEquals("a\nATest.a: passed\nATest: 1 passed, 0 failed\n", run("_AllTestClasses", "src", "out"));
	}

	@Test
	public void unparsableFileGivesErrorMarkerAndOthersAreProcessed() throws Exception {
		File broken = write("src/test/java/Broken.java", "public class Broken { void x( { }");
		writeTest("src/test/java", "a", "ATest", log("a", "Test"));
		String printed = host("out", "src/test/java");
		// Matches the marker format with no line part, as for a line of -1, followed by a message
		// starting with the parser's Encountered text.
		assertTrue(printed, printed.contains("Error: " + broken.getPath() + ": Encountered"));
		assertTrue(file("out/a/_AllTests_ATest.java").exists());
	}

	@Test
	public void eachSourceSetGetsItsOwnOutputFolder() throws Exception {
		writeTest("src/test/java", "a", "ATest", log("a", "Test"));
		writeTest("src/it/java", "i", "ITest", log("i", "Test"));
		// With two test folders, output is split by the folder name after src, giving out/test and
		// out/it, each with its own _AllTestClasses.
		host("out", "src/test/java", "src/it/java");
		assertEquals("a\nATest.a: passed\nATest: 1 passed, 0 failed\n", run("_AllTestClasses", "src/test", "out/test"));
		assertEquals("i\nITest.i: passed\nITest: 1 passed, 0 failed\n", run("_AllTestClasses", "src/it", "out/it"));
	}

	@Test
	public void modifiedClassStaysInItsSourceSetUnderAFolderNamedSrc() throws Exception {
		writeTest("src/p/src/test/java", "a", "ATest", log("a", "Test"));
		writeTest("src/p/src/it/java", "i", "ITest", log("i", "Test"));
		host("out", "src/p/src/test/java", "src/p/src/it/java");
		// The set name must come from the src nearest java (test or it), not from the outer src,
		// which would give p.
		host("out", "-modified", "src/p/src/test/java/a/ATest.java", "src/p/src/test/java", "src/p/src/it/java");
		assertEquals(Arrays.asList("it", "test"), list("out"));
		assertEquals(Arrays.asList("_AllTests_ATest.java", "_SingleTest_ATest_a.java"), list("out/test/a"));
	}

	@Test
	public void secondSourceSetMovesEarlierOutputIntoTheFirstSet() throws Exception {
		writeTest("src/test/java", "a", "ATest", log("a", "Test"));
		host("out", "src/test/java");
		writeTest("src/it/java", "i", "ITest", log("i", "Test"));
		// Adding a second test folder in an incremental run must move the earlier output from out
		// into out/test.
		host("out", "-added", "src/it/java/i/ITest.java", "src/test/java", "src/it/java");
		assertEquals(Arrays.asList("it", "test"), list("out"));
		assertEquals("a\nATest.a: passed\nATest: 1 passed, 0 failed\n", run("_AllTestClasses", "src/test", "out/test"));
	}

	@Test
	public void deltaFilterAcceptsJavaFilesUnderTestFoldersOnly() {
		// dir is the changed file's own folder, as ExampleHost passes it. src/test/java2 must be
		// rejected, even though its path starts with the same characters as src/test/java.
		FilenameFilter filter = new JUnitAddonProcessor().getDeltaFilter(new JavaProject(Arrays.asList(file("src/test/java"))));
		assertTrue(filter.accept(file("src/test/java/a"), "ATest.java"));
		assertFalse(filter.accept(file("src/test/java/a"), "notes.txt"));
		assertFalse(filter.accept(file("src/test/java2/a"), "ATest.java"));
	}
}
