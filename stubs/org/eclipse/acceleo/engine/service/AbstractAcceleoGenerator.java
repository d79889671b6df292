/*
 * Stand-in for the Acceleo 3 engine, which no reachable registry serves. It holds only what
 * Generate_vmj calls or overrides, and runs the part of MTL that the project's module uses.
 */
package org.eclipse.acceleo.engine.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.acceleo.engine.event.IAcceleoTextGenerationListener;
import org.eclipse.acceleo.engine.generation.strategy.IAcceleoGenerationStrategy;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Loads a model and runs the main templates of an MTL module on it, writing each [file] block
 * under the target folder.
 */
public abstract class AbstractAcceleoGenerator {
	/** A tag of the module; quoted strings in it may hold any character. */
	private static final Pattern TAG = Pattern.compile("\\[(?:'[^']*'|[^\\]'])*\\]");

	/** A block tag: a line that holds only these leaves no line in the output. */
	private static final Pattern BLOCK = Pattern.compile(
			"\\[/?(?:comment|module|query|template|file|for|if|else)\\b(?:'[^']*'|[^\\]'])*\\]");

	/** A name and its parameters, then, for a query, the expression after '='. */
	private static final Pattern SIGNATURE = Pattern.compile("(\\w+)\\s*\\((.*?)\\)(?:[^=]*=(.*)/)?",
			Pattern.DOTALL);

	/** The head of a [for]: its variable and its expression. */
	private static final Pattern FOR = Pattern.compile("\\(\\s*(\\w+)[^|]*\\|(.*)\\)", Pattern.DOTALL);

