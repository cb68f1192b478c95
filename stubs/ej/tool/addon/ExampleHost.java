// Stand-in for the host program, which can't be had: the example host that starts the processor on
// test folders, as the host does on a project.
package ej.tool.addon;

import ej.tool.addon.AddonProcessor.ExecutionKind;
import ej.tool.addon.Delta.DeltaKind;
import ej.tool.addon.junit.JUnitAddonProcessor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Starts the JUnit addon processor.
 * <p>
 * Usage: <code>OUTPUT [-added FILE | -modified FILE | -removed FILE]... TESTFOLDER...</code>, each
 * test folder laid out as <code>src/&lt;set&gt;/java</code>. With no change named, every .java
 * file of the test folders is passed as added (a full run); else just the changes named (an
 * incremental run).
 */
public class ExampleHost {

	public static void main(String[] args) {
		File outputFolder = absolute(args[0]);
		List<File> testFolders = new ArrayList<>();
		Map<File, DeltaKind> changes = new LinkedHashMap<>();
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "-added":
				changes.put(absolute(args[++i]), DeltaKind.Added);
				break;
			case "-modified":
				changes.put(absolute(args[++i]), DeltaKind.Modified);
				break;
			case "-removed":
				changes.put(absolute(args[++i]), DeltaKind.Removed);
				break;
			default:
				testFolders.add(absolute(args[i]));
			}
		}
		ExecutionKind kind = changes.isEmpty() ? ExecutionKind.Full : ExecutionKind.Incremental;
		if (kind == ExecutionKind.Full) {
			for (File testFolder : testFolders) {
				for (File file : FileUtils.listFiles(testFolder, new String[] { "java" }, true)) { //$NON-NLS-1$
					changes.put(file, DeltaKind.Added);
				}
			}
		}

		JavaProject project = new JavaProject(testFolders);
		AddonProcessor processor = new JUnitAddonProcessor();
		FilenameFilter filter = processor.getDeltaFilter(project);
		List<Delta> deltas = new ArrayList<>();
		changes.forEach((file, deltaKind) -> {
			if (filter.accept(file.getParentFile(), file.getName())) {
				File referrerFolder = testFolders.stream().filter(folder -> file.toPath().startsWith(folder.toPath()))
						.findFirst().get();
				deltas.add(new Delta(file, referrerFolder, deltaKind));
			}
		});

		outputFolder.mkdirs();
		for (Marker marker : processor.execute(kind, project, deltas, outputFolder)) {
			System.err.println(marker);
		}
	}

	private static File absolute(String path) {
		return new File(path).toPath().toAbsolutePath().normalize().toFile();
	}
}
