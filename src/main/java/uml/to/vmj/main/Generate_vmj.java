package uml.to.vmj.main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.acceleo.engine.event.IAcceleoTextGenerationListener;
import org.eclipse.acceleo.engine.generation.strategy.IAcceleoGenerationStrategy;
import org.eclipse.acceleo.engine.service.AbstractAcceleoGenerator;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/** 
 * This class provides the entry point to generate vmj program files: one file 
 * corresponds to one class in UML model.
 */

public class Generate_vmj extends AbstractAcceleoGenerator {
	/**
	 * Name of the module that will be launched.
	 */
	public static final String MODULE_FILE_NAME = "/uml/to/vmj/main/generate_vmj";

	/**
	 * Name of the templates that are contained in the module.
	 */
	public static final String[] TEMPLATE_NAMES = { "generateElement" };

	/**
	 * List of properties files used by this acceleo generator.
	 */
	private List<String> propertiesFiles = new ArrayList<String>();

	/**
	 * This can be used to update the resource set's resource factory registry with all needed factories.
	 * 
	 * @param resourceSet
	 *            The resource set which registry has to be updated.
	 * @see org.eclipse.acceleo.engine.service.AbstractAcceleoGenerator#registerResourceFactories(org.eclipse.emf.ecore.resource.ResourceSet)
	 */
	public void registerResourceFactories(ResourceSet resourceSet) {
		super.registerResourceFactories(resourceSet);
		// UMLResourcesUtil.init prepares the resource set to load UML models and their standard
		// profiles when running outside Eclipse. Without it, loading the model given to the
		// constructors can fail.
		UMLResourcesUtil.init(resourceSet);
	}

	/**
	 * This can be used to update the resource set's package registry with all needed EPackages.
	 * 
	 * @param resourceSet
	 *            The resource set which registry has to be updated.
	 * @see org.eclipse.acceleo.engine.service.AbstractAcceleoGenerator#registerPackages(org.eclipse.emf.ecore.resource.ResourceSet)
	 */
	public void registerPackages(ResourceSet resourceSet) {
		super.registerPackages(resourceSet);

		// Maps the UML namespace URI to the UML metamodel so the model's objects load as UML
		// types. This is skipped when isInWorkspace reports UMLPackage as a workspace class.
		if (!isInWorkspace(UMLPackage.class)) {
			resourceSet.getPackageRegistry().put(UMLPackage.eINSTANCE.getNsURI(), UMLPackage.eINSTANCE);
		}
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.acceleo.engine.service.AbstractAcceleoGenerator#doGenerate(org.eclipse.emf.common.util.Monitor)
	 */
	public void doGenerate(Monitor monitor) throws IOException {
		super.doGenerate(monitor);
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.acceleo.engine.service.AbstractAcceleoGenerator#getGenerationListeners()
	 */
	public List<IAcceleoTextGenerationListener> getGenerationListeners() {
		return super.getGenerationListeners();
	}

	/** 
	 * Provides access to the default generation strategy that have been created for this generator.
	 * @return The default generation strategy for this generator.
	 */
	public IAcceleoGenerationStrategy getGenerationStrategy() {
		return super.getGenerationStrategy();
	}

	/**
	 * This can be used to retrieve the template implementation file.
	 * 
	 * @return Path of the template implementation file.
	 */
	public String getModuleName() {
		return MODULE_FILE_NAME;
	}

	/**
	 * This can be used to get a list of the properties files used by this
	 * generator.
	 * 
	 * @return The list of properties file paths of this acceleo generator.
	 */
	public List<String> getProperties() {
		return propertiesFiles;
	}
	
	/**
	 * Add a properties file path.
	 * @param propertiesFile
	 */
	public void addPropertiesFile(String propertiesFile) {
		// Paths are kept in call order and duplicates are not removed.
		propertiesFiles.add(propertiesFile);
	}

	/**
	 * This can be used in order to provide the launcher with the list of all the templates that can be
	 * called at the root of a generation.
	 * 
	 * @return The list of all the templates that can be called at the root of a generation.
	 */
	public String[] getTemplateNames() {
		// This is the shared static array itself, so changing an element affects every generator.
		return TEMPLATE_NAMES;
	}
	
	/**
	 * Class constructor
	 */
	public Generate_vmj() {
		super();
	}

	/**
	 * This is static so services without a generator instance, such as AdditionalServices, can
	 * reach the output folder. Each argument constructor overwrites it, so only the most recently
	 * constructed generator's folder is visible. It stays null until one of those constructors
	 * runs.
	 */
	private static String generatedPath;

	/**
	 * This can be used in order to use the acceleo engine to generate vmj program file of a given model.
	 * 
	 * @param modelURI
	 *            Path under which the model can be found (this can be a workspace-relative path if the
	 *            model is contained in a plugin or any valid absolute file system path).
	 * @param targetFolder
	 *            Folder in which the files are to be generated (this has to be an absolute
	 *            file system path).
	 * @param arguments
	 *            Arguments of the generation : it should respect the order of the parameters of the
	 *            "main" template.
	 * @throws IOException
	 *             This can be thrown during the generation process if the target of the given
	 *             <code>targetFolder</code> cannot be found or is a file instead of a folder.
	 */
	public Generate_vmj(URI modelURI, File targetFolder, List<?> arguments) throws IOException {
		// Set before initialize so the folder is already recorded when generation starts. A null
		// targetFolder throws NullPointerException here.
		Generate_vmj.generatedPath = targetFolder.toString();
		initialize(modelURI, targetFolder, arguments);
	}

	/**
	 * This can be used in order to use the acceleo engine to generate vmj program files from a given
	 * model.
	 * 
	 * @param model
	 *            Root of the model.
	 * @param targetFolder
	 *            Folder in which the files are to be generated (this has to be an absolute
	 *            file system path).
	 * @param arguments
	 *            Arguments of the generation : it should respect the order of the parameters of the
	 *            "main" template.
	 * @throws IOException
	 *             This can be thrown during the generation process if the target of the given
	 *             <code>targetFolder</code> cannot be found or is a file instead of a folder.
	 */
	public Generate_vmj(EObject model, File targetFolder, List<?> arguments) throws IOException {
		Generate_vmj.generatedPath = targetFolder.toString();
		initialize(model, targetFolder, arguments);
	}
	
	/**
	 * Returns null if neither argument constructor has run yet.
	 */
	public static String getGeneratedPath() {
		return generatedPath;
	}

	/** 
	 * Entry point of the Acceleo generator application.
	 * 
	 * @param args
	 *            Arguments of the generation.
	 */
	public static void main(String[] args) {
		// Expected layout is the model path, the target folder, then zero or more properties file
		// paths.
		if (args.length >= 2) {
			try {
				// args[0] is taken as a file system path, not a platform or workspace URI.
				final URI modelURI = URI.createFileURI(args[0]);
				final File folder = new File(args[1]);
				// The list stays empty, so the template receives no arguments beyond the model
				// element.
				final List<String> arguments = new ArrayList<String>();
				final Generate_vmj generator = new Generate_vmj(modelURI, folder, arguments);
				// Properties files must be added after construction but before doGenerate for
				// generation to use them.
				for (int i = 2; i < args.length; i++) {
					generator.addPropertiesFile(args[i]);
				}
				generator.doGenerate(new BasicMonitor());
			} catch (IOException e) {
				// IOException is only printed, so the process still ends normally.
				e.printStackTrace();
			}
		} else {
			// With fewer than two arguments nothing is generated; only this message is printed.
			System.out.println("Arguments not valid : {model, folder}.");
		}
	}
}
