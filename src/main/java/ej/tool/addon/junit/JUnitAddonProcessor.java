package ej.tool.addon.junit;

import ej.tool.addon.AddonProcessor;
import ej.tool.addon.Delta;
import ej.tool.addon.FolderKind;
import ej.tool.addon.JavaProject;
import ej.tool.addon.Marker;
import ej.tool.addon.junit.model.TestClass;
import ej.tool.addon.junit.model.TestFile;
import ej.tool.addon.util.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Generates JUnit wrapper sources for the classes found in the project's TestJava folders.
 * Per-class wrappers are regenerated only for changed files; the AllTests wrapper is regenerated
 * per source set.
 */
public class JUnitAddonProcessor implements AddonProcessor {
	private static final String[] TEST_FILES_EXTENSIONS = { "java" };

	private static final String PROCESSOR_ID = "junit"; //$NON-NLS-1$

	@Override
	public String getId() {
		return PROCESSOR_ID;
	}

	@Override
	public FolderKind getPreferredOutputFolderKind() {
		return FolderKind.TestJava;
	}

	@Override
	public FilenameFilter getDeltaFilter(JavaProject project) {
		// Accepts only ".java" files under some TestJava folder. Path.startsWith compares whole
		// name elements, so a folder "test2" does not match "test".
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if(!name.endsWith(".java")) { //$NON-NLS-1$
					return false;
				}
				for(File testFolder : project.getFolders(FolderKind.TestJava)) {
					if(dir.toPath().startsWith(testFolder.toPath())) {
						return true;
					}
				}
				return false;
			}
		};
	}

	@Override
	public List<Marker> execute(ExecutionKind kind, JavaProject project, List<Delta> deltas, File outputFolder) {
		long start = System.currentTimeMillis();
		List<Marker> markers = new LinkedList<>();

		List<TestFile> updatedTests = new ArrayList<>();
		Set<TestClass> updatedClasses = new HashSet<>();
		HashMap<String, Boolean> allTestWrapperGenerationStatusByTestSourceSet = new HashMap<>();
		// keep track of the classes that generated a delta to generate a single-tests wrapper for them

		for (Delta delta : deltas) {
			File deltaFile = delta.getDelta();
			// The source set is the folder above the referrer folder. For example, a referrer
			// "src/test/java" gives "test".
			File deltaTestSourceFolder = delta.getReferrerFolder().getParentFile();
			// The folder of the file's package under the referrer folder, "" for the default package.
			String packagePath = delta.getReferrerFolder().toPath().relativize(deltaFile.getParentFile().toPath()).toString();
			switch (delta.getDeltaKind()) {
			case Added: {
				TestFile updatedTest = new TestFile(deltaFile);
				updatedTests.add(updatedTest);
				updatedClasses.addAll(updatedTest.processFile(markers, deltaTestSourceFolder.getName()));
				// An added file changes the set of test classes, so that source set's AllTests
				// wrapper is marked for regeneration.
				allTestWrapperGenerationStatusByTestSourceSet.put(deltaTestSourceFolder.getName(), true);
				break;
			}
			case Modified: {
				String modifiedClassSourceSet = getClassSourceSet(delta.getReferrerFolder());
				// Old single-test wrappers are deleted before regeneration, so methods that were
				// removed or renamed leave no stale wrapper behind.
				deleteSingleTestClassWrappers(deltaFile.getName(), packagePath, outputFolder.toPath().resolve(modifiedClassSourceSet).toFile(), outputFolder);
				TestFile updatedTest = new TestFile(deltaFile);
				updatedTests.add(updatedTest);
				updatedClasses.addAll(updatedTest.processFile(markers, modifiedClassSourceSet));
				break;
			}
			case Removed: {
				String removedClassSourceSet = getClassSourceSet(delta.getReferrerFolder());
				deleteSingleTestClassWrappers(deltaFile.getName(), packagePath, outputFolder.toPath().resolve(removedClassSourceSet).toFile(), outputFolder);
				allTestWrapperGenerationStatusByTestSourceSet.put(removedClassSourceSet, true);
				break;
			}
			}
		}

		// Every test file in every TestJava folder is parsed, not just the changed ones, so parent
		// classes declared in unchanged files can still be resolved. A changed file's markers were
		// added above already.
		List<TestClass> allClasses = new ArrayList<>();

		// Collect all test files
		for (File testFolder : project.getFolders(FolderKind.TestJava)) {
			Iterator<File> itFiles = FileUtils.listFiles(testFolder, TEST_FILES_EXTENSIONS, true).iterator();
			while (itFiles.hasNext()) {
				File testFile = itFiles.next();
				TestFile currentFile = new TestFile(testFile);
				Set<TestClass> currentFileClasses = currentFile.processFile(updatedTests.contains(currentFile) ? new LinkedList<>() : markers, testFolder.getParentFile().getName());
				allClasses.addAll(currentFileClasses);
			}
		}

		// Analyze
		for (TestClass updated : updatedClasses) {
			updated.processMethods();
			// Only classes with a parent need inherited lifecycle and test methods merged in.
			if (!updated.getParentClasses().isEmpty()) {
				updated.updateTestAnnotatedMethods(allClasses);
			}
		}

		updatedClasses.forEach(updatedClass -> {
			String sourceSetName = updatedClass.getSourceSetName();
			// putIfAbsent keeps the true set by Added or Removed. A source set touched only by
			// modifications gets false, and its AllTests wrapper is left as is.
			allTestWrapperGenerationStatusByTestSourceSet.putIfAbsent(sourceSetName, false);
		});

		// Generate wrappers
		boolean severalSourceFoldersDefined = project.getFolders(FolderKind.TestJava).size() > 1;

		// Generate the test wrappers of the updated classes
		for (TestClass testClass : updatedClasses) {
			// An abstract class runs only through its subclasses.
			if (!testClass.isEmptyClass() && !testClass.isAbstract()) {
				List<String> imports = testClass.getImports();
				
				if (imports != null) {
					try {
						File classOutputFolder = severalSourceFoldersDefined ? outputFolder.toPath().resolve(testClass.getSourceSetName()).toFile() : outputFolder;
						new TestWrapperGenerator().generate(imports, testClass, classOutputFolder);
					} catch (IOException e) {
						// execute declares no checked exceptions, so I/O failures abort the run
						// unchecked.
						throw new RuntimeException(e);
					}
				}
			}
		}

		// Generate AllTestClasses
		allTestWrapperGenerationStatusByTestSourceSet.forEach((sourceSet, shouldGenerateWrapper) -> {
			if (shouldGenerateWrapper) {
				AllTestClassesWrapperGenerator allTestsWrapperGenerator = new AllTestClassesWrapperGenerator();
				// Check if an output folder has been explicitly defined for the current source set folder
				File sourceSetOutputFolder = outputFolder.toPath().resolve(sourceSet).toFile();
				// With a single folder, the wrapper always goes into outputFolder. With several,
				// it is generated only if that source set's subfolder already exists; otherwise
				// the subfolder is only created.
				boolean mustGenerateClass = !severalSourceFoldersDefined || sourceSetOutputFolder.exists();
				if (mustGenerateClass) {
					File testSourceFolder = severalSourceFoldersDefined ? sourceSetOutputFolder : outputFolder;
					// The previous AllTests wrapper is removed before writing the new one.
					allTestsWrapperGenerator.delete(testSourceFolder);
					try {
						allTestsWrapperGenerator.generate(testSourceFolder);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				} else if (severalSourceFoldersDefined) {
					sourceSetOutputFolder.mkdirs();
				}
			}
		});

		if (severalSourceFoldersDefined) {
			// Ensure the output folder corresponding to a source set defined in extra dependencies is not missing
			Optional<File> sourceDir = project.getFolders(FolderKind.TestJava)
					.stream()
					.filter(f -> !outputFolder.toPath().resolve(f.getParentFile().getName()).toFile().isDirectory())
					.findAny();
			// If any of the directories is missing, we need to fix it
			if (sourceDir.isPresent()) {
				// findAny picks a single missing source-set folder. Every output entry whose name
				// matches no source set is moved into it.
				File sourceDirOutputDir = new File(outputFolder, sourceDir.get().getParentFile().getName());
				for (File dir : outputFolder.listFiles()) {
					// All dirs not matching a source folder will be automatically moved
					if (!project
							.getFolders(FolderKind.TestJava)
							.stream()
							.anyMatch(f -> f.getParentFile().getName().equals(dir.getName()))) {
						try {
							FileUtils.moveToDirectory(dir, sourceDirOutputDir, true);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
		
		Message.info("JUnit Addon Processor execution time: " + (System.currentTimeMillis() - start)); //$NON-NLS-1$
		return markers;
	}
	
	/**
	 * Delete the test method and class wrappers corresponding to a given class file.
	 * <p>
	 * <b>Note:</b> if <code>outputFolder</code> is not a directory, the wrappers are searched in
	 * <code>defaultOutputFolder</code> instead.
	 * @param testFileName the name of the test file to delete the wrappers for
	 * @param packagePath the folder of the test file's package, relative to the output folders
	 * @param outputFolder the output folder of the source set of the test file
	 * @param defaultOutputFolder the output folder to include the test wrappers
	 */
	private void deleteSingleTestClassWrappers(String testFileName, String packagePath, File outputFolder, File defaultOutputFolder) {
		// Assumes the name ends in ".java". For example, "FooTest.java" gives "FooTest".
		String testName = testFileName.substring(0, testFileName.length() - ".java".length());
		File folder = new File(outputFolder.isDirectory() ? outputFolder : defaultOutputFolder, packagePath);
		
		// Searches the package folder alone, not its subfolders, matching "_SingleTest_FooTest_*.java"
		// and "_AllTests_FooTest.java", so a class of the same name in another package keeps its own.
		Collection<File> wrappers = FileUtils.listFiles(folder, new IOFileFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return matches(name);
			}

			@Override
			public boolean accept(File file) {
				return matches(file.getName());
			}
			
			private boolean matches(String name) {
				return matchesMethodWrapper(name) || matchesClassWrapper(name);
			}
			
			private boolean matchesMethodWrapper(String name) {
				return name.startsWith("_SingleTest_" + testName + "_") && name.endsWith(".java");
			}
			
			private boolean matchesClassWrapper(String name) {
				return name.equals("_AllTests_" + testName + ".java");
			}
		}, null);
		
		// Only files that were actually deleted are logged; a failed delete is skipped silently.
		wrappers
			.stream()
			.filter(File::delete)
			.forEach(f -> Message.info("Deleted test wrapper " + f.getAbsolutePath())); //$NON-NLS-1$
	}
	
	/**
	 * Get the name of the source set a class belongs to from the absolute path of its test folder.
	 * @param testFolder the test folder, laid out as <code>src/&lt;set&gt;/java</code>
	 * @return the name of the folder following the last <code>src</code> folder in that path
	 */
	private String getClassSourceSet(File testFolder) {
		// Uses the last "src" between separators in the absolute path, so that neither a "src"
		// folder higher up nor a folder such as "testsrc" is taken. For example,
		// "/src/p/src/test/java" gives "test".
		String testFolderPath = testFolder.getAbsolutePath();
		String srcFolder = File.separator + "src" + File.separator;
		
		String sourceSet = testFolderPath.substring(testFolderPath.lastIndexOf(srcFolder) + srcFolder.length());
		
		return sourceSet.substring(0, sourceSet.indexOf(File.separator));
	}
}