	/** A token of an expression. */
	private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\\w+|\\S)");

	/** Root of the model. */
	private EObject model;

	/** Folder under which the files are written. */
	private File targetFolder;

	/** Metamodel that the module names. */
	private EPackage metamodel;

	/** Templates of the module by name. */
	private final Map<String, Node> templates = new HashMap<>();

	/** Queries of the module by name: their parameters and their expression. */
	private final Map<String, String[]> queries = new HashMap<>();

	/** Tokens of the module: text, or a tag with its brackets. */
	private final List<String> tokens = new ArrayList<>();

	/** Index of the next token to parse. */
	private int next;

	/**
	 * @return Path of the module, without its ".mtl" extension, on the class path.
	 */
	public abstract String getModuleName();

	/**
	 * @return Names of the templates called on the model's elements.
	 */
	public abstract String[] getTemplateNames();

	/**
	 * @return Paths of the properties files of the generation.
	 */
	public abstract List<String> getProperties();

	/**
	 * Loads the model into a prepared resource set and goes on with its root.
	 */
	public void initialize(URI modelURI, File folder, List<?> arguments) throws IOException {
		ResourceSet resourceSet = new ResourceSetImpl();
		registerResourceFactories(resourceSet);
		registerPackages(resourceSet);
		initialize(resourceSet.getResource(modelURI, true).getContents().get(0), folder, arguments);
	}

	/**
	 * Keeps the model root and the folder under which the files are written.
	 */
	public void initialize(EObject element, File folder, List<?> arguments) throws IOException {
		model = element;
		targetFolder = folder;
	}

	/**
	 * Registers XMI for every extension.
	 */
	public void registerResourceFactories(ResourceSet resourceSet) {
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
				.put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
	}

	/**
	 * Registers the Ecore package.
	 */
	public void registerPackages(ResourceSet resourceSet) {
		resourceSet.getPackageRegistry().put(EcorePackage.eNS_URI, EcorePackage.eINSTANCE);
	}

	/**
	 * @return false: outside Eclipse there is no workspace.
	 */
	protected boolean isInWorkspace(Class<?> ePackageClass) {
		return false;
	}

	/**
	 * @return The listeners of the generation: none in this stand-in.
	 */
	public List<IAcceleoTextGenerationListener> getGenerationListeners() {
		return new ArrayList<>();
	}

	/**
	 * @return null: this stand-in writes each file itself.
	 */
	public IAcceleoGenerationStrategy getGenerationStrategy() {
		return null;
	}

	/**
	 * Reads the module and calls each main template on the model root and on every element it
	 * contains that is of the template's parameter type.
	 */
	public void doGenerate(Monitor monitor) throws IOException {
		String source;
		try (InputStream in = getClass().getResourceAsStream(getModuleName() + ".mtl")) {
			if (in == null) {
				throw new IOException("Module not found: " + getModuleName());
			}
			source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		StringBuilder kept = new StringBuilder();
		for (String line : source.split("\r?\n", -1)) {
			Matcher block = BLOCK.matcher(line);
			if (!line.isBlank() && block.replaceAll("").isBlank()) {
				block.reset();
				while (block.find()) {
					kept.append(block.group());
				}
			} else {
				kept.append(line).append('\n');
			}
		}
		Matcher tag = TAG.matcher(kept);
		int last = 0;
		while (tag.find()) {
			tokens.add(kept.substring(last, tag.start()));
			tokens.add(tag.group());
			last = tag.end();
		}
		tokens.add(kept.substring(last));
		parse(new ArrayList<>());
		List<EObject> elements = new ArrayList<>(List.of(model));
		model.eAllContents().forEachRemaining(elements::add);
		for (String name : getTemplateNames()) {
			Node template = templates.get(name);
			String[] parameter = signature(template.head).group(2).split(":");
			EClassifier type = metamodel.getEClassifier(parameter[1].trim());
			for (EObject element : elements) {
				if (type.isInstance(element)) {
					Map<String, Object> variables = new HashMap<>();
					variables.put(parameter[0].trim(), element);
					run(template.body, variables, new StringBuilder());
				}
			}
		}
	}

	/** Parses tokens into nodes until an end or [else] tag, which it returns. */
	private String parse(List<Node> nodes) {
		while (next < tokens.size()) {
			String token = tokens.get(next++);
			if (!token.startsWith("[")) {
				nodes.add(new Node("text", token));
				continue;
			}
			String tag = token.substring(1, token.length() - 1).trim();
			String word = tag.split("[^\\w/]", 2)[0];
			if (word.startsWith("/") || word.equals("else")) {
				return tag;
			} else if (word.equals("module")) {
				metamodel = EPackage.Registry.INSTANCE.getEPackage(tag.split("'")[1]);
			} else if (word.equals("query")) {
				Matcher query = signature(tag);
				queries.put(query.group(1), new String[] { query.group(2), query.group(3) });
			} else if (tag.endsWith("/")) {
				if (!word.equals("comment")) {
					nodes.add(new Node("expression", tag.substring(0, tag.length() - 1)));
				}
			} else {
				Node block = new Node(word, tag.substring(word.length()));
				nodes.add(block);
				if (parse(block.body).equals("else")) {
					parse(block.orElse);
				}
				if (word.equals("template")) {
					templates.put(signature(block.head).group(1), block);
				}
			}
		}
		return null;
	}

	/** Runs nodes with the given variables, appending their text to out. */
	private void run(List<Node> nodes, Map<String, Object> variables, StringBuilder out) throws IOException {
		for (Node node : nodes) {
			if (node.kind.equals("text")) {
				out.append(node.head);
			} else if (node.kind.equals("expression")) {
				out.append(text(new Expression(node.head, variables).value()));
			} else if (node.kind.equals("if")) {
				boolean holds = Boolean.TRUE.equals(new Expression(node.head, variables).value());
				run(holds ? node.body : node.orElse, variables, out);
			} else if (node.kind.equals("for")) {
				Matcher head = FOR.matcher(node.head);
				head.find();
				Object items = new Expression(head.group(2), variables).value();
				for (Object item : items instanceof Collection ? (Collection<?>) items : List.of(items)) {
					Map<String, Object> inner = new HashMap<>(variables);
					inner.put(head.group(1), item);
					run(node.body, inner, out);
				}
			} else if (node.kind.equals("file")) {
				Expression head = new Expression(node.head, variables);
				head.expect("(");
				List<Object> arguments = head.arguments(")");
				StringBuilder content = new StringBuilder();
				run(node.body, variables, content);
				File file = new File(targetFolder, text(arguments.get(0)));
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), content, StandardOpenOption.CREATE, Boolean.TRUE.equals(arguments
						.get(1)) ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
			}
		}
	}

	/** Matches a signature, which must be there. */
	private static Matcher signature(String text) {
		Matcher matcher = SIGNATURE.matcher(text);
		if (!matcher.find()) {
			throw new IllegalStateException("No signature in " + text);
		}
		return matcher;
	}

	/** Text of a value. */
	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	/** A piece of a template: text, an expression, or a block with its body and its else. */
	private static final class Node {
		final String kind;
		final String head;
		final List<Node> body = new ArrayList<>();
		final List<Node> orElse = new ArrayList<>();

		Node(String kind, String head) {
			this.kind = kind;
			this.head = head;
		}
	}

	/** One expression, evaluated as its tokens are read. */
	private final class Expression {
		private final List<String> tokens = new ArrayList<>();
		private final Map<String, Object> variables;
		private int next;
		/** Set while operands whose value can't matter are read, not evaluated. */
		private boolean skip;

		Expression(String source, Map<String, Object> variables) {
			Matcher token = TOKEN.matcher(source);
			while (token.find()) {
				tokens.add(token.group(1));
			}
			this.variables = variables;
		}

		Object value() {
			Object value = and();
			if (next < tokens.size()) {
				throw new IllegalStateException("Unexpected " + tokens.get(next) + " in " + tokens);
			}
			return value;
		}

		List<Object> arguments(String close) {
			List<Object> arguments = new ArrayList<>();
			if (!accept(close)) {
				do {
					arguments.add(and());
				} while (accept(","));
				expect(close);
			}
			return arguments;
		}

		boolean accept(String token) {
			if (next < tokens.size() && tokens.get(next).equals(token)) {
				next++;
				return true;
			}
			return false;
		}

		void expect(String token) {
			if (!accept(token)) {
				throw new IllegalStateException("Expected " + token + " at " + next + " in " + tokens);
			}
		}

		/** Operands joined by "and"; once one is false, the others are only read. */
		private Object and() {
			Object value = sum();
			while (accept("and")) {
				boolean skipped = skip;
				skip = skipped || !Boolean.TRUE.equals(value);
				Object right = sum();
				value = !skip && Boolean.TRUE.equals(right);
				skip = skipped;
			}
			return value;
		}

		private Object sum() {
			Object value = unary();
			while (accept("+")) {
				value = text(value) + text(unary());
			}
			return value;
		}

		private Object unary() {
			return accept("not") ? !Boolean.TRUE.equals(unary()) : navigation();
		}

		private Object navigation() {
			Object value = primary();
			while (accept(".")) {
				String name = tokens.get(next++);
				if (name.equals("oclIsKindOf") && accept("(")) {
					EClassifier type = metamodel.getEClassifier(tokens.get(next++));
					expect(")");
					value = !skip && type.isInstance(value);
				} else if (!skip) {
					EObject object = (EObject) value;
					EStructuralFeature feature = object.eClass().getEStructuralFeature(name);
					if (feature == null) {
						throw new IllegalStateException("No feature " + name + " on " + object.eClass().getName());
					}
					value = object.eGet(feature);
				}
			}
			return value;
		}

		private Object primary() {
			String token = tokens.get(next++);
			if (token.startsWith("'")) {
				return token.substring(1, token.length() - 1);
			} else if (token.equals("(")) {
				Object value = and();
				expect(")");
				return value;
			} else if (token.equals("true") || token.equals("false")) {
				return Boolean.valueOf(token);
			} else if (token.equals("Sequence")) {
				expect("{");
				return arguments("}");
			} else if (!accept("(")) {
				if (!variables.containsKey(token)) {
					throw new IllegalStateException("Unknown variable " + token);
				}
				return variables.get(token);
			}
			List<Object> arguments = arguments(")");
			if (skip) {
				return null;
			} else if (token.equals("invoke")) {
				return invoke(text(arguments.get(0)), text(arguments.get(1)), (List<?>) arguments.get(2));
			}
			String[] query = queries.get(token);
			if (query == null) {
				throw new IllegalStateException("Unknown query " + token);
			}
			Map<String, Object> parameters = new HashMap<>();
			String[] names = query[0].split(",");
			for (int i = 0; i < names.length; i++) {
				parameters.put(names[i].split(":")[0].trim(), arguments.get(i));
			}
			return new Expression(query[1], parameters).value();
		}

		/** Calls the Java method of the signature "name(param.Type, ...)" on a new service. */
		private Object invoke(String className, String signature, List<?> arguments) {
			String[] parts = signature.split("[(),\\s]+");
			try {
				Class<?> service = Class.forName(className);
				Class<?>[] types = new Class<?>[parts.length - 1];
				for (int i = 1; i < parts.length; i++) {
					types[i - 1] = Class.forName(parts[i]);
				}
				Object instance = service.getDeclaredConstructor().newInstance();
				return service.getMethod(parts[0], types).invoke(instance, arguments.toArray());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot invoke " + signature, e);
			}
		}
	}
}
