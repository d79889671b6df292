package uml.to.vmj.main;

import java.io.File;
import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.VisibilityKind;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/**
 * The README's example, made with UML2's API: the core package bank, the deltas overdraft and
 * interest (after overdraft), and the features Overdraft and Interest.
 */
public class ExampleModel {
	public final ResourceSet resourceSet = new ResourceSetImpl();
	public final Profile profile = UMLFactory.eINSTANCE.createProfile();
	public final Model model = UMLFactory.eINSTANCE.createModel();
	public final Class account;
	public final Class overdraftAccount;
	public final Class interestAccount;
	public final Component interest;

	/**
	 * @param folder
	 *            Folder of the files profile.uml and model.uml.
	 */
	public ExampleModel(File folder) {
		UMLResourcesUtil.init(resourceSet);
		resourceSet.createResource(URI.createFileURI(new File(folder, "profile.uml").getPath())).getContents().add(profile);
		resourceSet.createResource(URI.createFileURI(new File(folder, "model.uml").getPath())).getContents().add(model);
		profile.setName("vmj");
		Model metamodel = (Model) resourceSet.getResource(URI.createURI(UMLResource.UML_METAMODEL_URI), true).getContents().get(0);
		String[][] stereotypes = { { "delta", "Package" }, { "after", "Dependency" }, { "when", "Dependency" },
				{ "modifiedClass", "Class" }, { "modifies", "Association" }, { "adds", "Property" }, { "removes", "Property" } };
		for (String[] stereotype : stereotypes) {
			Class metaclass = (Class) metamodel.getOwnedType(stereotype[1]);
			if (!profile.getReferencedMetaclasses().contains(metaclass)) {
				profile.createMetaclassReference(metaclass);
			}
			profile.createOwnedStereotype(stereotype[0], false).createExtension(metaclass, false);
		}
		profile.define();
		model.setName("example");
		model.applyProfile(profile);
		for (String type : new String[] { "int", "double", "String" }) {
			model.createOwnedPrimitiveType(type);
		}
		Package bank = model.createNestedPackage("bank");
		account = bank.createOwnedClass("Account", false);
		attribute(account, "id", "int");
		attribute(account, "balance", "double").setVisibility(VisibilityKind.PRIVATE_LITERAL);
		attribute(account, "owner", "String");
		attribute(bank.createOwnedClass("Customer", false), "name", "String");
		overdraftAccount = delta("overdraft", null);
		apply(attribute(overdraftAccount, "limit", "double"), "adds");
		apply(attribute(overdraftAccount, "owner", "String"), "removes");
		interestAccount = delta("interest", overdraftAccount.getPackage());
		apply(attribute(interestAccount, "rate", "double"), "adds");
		feature("Overdraft", overdraftAccount.getPackage());
		interest = feature("Interest", interestAccount.getPackage());
	}

	/**
	 * @return A «delta» package, «after» the given one if any, with a «modifiedClass» Account
	 *         that «modifies» bank's Account.
	 */
	public Class delta(String name, Package after) {
		Package delta = apply(model.createNestedPackage(name), "delta");
		if (after != null) {
			apply(delta.createDependency(after), "after");
		}
		Class modified = apply(delta.createOwnedClass("Account", false), "modifiedClass");
		apply(modified.createAssociation(false, AggregationKind.NONE_LITERAL, "core", 1, 1, account, false,
				AggregationKind.NONE_LITERAL, "delta", 1, 1), "modifies");
		return modified;
	}

	/**
	 * @return A component whose «when» dependency names the delta package.
	 */
	public Component feature(String name, Package delta) {
		Component feature = (Component) model.createPackagedElement(name, UMLPackage.Literals.COMPONENT);
		apply(feature.createDependency(delta), "when");
		return feature;
	}

	/**
	 * @return A new attribute of the class, typed by one of the model's primitive types.
	 */
	public Property attribute(Class cls, String name, String type) {
		return cls.createOwnedAttribute(name, model.getOwnedType(type));
	}

	/**
	 * @return The element, with the profile's stereotype of that name applied.
	 */
	public <T extends Element> T apply(T element, String stereotype) {
		element.applyStereotype(profile.getOwnedStereotype(stereotype));
		return element;
	}

	/**
	 * Saves profile.uml and model.uml.
	 */
	public void save() throws IOException {
		profile.eResource().save(null);
		model.eResource().save(null);
	}
}
