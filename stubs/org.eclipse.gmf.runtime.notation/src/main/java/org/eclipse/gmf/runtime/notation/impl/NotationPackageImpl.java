/* Stand-in for GMF notation: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Models only View, Node and Diagram with the type, element, persistedChildren, diagram and name
 * features; the real notation package has many more classifiers and features, so models using any
 * others cannot be read against this stub.
 */
public class NotationPackageImpl extends EPackageImpl implements NotationPackage {
    private static NotationPackageImpl instance;
    private EClass view;
    private EClass node;
    private EClass diagram;
    private EAttribute viewType;
    private EReference viewElement;
    private EReference viewPersistedChildren;
    private EReference viewDiagram;
    private EAttribute diagramName;

    private NotationPackageImpl() {
        super(eNS_URI, NotationFactory.eINSTANCE);
    }

    public static synchronized NotationPackage init() {
        if (instance == null) {
            Object registered = EPackage.Registry.INSTANCE.get(eNS_URI);
            if (registered instanceof NotationPackageImpl) {
                return (NotationPackageImpl) registered;
            }
            instance = new NotationPackageImpl();
            instance.build();
            instance.freeze();
            EPackage.Registry.INSTANCE.put(eNS_URI, instance);
        }
        return instance;
    }

    private void build() {
        setName(eNAME);
        setNsPrefix(eNS_PREFIX);
        setNsURI(eNS_URI);
        view = createEClass(VIEW);
        createEAttribute(view, VIEW__TYPE);
        createEReference(view, VIEW__ELEMENT);
        createEReference(view, VIEW__PERSISTED_CHILDREN);
        createEReference(view, VIEW__DIAGRAM);
        viewType = (EAttribute) view.getEStructuralFeatures().get(0);
        viewElement = (EReference) view.getEStructuralFeatures().get(1);
        viewPersistedChildren = (EReference) view.getEStructuralFeatures().get(2);
        viewDiagram = (EReference) view.getEStructuralFeatures().get(3);
        node = createEClass(NODE);
        diagram = createEClass(DIAGRAM);
        createEAttribute(diagram, DIAGRAM__NAME);
        diagramName = (EAttribute) diagram.getEStructuralFeatures().get(0);
        EcorePackage ecore = EcorePackage.eINSTANCE;
        view.getESuperTypes().add(ecore.getEModelElement());
        node.getESuperTypes().add(view);
        diagram.getESuperTypes().add(view);
        initEClass(view, View.class, "View", true, false, true);
        initEAttribute(viewType, ecore.getEString(), "type", "", 0, 1, View.class, false, false, true, false, false, true, false, true);
        initEReference(viewElement, ecore.getEObject(), null, "element", null, 0, 1, View.class, false, false, true, false, true, true, true, false, true);
        initEReference(viewPersistedChildren, node, null, "persistedChildren", null, 0, -1, View.class, false, false, true, true, false, false, true, false, true);
        initEReference(viewDiagram, diagram, null, "diagram", null, 0, 1, View.class, true, true, false, false, false, false, true, true, true);
        initEClass(node, Node.class, "Node", false, false, true);
        initEClass(diagram, Diagram.class, "Diagram", false, false, true);
        initEAttribute(diagramName, ecore.getEString(), "name", "", 0, 1, Diagram.class, false, false, true, false, false, true, false, true);
    }

    public EClass getView() { return view; }
    public EAttribute getView_Type() { return viewType; }
    public EReference getView_Element() { return viewElement; }
    public EReference getView_PersistedChildren() { return viewPersistedChildren; }
    public EReference getView_Diagram() { return viewDiagram; }
    public EClass getNode() { return node; }
    public EClass getDiagram() { return diagram; }
    public EAttribute getDiagram_Name() { return diagramName; }
    public NotationFactory getNotationFactory() { return (NotationFactory) getEFactoryInstance(); }
}
