/*
 * Maps an annotation's simple name to one of six parsers, each of which records the annotated
 * method in a TestClass. Callers look a parser up with getInstance, which gives null for any other
 * name, then call process once for each annotated method. Lifecycle annotations add only the
 * method name to the matching list. Test and RepeatedTest add a test method, unless the method
 * also carries Ignore, and mark the class as holding tests.
 */
package ej.tool.addon.junit;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;

import ej.tool.addon.junit.model.RepeatedTestMethod;
import ej.tool.addon.junit.model.SimpleTestMethod;
import ej.tool.addon.junit.model.TestClass;

/**
 * Records an annotated method in the matching list of its test class. There is one parser for each
 * annotation that the processor handles, named after it.
 */
public enum JUnitAnnotationParser {
	/**
	 * Each constant's name must equal the annotation's simple name exactly, case included, because
	 * getInstance matches on name(); renaming a constant stops that annotation from being
	 * recognised.
	 */
	Test, RepeatedTest, Before, After, BeforeClass, AfterClass;

	/**
	 * @param annotationName
	 *            the simple name of an annotation.
	 * @return the parser of that annotation, or <code>null</code> if the processor does not handle
	 *         it.
	 */
	public static JUnitAnnotationParser getInstance(String annotationName) {
		// A linear scan over the six constants. Any name not equal to one of them, such as a
		// lower-case or qualified name, falls through to null.
		for (JUnitAnnotationParser parser : values()) {
			if (parser.name().equals(annotationName)) {
				return parser;
			}
		}
		return null;
	}

	/**
	 * Records the given method, carrying the given annotation, in the given test class.
	 */
	public void process(CompilationUnit cu, ClassOrInterfaceDeclaration classDeclaration, MethodDeclaration method,
			AnnotationExpr annotation, TestClass testClass) {
		String name = method.getName();
		// Lifecycle methods are recorded even when they carry Ignore, and they never clear the
		// empty flag, so a class with only Before methods stays empty.
		switch (this) {
		case Before:
			testClass.addBeforeMethodNames(name);
			break;
		case After:
			testClass.addAfterMethodNames(name);
			break;
		case BeforeClass:
			testClass.addBeforeClassMethodNames(name);
			break;
		case AfterClass:
			testClass.addAfterClassMethodNames(name);
			break;
		default:
			// A test also annotated with @Ignore is neither run nor wrapped.
			if (IgnoreAnnotationHelper.hasIgnoreAnnotation(method.getAnnotations())) {
				return;
			}
			if (this == Test) {
				testClass.addTestMethod(new SimpleTestMethod(name));
			} else {
				testClass.addRepeatedTestMethod(new RepeatedTestMethod(name, getRepetitions(annotation)));
			}
			// Only a class holding tests gets wrappers.
			testClass.setEmptyClass(false);
		}
	}

	/**
	 * Reads the count of <code>@RepeatedTest(3)</code> or <code>@RepeatedTest(value = 3)</code>.
	 */
	private static int getRepetitions(AnnotationExpr annotation) {
		// Both the single-value form and the value pair give the literal's text, and parseInt
		// reads it; pairs with other names are skipped, and a value that is not a plain integer
		// literal makes parseInt throw NumberFormatException.
		Expression value = null;
		if (annotation instanceof SingleMemberAnnotationExpr) {
			value = ((SingleMemberAnnotationExpr) annotation).getMemberValue();
		} else if (annotation instanceof NormalAnnotationExpr) {
			for (MemberValuePair pair : ((NormalAnnotationExpr) annotation).getPairs()) {
				if ("value".equals(pair.getName())) { //$NON-NLS-1$
					value = pair.getValue();
				}
			}
		}
		return Integer.parseInt(value.toString());
	}
}
