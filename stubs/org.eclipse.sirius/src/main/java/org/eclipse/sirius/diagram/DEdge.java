/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram;

public interface DEdge extends DDiagramElement {
	EdgeTarget getSourceNode();

	void setSourceNode(EdgeTarget node);

	EdgeTarget getTargetNode();

	void setTargetNode(EdgeTarget node);
}
