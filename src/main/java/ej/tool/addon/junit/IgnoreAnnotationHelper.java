/*
 * Scans a class's or method's annotations for one named Ignore, comparing the name only and not
 * its package. An empty list gives false.
 */
package ej.tool.addon.junit;

import com.github.javaparser.ast.expr.AnnotationExpr;

import java.util.List;

/**
 * Tells whether a class or a method is ignored through JUnit's <code>@Ignore</code>.
 */
public class IgnoreAnnotationHelper {

	private static final String IGNORE_ANNOTATION = "Ignore"; //$NON-NLS-1$

	private IgnoreAnnotationHelper() {
	}

	/**
	 * @param annotations
	 *            the annotations of a class or a method.
	 * @return <code>true</code> if one of them is named <code>Ignore</code>.
	 */
	public static boolean hasIgnoreAnnotation(List<AnnotationExpr> annotations) {
		for (AnnotationExpr annotation : annotations) {
			if (IGNORE_ANNOTATION.equals(annotation.getName().getName())) {
				return true;
			}
		}
		return false;
	}
}
