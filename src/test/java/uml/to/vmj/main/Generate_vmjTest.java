/*
 * Runs the generator end to end on the README example and checks what it writes. The first test
 * saves ExampleModel's profile.uml and model.uml to a temporary folder, passes the model path and
 * an output folder to main, then checks the exact set of generated files and the full text of each
 * one. The second test captures standard output while passing a single argument, and checks that
 * only the usage message is printed.
 */
package uml.to.vmj.main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Generate_vmjTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesEachClassAsItsDeltasLeaveIt() throws Exception {
		File modelFolder = folder.newFolder("model");
		new ExampleModel(modelFolder).save();
		Path out = folder.newFolder("out").toPath();
		Generate_vmj.main(new String[] { new File(modelFolder, "model.uml").getPath(), out.toString() });

		try (Stream<Path> files = Files.walk(out)) {
			// Sorted relative paths: one file per core class under bank, one per delta package
			// (lower case) and one per feature component (capitalised).
			assertEquals(List.of("Interest/Account.java", "Overdraft/Account.java", "bank/Account.java",
					"bank/Customer.java", "interest/Account.java", "overdraft/Account.java"),
					files.filter(Files::isRegularFile).map(file -> out.relativize(file).toString()).sorted()
							.collect(Collectors.toList()));
		}
		assertClass(out, "bank", "Account", "public int id", "private double balance", "public String owner");
		assertClass(out, "bank", "Customer", "public String name");
		// Core id, balance, owner; the «removes» owner leaves id, balance; the «adds» limit then
		// comes after them.
		assertClass(out, "overdraft", "Account", "public int id", "private double balance", "public double limit");
		// The interest delta only adds rate, so owner stays.
		assertClass(out, "interest", "Account", "public int id", "private double balance", "public String owner",
				"public double rate");
		assertClass(out, "Overdraft", "Account", "public int id", "private double balance", "public double limit");
		// The Interest feature's file keeps owner and holds both deltas' added attributes, limit
		// before rate.
		assertClass(out, "Interest", "Account", "public int id", "private double balance", "public String owner",
				"public double limit", "public double rate");
	}

	@Test
	public void fewerThanTwoArgumentsGenerateNothing() {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes everything main prints reach the buffer before the comparison.
		System.setOut(new PrintStream(printed, true));
		try {
			// The model does not exist: any attempt to load it would throw.
			Generate_vmj.main(new String[] { "missing.uml" });
		} finally {
			// Restoring in finally keeps the real console for later tests, even if main throws.
			System.setOut(console);
		}
		assertEquals("Arguments not valid : {model, folder}.", printed.toString().trim());
	}

	private static void assertClass(Path out, String pkg, String name, String... attributes) throws Exception {
		// The whole file is compared, so the blank line, the tab indents, each ";\n" and the final
		// newline must all match.
		StringBuilder expected = new StringBuilder("package " + pkg + ";\n\npublic class " + name + " {\n");
		for (String attribute : attributes) {
			expected.append('\t').append(attribute).append(";\n");
		}
		expected.append("}\n");
		assertEquals(expected.toString(), Files.readString(out.resolve(pkg + "/" + name + ".java")));
	}
}
