package ej.tool.addon.junit.model;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.ModifierSet;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import ej.tool.addon.junit.IgnoreAnnotationHelper;
import ej.tool.addon.junit.JUnitAnnotationParser;
import ej.tool.addon.util.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One parsed test class and the lifecycle and test method names collected for it. Identity is
 * class name, package and source set, so the same class in two source sets counts as two entries.
 */
public class TestClass {
	private final List<String> imports;

	private final String className;
	private final String packageName;
	private final String sourceSetName;
	private final List<String> parentClasses;

	private final List<String> beforeClassMethodNames;
	private final List<String> afterClassMethodNames;
	private final List<String> beforeMethodNames;
	private final List<String> afterMethodNames;

	private final List<SimpleTestMethod> simpleTestMethods;
	private final List<RepeatedTestMethod> repeatedTestMethods;

	private final CompilationUnit cu;
	private final ClassOrInterfaceDeclaration classOrInterfaceDeclaration;

	/**
	 * Starts true; a wrapper is generated only after something calls setEmptyClass(false).
	 */
	private boolean emptyClass;
	/**
	 * Set once inheritance has been merged, so each instance merges at most once. This also ends
	 * the recursion through parents.
	 */
	private boolean updated;

	public TestClass(String packageName, ClassOrInterfaceDeclaration classOrInterfaceDeclaration, CompilationUnit cu,
			String sourceSetName) {
		this.packageName = packageName;
		this.classOrInterfaceDeclaration = classOrInterfaceDeclaration;
		this.cu = cu;
		this.sourceSetName = sourceSetName;

		this.className = classOrInterfaceDeclaration.getName();

		this.parentClasses = new ArrayList<>();
		this.imports = new ArrayList<>();

		this.beforeClassMethodNames = new ArrayList<>();
		this.afterClassMethodNames = new ArrayList<>();
		this.beforeMethodNames = new ArrayList<>();
		this.afterMethodNames = new ArrayList<>();

		this.simpleTestMethods = new ArrayList<>();
		this.repeatedTestMethods = new ArrayList<>();

		emptyClass = true;
		updated = false;
	}

	public List<String> getBeforeClassMethodNames() {
		return beforeClassMethodNames;
	}

	public List<String> getAfterClassMethodNames() {
		return afterClassMethodNames;
	}

	public List<String> getBeforeMethodNames() {
		return beforeMethodNames;
	}

