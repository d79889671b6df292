package uml.to.vmj.services;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;

import uml.to.vmj.main.Generate_vmj;

/**
 * externed class for service use.
 */
public class AdditionalServices {
	
	/**
	 * constant Stereotype name
	 */
	static final String REMOVES_STEREOTYPE = "removes";
	static final String ADDS_STEREOTYPE = "adds";
	static final String MODIFIED_CLASS_STEREOTYPE = "modifiedClass";
	static final String MODIFIES_STEREOTYPE = "modifies";
	
	/**
	 * Check to see if UML Element has stereotype by name.
	 * @param el : Element
	 * @param stereotypeName : String
	 * @return true if a stereotype with that name is applied
	 */
	public boolean hasStereotype(Element el, String stereotypeName) {
		// Stereotypes are matched by simple name only, so same-named stereotypes from different
		// profiles all count.
		List<Stereotype> stereotypes = el.getAppliedStereotypes();
		for (Stereotype stereotype: stereotypes) {
			if (stereotype.getName().equals(stereotypeName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the class's own attributes are checked, not inherited ones.
	 */
	public boolean attributeHasStereotype(org.eclipse.uml2.uml.Class cls, String stereotypeName) {
		List<Property> propList = cls.getAttributes();
		for (Property prop : propList) {
			if (hasStereotype(prop, stereotypeName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get attributes of the modified core class, without those marked "removes"
	 * in the modified class.
	 * @param cls
	 * @return
	 */
	public EList<Property> getNewAttributes(org.eclipse.uml2.uml.Class cls) {
		// cls should have modifiedClass stereotype
		if (hasStereotype(cls, MODIFIED_CLASS_STEREOTYPE)) {
			EList<Property> clsAttributes = cls.getAttributes();
			EList<Property> removedAttributes = getAttributesWithStereotype(clsAttributes, REMOVES_STEREOTYPE);
			getAttributesWithStereotype(clsAttributes, ADDS_STEREOTYPE);
			EList<Property> coreAttributes = new BasicEList<Property>();
			// find core Attributes
			for (Association ass : cls.getAssociations())
				if (hasStereotype(ass, MODIFIES_STEREOTYPE)) {
					for (Element el : ass.getRelatedElements()) {
						// A related element that is not a Class throws ClassCastException.
						org.eclipse.uml2.uml.Class targetClass = (org.eclipse.uml2.uml.Class) el;
						if (!targetClass.equals(cls)) {
							coreAttributes = targetClass.getAttributes();
						}
					}
				}
			// Matching is by name. Example: core {id, name, price} minus removes {price} gives
			// {id, name}.
			return setDifference(coreAttributes, removedAttributes);
		} else {
			throw new IllegalArgumentException("Class must have " + MODIFIED_CLASS_STEREOTYPE + " stereotype");
		}
	}

	/**
	 * Get modified class of the client package
	 * @param cmp
	 * @return
	 */
	public org.eclipse.uml2.uml.Class getClientModifiedClass(Component cmp) {
		// If there is no "when" dependency, pkg is null and the next line throws
		// NullPointerException.
		org.eclipse.uml2.uml.Package pkg = getClientPackage(cmp);
		for (Type type : pkg.getOwnedTypes()) {
			// Compares the exact metaclass name, so Class subtypes such as Component are skipped.
			// The first match in owned order is returned.
			if (type.eClass().getName().equals("Class")) {
				if (hasStereotype(type, MODIFIED_CLASS_STEREOTYPE)) {
					return (org.eclipse.uml2.uml.Class) type;
				}
			}
		}
		return null;
	}

	/**
	 * get client packages which is required by this component
	 * @param cmp
	 * @return
	 */
	public org.eclipse.uml2.uml.Package getClientPackage(Component cmp) {
		org.eclipse.uml2.uml.Package pkg = null;
		EList<Dependency> depList = cmp.getClientDependencies();
		for (Dependency dep : depList) {
			if (hasStereotype(dep, "when")) {
				// Only the first "when" dependency and its first supplier are used. A supplier
				// that is not a Package throws ClassCastException.
				pkg = (org.eclipse.uml2.uml.Package) dep.getSuppliers().get(0);
				break;
			}
		}
		return pkg;
	}
	
	/**
	 * get related package
	 * @param cmp
	 * @return
	 */
	public EList<org.eclipse.uml2.uml.Package> getRelatedPackage(Component cmp) {
		return getRelatedPackage(getClientPackage(cmp));
	}
	
	/**
	 * get related package
	 * @param pkg
	 * @return
	 */
	public EList<org.eclipse.uml2.uml.Package> getRelatedPackage(org.eclipse.uml2.uml.Package pkg) {
		return getRelatedPackageHelper(pkg, new BasicEList<>());
	}
	
	/**
	 * helper method
	 * @param pkg 
	 * @param pkgList
	 * @return
	 */
	public EList<org.eclipse.uml2.uml.Package> getRelatedPackageHelper(org.eclipse.uml2.uml.Package pkg, EList<org.eclipse.uml2.uml.Package> pkgList) {
		// Depth-first: predecessors reached through "after" come before the package itself.
		// Example: C after B, B after A gives [A, B, C]. A non-delta package is neither added nor
		// followed. No visited set is kept, so a package reachable by two paths appears twice.
		if (hasStereotype(pkg, "delta")) {
			EList<Dependency> depList = pkg.getClientDependencies();
			for (Dependency dep : depList) {
				if (hasStereotype(dep, "after")) {
					org.eclipse.uml2.uml.Package aPkg = (org.eclipse.uml2.uml.Package) dep.getSuppliers().get(0);
					// The returned list is the same pkgList, filled in place.
					getRelatedPackageHelper(aPkg, pkgList);
				}
			}
			pkgList.add(pkg);
			return pkgList;
		}
		else {
			return pkgList;
		}
	}
	
	/**
	 * get list of attributes having the given stereotype.
	 * @param propList
	 * @param stereotypeName
	 * @return
	 */
	private EList<Property> getAttributesWithStereotype(EList<Property> propList, String stereotypeName) {
		EList<Property> result = new BasicEList<Property>();
		for (Property prop : propList) {
			if (hasStereotype(prop, stereotypeName)) {
				result.add(prop);
			}
		}
		return result;
	}
	
	/**
	 * check if @propList contain @propB (by name) or not.
	 * @param propList
	 * @param propB
	 * @return
	 */
	private boolean contains(EList<Property> propList, Property propB) {
		for (Property propA : propList) {
			if (propA.getName().equals(propB.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * return propListA - propListB.
	 * @param propListA
	 * @param propListB
	 * @return
	 */
	private EList<Property> setDifference(EList<Property> propListA, EList<Property> propListB) {
		EList<Property> result = new BasicEList<Property>();
		for (Property propA : propListA) {
			if (!contains(propListB, propA)) {
				result.add(propA);
			}
		}
		return result;
	}
	
	/**
	 * Delete the last character (the closing }) at the end of file
	 * @param filepath
	 * @return always false
	 */
	public boolean deleteLastCurlyBracket(String filepath) {
		Scanner sc = null;
		FileWriter fw = null;
		try {
			// The path is relative to the output folder of the most recently constructed
			// generator.
			String newPath = Generate_vmj.getGeneratedPath() + "/" + filepath;
			sc = new Scanner(new File(newPath));
			// "\\Z" makes the whole file one token, without its final line terminator. An empty
			// file makes next() throw, which is caught, and the file is left unchanged.
			sc.useDelimiter("\\Z");
			String content = sc.next();
			// Exactly one character is removed whether or not it is '}'. The dropped final line
			// terminator is also not written back.
			String withoutLastCharacter = content.substring(0, content.length() - 1);
			// Opened only after reading, because FileWriter truncates the file.
			fw = new FileWriter(newPath);
			fw.write(withoutLastCharacter);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sc != null) {
					sc.close();
				}
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns false whether or not the rewrite succeeded; failures are only printed.
		return false;
	}
}
