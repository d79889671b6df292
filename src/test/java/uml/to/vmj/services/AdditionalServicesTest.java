/*
 * Checks AdditionalServices' queries on a freshly built ExampleModel held in a temporary folder.
 * The delta chain is overdraft, then interest after it, and each feature's «when» dependency
 * points at one delta package. The tests cover four things: ordering the packages reached through
 * «after», computing the attributes left after «removes», rejecting a class with no «modifies»
 * association, and finding the modified class behind a feature. The last test trims the closing
 * brace of a file under the generator's output folder.
 */
package uml.to.vmj.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.NamedElement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uml.to.vmj.main.ExampleModel;
import uml.to.vmj.main.Generate_vmj;

public class AdditionalServicesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final AdditionalServices services = new AdditionalServices();

	private static List<String> names(List<? extends NamedElement> elements) {
		return elements.stream().map(NamedElement::getName).collect(Collectors.toList());
	}

	@Test
	public void relatedPackagesFollowAfterDepthFirst() throws Exception {
		ExampleModel example = new ExampleModel(folder.getRoot());
		// Extends the chain to overdraft, interest and last, with the Last feature's «when» naming
		// last.
		Class last = example.delta("last", example.interestAccount.getPackage());
		Component feature = example.feature("Last", last.getPackage());

		// The first predecessor comes first, and the «when» package comes last.
		assertEquals(List.of("overdraft", "interest", "last"), names(services.getRelatedPackage(feature)));
	}

	@Test
	public void newAttributesAreTheCoreOnesLessThoseRemoved() throws Exception {
		ExampleModel example = new ExampleModel(folder.getRoot());

		// Core id, balance, owner less the removed owner; the added limit is not among them.
		assertEquals(List.of("id", "balance"), names(services.getNewAttributes(example.overdraftAccount)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void newAttributesRefuseAClassThatIsNotModified() throws Exception {
		// Bank's own Account has no «modifies» association to a core class.
		services.getNewAttributes(new ExampleModel(folder.getRoot()).account);
	}

	@Test
	public void clientModifiedClassIsTheOneOfTheWhenPackage() throws Exception {
		ExampleModel example = new ExampleModel(folder.getRoot());

		assertSame(example.interestAccount, services.getClientModifiedClass(example.interest));
	}

	@Test
	public void deleteLastCurlyBracketDropsTheClosingBraceUnderTheTargetFolder() throws Exception {
		ExampleModel example = new ExampleModel(folder.newFolder("model"));
		File out = folder.newFolder("out");
		// Only constructed, never run, so that out is the folder the relative path below resolves
		// against.
		new Generate_vmj(example.model, out, List.of());
		Path file = Files.createDirectories(out.toPath().resolve("Interest")).resolve("Account.java");
		Files.writeString(file, "public class Account {\n}\n");

		// The call answers false, yet the file loses its final "}\n".
		assertFalse(services.deleteLastCurlyBracket("Interest/Account.java"));
		assertEquals("public class Account {\n", Files.readString(file));
	}
}