	public List<String> getAfterMethodNames() {
		return afterMethodNames;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return the full qualified class name (with package)
	 */
	public String getFullClassName() {
		// A class in the default package has no qualifier.
		if ("".equals(packageName)) { //$NON-NLS-1$
			return className;
		}
		return packageName + '.' + className;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @return the sourceSetName
	 */
	public String getSourceSetName() {
		return sourceSetName;
	}

	public boolean hasPackage() {
		return packageName != null && !packageName.trim().isEmpty();
	}

	public List<SimpleTestMethod> getSimpleTestMethods() {
		return simpleTestMethods;
	}

	public List<RepeatedTestMethod> getRepeatedTestMethods() {
		return repeatedTestMethods;
	}

	public List<String> getParentClasses() {
		return parentClasses;
	}

	public void addParentClass(String parentClassFullName) {
		parentClasses.add(parentClassFullName);
	}

	public void addImports(List<String> imports) {
		this.imports.addAll(imports);
	}

	public List<String> getImports() {
		return imports;
	}

	// ---------------------------------------------- //
	// ------------- Methods processing ------------- //
	// ---------------------------------------------- //

	public void processMethods() {
		Message.info("Update test methods of " + getClassName()); //$NON-NLS-1$

		// Process only the Test annotations, Before/After(Class) and Ignore
		VoidVisitorAdapter<Void> methodVisitor = new VoidVisitorAdapter<Void>() {
			@Override
			public void visit(final MethodDeclaration method, final Void arg) {
				// Prevent ignored classes from being visited
				if (IgnoreAnnotationHelper.hasIgnoreAnnotation(classOrInterfaceDeclaration.getAnnotations())) {
					return;
				}

				for (AnnotationExpr annotation : method.getAnnotations()) {
					String annotationName = annotation.getName().getName();
					// Process only the Test annotations, Before/After(Class) and Ignore
					JUnitAnnotationParser annotationParser = JUnitAnnotationParser.getInstance(annotationName);
					if (annotationParser != null) {
						annotationParser.process(cu, classOrInterfaceDeclaration, method, annotation, TestClass.this);
					}
				}
			}
		};
		// The adapter visits every method declaration below this class node.
		methodVisitor.visit(classOrInterfaceDeclaration, null);
	}

	// ---------------------------------------------------------------------------- //
	// ------------- Methods related to tests defined in class wrappers ------------- //
	// ---------------------------------------------------------------------------- //

	public void updateTestAnnotatedMethods(Collection<TestClass> allTestClasses) {
		if (updated) {
			return;
		}
		// Matches parents by full class name. Each parent is processed and merged with its own
		// parents first, so entries from a grandparent reach this class too.
		if (!parentClasses.isEmpty()) {
			for (TestClass testClass : allTestClasses) {
				for (String parent : parentClasses) {
					if (testClass.getFullClassName().equals(parent)) {
						testClass.processMethods();
						testClass.updateTestAnnotatedMethods(allTestClasses);

						// Before lists end up parent-first and after lists own-first. For example,
						// parent before [setUp] with own [init] gives [setUp, init]; parent after
						// [tearDown] with own [cleanup] gives [cleanup, tearDown].
						updateBeforeClassMethodNames(testClass);
						updateBeforeMethodNames(testClass);
						updateAfterMethodNames(testClass);
						updateAfterClassMethodNames(testClass);
						updateTestMethod(testClass);
					}
				}
			}
		}
		updated = true;
	}

	/**
	 * Rebuilds the list as parent names followed by own names, dropping own names already
	 * inherited.
	 */
	private void updateBeforeClassMethodNames(TestClass testClassParent) {
		ArrayList<String> ownBeforeClassMethodNames = new ArrayList<>();
		ownBeforeClassMethodNames.addAll(beforeClassMethodNames);
		beforeClassMethodNames.clear();
		beforeClassMethodNames.addAll(testClassParent.getBeforeClassMethodNames());

		for (String method : ownBeforeClassMethodNames) {
			addBeforeClassMethodNames(method);
		}
	}

	/**
	 * Add the these <code>@BeforeClass</code> annotation to methodNames if not
	 * already present
	 * 
	 * @param methodName to add
	 * @return <code>false</code> if the method was already present
	 */
	public boolean addBeforeClassMethodNames(String methodName) {
		if (!beforeClassMethodNames.contains(methodName)) {
			return beforeClassMethodNames.add(methodName);
		}
		return false;
	}

	private void updateAfterClassMethodNames(TestClass testClassParent) {
		for (String method : testClassParent.getAfterClassMethodNames()) {
			addAfterClassMethodNames(method);
		}
	}

	/**
	 * Add the these <code>@AfterClass</code> annotation to methodNames if not
	 * already present
	 * 
	 * @param methodName to add
	 * @return <code>false</code> if the method was already present
	 */
	public boolean addAfterClassMethodNames(String methodName) {
		if (!afterClassMethodNames.contains(methodName)) {
			return afterClassMethodNames.add(methodName);
		}
		return false;
	}

	private void updateBeforeMethodNames(TestClass testClassParent) {
		ArrayList<String> ownBeforeMethodNames = new ArrayList<>();
		ownBeforeMethodNames.addAll(beforeMethodNames);
		beforeMethodNames.clear();
		beforeMethodNames.addAll(testClassParent.getBeforeMethodNames());

		for (String method : ownBeforeMethodNames) {
			addBeforeMethodNames(method);
		}
	}

	/**
	 * Add the these <code>@Before</code> annotation to methodNames if not already
	 * present
	 * 
	 * @param methodName to add
	 * @return <code>false</code> if the method was already present
	 */
	public boolean addBeforeMethodNames(String methodName) {
		if (!beforeMethodNames.contains(methodName)) {
			return beforeMethodNames.add(methodName);
		}
		return false;
	}

	private void updateAfterMethodNames(TestClass testClassParent) {
		for (String method : testClassParent.getAfterMethodNames()) {
			addAfterMethodNames(method);
		}
	}

	/**
	 * Add the these <code>@After</code> annotation to methodNames if not already
	 * present
	 * 
	 * @param methodName to add
	 * @return <code>false</code> if the method was already present
	 */
	public boolean addAfterMethodNames(String methodName) {
		if (!afterMethodNames.contains(methodName)) {
			return afterMethodNames.add(methodName);
		}
		return false;
	}

	private void updateTestMethod(TestClass testClassParent) {
		for (SimpleTestMethod method : testClassParent.getSimpleTestMethods()) {
			addTestMethod(method);
		}
		for (RepeatedTestMethod method : testClassParent.getRepeatedTestMethods()) {
			addRepeatedTestMethod(method);
		}
		// Inherited tests make this class a test class too, unless it is ignored.
		boolean inheritsTests = !testClassParent.getSimpleTestMethods().isEmpty() || !testClassParent.getRepeatedTestMethods().isEmpty();
		if (inheritsTests && !IgnoreAnnotationHelper.hasIgnoreAnnotation(classOrInterfaceDeclaration.getAnnotations())) {
			setEmptyClass(false);
		}
	}

	/**
	 * Add the these <code>@Test</code> annotation to methodNames if not already
	 * present
	 * 
	 * @param method to add
	 * @return <code>false</code> if the method name was already present
	 */
	public boolean addTestMethod(SimpleTestMethod method) {
		// Duplicates are detected by name only. An entry already present wins, so an own method
		// with a parent test's name hides the parent's.
		boolean exists = false;
		for (SimpleTestMethod ownMethod : simpleTestMethods) {
			if (ownMethod.getName().equals(method.getName())) {
				exists = true;
				break;
			}
		}

		if (!exists) {
			simpleTestMethods.add(method);
			return true;
		}
		return false;
	}

	/**
	 * Add this <code>@RepeatedTest</code> method if no repeated test of that name is present
	 * 
	 * @param method to add
	 * @return <code>false</code> if the method name was already present
	 */
	public boolean addRepeatedTestMethod(RepeatedTestMethod method) {
		if (repeatedTestMethods.stream().noneMatch(ownMethod -> ownMethod.getName().equals(method.getName()))) {
			return repeatedTestMethods.add(method);
		}
		return false;
	}

	// --------------------------------------------------------- //
	// ------------ Methods related to class wrappers ------------ //
	// --------------------------------------------------------- //

	public boolean hasParent(final TestClass testClassParent) {
		return parentClasses.contains(testClassParent.getFullClassName());
	}

	public boolean isEmptyClass() {
		return emptyClass;
	}

	public void setEmptyClass(boolean emptyClass) {
		this.emptyClass = emptyClass;
	}

	/**
	 * @return whether the class is abstract, so that no wrapper can create it.
	 */
	public boolean isAbstract() {
		return ModifierSet.isAbstract(classOrInterfaceDeclaration.getModifiers());
	}

	// --------------------------------------------- //
	// ------------ equals and hashcode ------------ //
	// --------------------------------------------- //

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal instances collapse in the processor's
		// HashSet.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((className == null) ? 0 : className.hashCode());
		result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
		result = prime * result + ((sourceSetName == null) ? 0 : sourceSetName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestClass other = (TestClass) obj;
		if (className == null) {
			if (other.className != null)
				return false;
		} else if (!className.equals(other.className))
			return false;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		return sourceSetName.equals(other.sourceSetName);
	}

}
