package fr.brarivan.dsl.viewpoint.collab;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.sirius.business.api.dialect.command.CreateRepresentationCommand;
import org.eclipse.sirius.business.api.session.DefaultLocalSessionCreationOperation;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.diagram.DiagramPackage;
import org.eclipse.sirius.diagram.WorkspaceImage;
import org.eclipse.sirius.diagram.description.DiagramDescription;
import org.eclipse.sirius.tools.api.command.semantic.AddSemanticResourceCommand;
import org.eclipse.sirius.ui.business.api.viewpoint.ViewpointSelectionCallback;
import org.eclipse.sirius.ui.business.internal.commands.ChangeViewpointSelectionCommand;
import org.eclipse.sirius.viewpoint.ViewpointPackage;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.internal.CDOSessionCommitListener;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;
import fr.brarivan.dsl.viewpoint.collab.internal.util.CollaborativeSessionUtil;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/**
 * Test fixture: a repository and a workspace modelling project: model.ecore, representations.aird with a selected
 * viewpoint (from a plug-in .odesign) and one diagram whose node style is the project image images/logo.png.
 */
public final class SharedProjectFixture {
	/** The viewpoint model, a plug-in resource (platform:/plugin URIs are mapped to a file written once). */
	public static final URI ODESIGN = URI.createURI("platform:/plugin/fixture.viewpoints/fixture.odesign");

	/**
	 * Both are strings, the port too, as the registry lookup takes them.
	 */
	public static final String HOST = "localhost", PORT = "2036";

	public final String name;
	public final StandInRepository repository;
	public final IProject project;
	public final URI modelURI, airdURI;
	public final IFile image;

	/** Repository and project both named {@code name} (unique per test class). */
	public SharedProjectFixture(String name) throws Exception {
		this.name = name;
		// The repository is named like the project, so manager() and openSession() reach it by
		// name alone.
		repository = StandInRepository.create(name);
		NullProgressMonitor monitor = new NullProgressMonitor();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The project must be open before its folder and files can be created.
		project.create(monitor);
		project.open(monitor);
		project.getFolder("images").create(true, true, monitor);
		image = project.getFile("images/logo.png");
		// Every byte is fixed except the last, the name length, so fixtures whose names differ in
		// length write different image contents.
		image.create(new ByteArrayInputStream(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, (byte) name.length() }), true, monitor);

		modelURI = URI.createPlatformResourceURI(name + "/model.ecore", true);
		EPackage model = EcoreFactory.eINSTANCE.createEPackage();
		model.setName("model");
		model.setNsURI("http://fixture/" + name);
		EClass thing = EcoreFactory.eINSTANCE.createEClass();
		thing.setName("Thing");
		model.getEClassifiers().add(thing);
		// The model is saved to disk before the session adds it as a semantic resource.
		Resource modelResource = new ResourceSetImpl().createResource(modelURI);
		modelResource.getContents().add(model);
		modelResource.save(null);

