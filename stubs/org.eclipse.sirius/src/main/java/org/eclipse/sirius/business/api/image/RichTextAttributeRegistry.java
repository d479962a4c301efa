/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.image;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;

/** The attributes whose values are rich text (HTML that may hold image paths). */
public final class RichTextAttributeRegistry {
	public static final RichTextAttributeRegistry INSTANCE = new RichTextAttributeRegistry();

	private final Set<EAttribute> attributes = new LinkedHashSet<>();

	public synchronized void add(EAttribute attribute) {
		attributes.add(attribute);
	}

	public synchronized Collection<EAttribute> getEAttributes() {
		return new LinkedHashSet<>(attributes);
	}
}
