/*
 * Creates a new CDO resource at a path in the given transaction and puts into it one root object,
 * built by class name through the EPackage's factory. Every value is captured at construction and
 * read only when the recording command executes on the supplied domain.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commands;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Create a new semantic remote resource.
 */
public class CreateRemoteResourceCommand extends RecordingCommand {

    CDOTransaction transaction;

    String path;

    EPackage ePackage;

    String rootEClassName;

    public CreateRemoteResourceCommand(final TransactionalEditingDomain domain,
                                       final String label,
                                       final CDOTransaction transaction,
                                       final String path,
                                       final EPackage ePackage,
                                       final String rootEClassName) {

        super(domain, label);
        this.transaction = transaction;
        this.path = path;
        this.ePackage = ePackage;
        this.rootEClassName = rootEClassName;
    }

    @Override
    protected void doExecute() {

        final CDOResource createdResource = transaction.createResource(path);

        // rootEClassName must name an EClass of ePackage; any other classifier kind, such as an
        // EDataType, fails this cast.
        final EClass eClass = (EClass) ePackage.getEClassifier(rootEClassName);
        final EObject rootObject = ePackage.getEFactoryInstance().create(eClass);
        // When no root object is produced, the resource is still created but stays empty.
        if (rootObject != null) {
            createdResource.getContents().add(rootObject);
        }
    }

}