		airdURI = URI.createPlatformResourceURI(name + "/representations.aird", true);
		DefaultLocalSessionCreationOperation creation = new DefaultLocalSessionCreationOperation(airdURI, monitor);
		creation.execute();
		Session session = creation.getCreatedSession();
		TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
		// Every change goes through the command stack, so it runs in a transaction of the
		// session's domain.
		domain.getCommandStack().execute(new AddSemanticResourceCommand(session, modelURI, monitor));
		// viewpoints() writes the .odesign on first use and maps its platform:/plugin prefix to
		// that file.
		Viewpoint viewpoint = (Viewpoint) domain.getResourceSet().getResource(viewpoints(), true).getContents().get(0);
		domain.getCommandStack().execute(new ChangeViewpointSelectionCommand(session, new ViewpointSelectionCallback(),
				Collections.singleton(viewpoint), Collections.emptySet(), false, monitor));
		EPackage semantic = (EPackage) domain.getResourceSet().getResource(modelURI, true).getContents().get(0);
		// The first representation description is the only one viewpoints() writes; the diagram
		// targets the semantic EPackage.
		CreateRepresentationCommand create = new CreateRepresentationCommand(session, viewpoint.getOwnedRepresentations().get(0),
				semantic, "Diagram of model", monitor);
		domain.getCommandStack().execute(create);
		// The node is added by hand, with a workspace image style pointing at the project image.
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				DNode node = (DNode) EcoreUtil.create(DiagramPackage.Literals.DNODE);
				node.setName("Thing");
				node.setTarget(semantic.getEClassifiers().get(0));
				node.getSemanticElements().add(semantic.getEClassifiers().get(0));
				WorkspaceImage style = (WorkspaceImage) EcoreUtil.create(DiagramPackage.Literals.WORKSPACE_IMAGE);
				// The relative form drops the leading slash: for name "demo" the path is
				// "demo/images/logo.png".
				style.setWorkspacePath(image.getFullPath().makeRelative().toString());
				// Lists the path among the style's custom features, so a refresh keeps it.
				style.getCustomFeatures().add(DiagramPackage.Literals.WORKSPACE_IMAGE__WORKSPACE_PATH.getName());
				node.setOwnedStyle(style);
				((DDiagram) create.getCreatedRepresentation()).getOwnedDiagramElements().add(node);
			}
		});
		// Saved before closing so the file on disk holds the diagram and its node.
		session.save(monitor);
		session.close(monitor);
	}

	/** The manager of the fixture repository, as the registry gives it (no licence check on this path). */
	public CDORepositoryManager manager() {
		return CDORepositoryManagerRegistry.getRepositoryManager(HOST, PORT, name, ConnectionType.TCP);
	}

	/** Shares the project's .aird (with what it refers to and its images) into the repository; returns the CDO paths. */
	public Set<String> share(CDOImporter importer, String comment) throws Exception {
		importer.setCommitComment(comment);
		// Only the .aird is named; the rest follows from what it refers to. The result is the set
		// of CDO paths.
		return importer.importLocalFilesIntoRepository(Collections.singleton(airdURI), manager(), false, true, List.of(), false,
				Map.of(), new NullProgressMonitor());
	}

	/** Another user's session on the repository, opened straight through CDO. */
	public CDOSession openSession() {
		CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
		// A new container on each call; the caller owns the returned session and closes it.
		configuration.setConnector(TCPUtil.getConnector(ContainerUtil.createContainer(), HOST));
		configuration.setRepositoryName(name);
		return configuration.openNet4jSession();
	}

	/**
	 * A local session of a new project connected to the shared project, as RemoteProjectConnectionHelper makes it,
	 * except for CollaborativeSession.connect: its licence check stays in force (it always refuses here), so the session
	 * begins behind it (see {@link #beginBehindLicenceCheck}).
	 */
	public CollaborativeDAnalysisSessionImpl openSharedSession(String localProjectName) throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		IProject local = ResourcesPlugin.getWorkspace().getRoot().getProject(localProjectName);
		local.create(monitor);
		local.open(monitor);
		DefaultLocalSessionCreationOperation creation = new DefaultLocalSessionCreationOperation(
				CollaborativeSessionUtil.createPathToLocalAird(localProjectName), monitor);
		creation.execute();
		CollaborativeDAnalysisSessionImpl session = (CollaborativeDAnalysisSessionImpl) creation.getCreatedSession();
		// The manager, transaction and commit listener are in place before the remote
		// representations file is added.
		beginBehindLicenceCheck(session, manager().getRepositoryConfiguration());
		// Repository path of the shared .aird: for name "demo", "/demo/representations.aird".
		session.addRemoteRepresentationsSet("/" + name + "/representations.aird");
		return session;
	}

	/**
	 * Puts the session in the state CollaborativeSession.connect leaves once past its licence check (the lines that
	 * follow the check): the licence check itself stays in force, tests begin behind it.
	 */
	public static void beginBehindLicenceCheck(CollaborativeDAnalysisSessionImpl session, RepositoryConfig config) throws Exception {
		CDORepositoryManager manager = CDORepositoryManagerRegistry.getRepositoryManager(config, session.getSessionResource());
		// Private fields set by reflection: renaming repositoryManager or sessionCommitListener in
		// the session class breaks this fixture.
		Field field = CollaborativeDAnalysisSessionImpl.class.getDeclaredField("repositoryManager");
		field.setAccessible(true);
		field.set(session, manager);
		// The session's transaction is opened before the commit listener registers.
		manager.getOrCreateTransaction(session);
		CDOSessionCommitListener listener = new CDOSessionCommitListener(session);
		listener.register();
		field = CollaborativeDAnalysisSessionImpl.class.getDeclaredField("sessionCommitListener");
		field.setAccessible(true);
		field.set(session, listener);
	}

	/**
	 * Whether a copy of the .aird contents equals the original but for the locations an import or an export rewrites
	 * (semantic resources, representation paths, image paths), which the tests check on their own.
	 */
	public static boolean equalsButRewrittenLocations(List<EObject> original, List<EObject> copy) {
		return new EcoreUtil.EqualityHelper() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean haveEqualAttribute(EObject originalObject, EObject copyObject, EAttribute attribute) {
				// These three attributes always compare equal; every other attribute is compared
				// as usual.
				return attribute == ViewpointPackage.eINSTANCE.getDAnalysis_SemanticResources()
						|| attribute == ViewpointPackage.eINSTANCE.getDRepresentationDescriptor_RepPath()
						|| attribute == DiagramPackage.Literals.WORKSPACE_IMAGE__WORKSPACE_PATH
						|| super.haveEqualAttribute(originalObject, copyObject, attribute);
			}
		}.equals(original, copy);
	}

	/** The workspace file at a platform URI loaded in a new resource set. */
	public static Resource load(URI uri) {
		return new ResourceSetImpl().getResource(uri, true);
	}

	/**
	 * Synchronized so concurrent callers write the file and the mapping only once.
	 */
	private static synchronized URI viewpoints() throws Exception {
		// The empty last segment gives a trailing slash, e.g.
		// "platform:/plugin/fixture.viewpoints/"; URI map entries match such folder prefixes.
		URI prefix = ODESIGN.trimSegments(1).appendSegment("");
		// Only the first call in the JVM writes the file; later calls find the mapping and reuse
		// it.
		if (!URIConverter.URI_MAP.containsKey(prefix)) {
			// putIfAbsent keeps any factory already registered for the odesign extension.
			Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().putIfAbsent("odesign", new XMIResourceFactoryImpl());
			// Temporary folder, again with a trailing slash, so the prefix maps onto it.
			URI folder = URI.createFileURI(Files.createTempDirectory("viewpoints").toString()).appendSegment("");
			Viewpoint viewpoint = (Viewpoint) EcoreUtil.create(org.eclipse.sirius.viewpoint.description.DescriptionPackage.eINSTANCE.getViewpoint());
			viewpoint.setName("FixtureViewpoint");
			DiagramDescription diagram = (DiagramDescription) EcoreUtil
					.create(org.eclipse.sirius.diagram.description.DescriptionPackage.eINSTANCE.getDiagramDescription());
			diagram.setName("FixtureDiagram");
			viewpoint.getOwnedRepresentations().add(diagram);
			ResourceSet set = new ResourceSetImpl();
			Resource resource = set.createResource(folder.appendSegment(ODESIGN.lastSegment()));
			resource.getContents().add(viewpoint);
			resource.save(null);
			// The mapping is added last, after the save, so the guard is passed only once the file
			// exists.
			URIConverter.URI_MAP.put(prefix, folder);
		}
		return ODESIGN;
	}
}
