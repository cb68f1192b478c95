package ej.tool.addon.junit.model;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseException;
import com.github.javaparser.TokenMgrError;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import ej.tool.addon.Marker;
import ej.tool.addon.util.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the model of a file in which a JUnit test class is located.
 */
public class TestFile {

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String PACKAGE_SEPARATOR = "."; //$NON-NLS-1$

	private final File file;

	/**
	 * Creates a model of the given file.
	 * 
	 * @param file
	 *            the file.
	 */
	public TestFile(File file) {
		this.file = file;
	}

	/**
	 * Processes the file to find out if a test class exists inside.<br>
	 * In case a test class is found, the corresponding test class model is returned.
	 * 
	 * @param markers
	 *            the list to which parsing errors are added.
	 * @param sourceSetName
	 *            the source set name.
	 * 
	 * @return the model of the test classes.<br>
	 *         Never <code>null</code>.
	 */
	public Set<TestClass> processFile(List<Marker> markers, String sourceSetName) {
		Set<TestClass> testClasses = new HashSet<>();
		try {
			CompilationUnit cu = JavaParser.parse(this.file, "UTF8"); //$NON-NLS-1$

			new VoidVisitorAdapter<Void>() {
				@Override
				public void visit(ClassOrInterfaceDeclaration classOrInterfaceDeclaration, Void ignored) {
					Message.info("Process test class " + classOrInterfaceDeclaration.getName()); //$NON-NLS-1$
					// Not calling super stops the traversal here, so nested classes are never
					// visited or modelled.
					createEmptyTestClass(cu, classOrInterfaceDeclaration, testClasses, sourceSetName);
				}
			}.visit(cu, null);

		} catch (ParseException | TokenMgrError | IOException e) {
			Message.error("Error parsing " + this.file.getName() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			markers.add(new Marker(e.getMessage(), this.file, -1, e, Marker.MarkerLevel.Error));
		}
		return testClasses;
	}

	private void createEmptyTestClass(CompilationUnit cu, ClassOrInterfaceDeclaration classOrInterfaceDeclaration,
			Set<TestClass> testClasses, String sourceSetName) {
		PackageDeclaration packageDeclaration = cu.getPackage();
		// A file in the default package gets an empty package name.
		String packageName = packageDeclaration != null ? packageDeclaration.getName().toStringWithoutComments()
				: EMPTY_STRING;
		// Only the first class found for a package yields a model; since every class in one file
		// shares the file's package, later top-level classes in the same file are skipped.
		if (testClasses.stream().noneMatch(clazz -> clazz.getPackageName().equals(packageName))) {
			TestClass testClass = new TestClass(packageName, classOrInterfaceDeclaration, cu, sourceSetName);
			testClasses.add(testClass);
			List<ImportDeclaration> importStatements = cu.getImports();
			List<String> imports = new ArrayList<>();
			// The import list is null-checked before use, and a file with no imports contributes
			// an empty list.
			if(importStatements != null) {
				for (ImportDeclaration statement : importStatements) {
					imports.add(statement.toStringWithoutComments());
				}
			}
			testClass.addImports(imports);
			processParentClassName(testClass,cu, classOrInterfaceDeclaration);
		}

		

	}

	/*
	 * Resolves the qualified names of the extended classes, from the imports or else from the package of the file.
	 */
	private void processParentClassName(TestClass testClass, CompilationUnit cu,
			ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
		List<ClassOrInterfaceType> extendedClasses = classOrInterfaceDeclaration.getExtends();
		if (extendedClasses != null) {
			List<ImportDeclaration> imports = cu.getImports();
			for (ClassOrInterfaceType parentClass : extendedClasses) {
				String parentPackageName = EMPTY_STRING;
				String parentClassName = parentClass.getName();
				if (imports != null) {
					for (ImportDeclaration importDeclaration : imports) {
						// The first import whose name ends with the simple parent name wins,
						// checked in declaration order.
						String importName = importDeclaration.getName().toString();
						if (importName.endsWith(PACKAGE_SEPARATOR + parentClassName)) {
							parentPackageName = importName.substring(0, importName.lastIndexOf(PACKAGE_SEPARATOR));
							break;
						}
					}
				}

				// With no matching import, the parent is assumed to be in the file's own package.
				if (parentPackageName.equals(EMPTY_STRING)) {
					PackageDeclaration packageDeclaration = cu.getPackage();
					if (packageDeclaration != null) {
						parentPackageName = packageDeclaration.getName().toStringWithoutComments();
					}
				}

				// A parent in the default package has no qualifier, as in TestClass.getFullClassName.
				testClass.addParentClass(parentPackageName.equals(EMPTY_STRING) ? parentClassName
						: parentPackageName + PACKAGE_SEPARATOR + parentClassName);
			}
		}
	}

	/**
	 * Gets the canonical path to the file.
	 * 
	 * @return the canonical path to the file.<br>
	 *         Can be <code>null</code>.
	 */
	public String getPath() {
		try {
			return this.file.getCanonicalPath();
		} catch (IOException e) {
			// Null when the canonical path cannot be resolved.
			return null;
		}
	}

	/**
	 * Tells whether this model refers to the given file.
	 * 
	 * @param file
	 *            the file to check.
	 * 
	 * @return <code>true</code> if this model refers to the given file,
	 *         <code>false</code> otherwise.
	 */
	public boolean isFile(File file) {
		return this.file.equals(file);
	}

	/**
	 * Equality and hash both depend only on the wrapped file, so they stay consistent.
	 */
	@Override
	public int hashCode() {
		return this.file.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof TestFile otherTestFile) {
			return isFile(otherTestFile.file);
		}
		return false;
	}
}
