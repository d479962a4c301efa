package fr.brarivan.dsl.viewpoint.collab.api.util;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helper removing from a cross referencer the CDO {@link EObject}s and settings that have an
 * INVALID CDOState.
 */
public class CDOCrossReferencerHelper {

	public CDOCrossReferencerHelper() {
	}

	/**
	 * Removes from the given cross referencer the keys whose CDO object is INVALID, and the
	 * settings whose CDO object is INVALID.
	 * 
	 * @param crossReferencer
	 *            the cross referencer to clean.
	 */
	public void removeInvalidCDOObjects(EcoreUtil.CrossReferencer crossReferencer) {
		/*
		 * Iterate over copies so that the cross referencer can be modified afterwards.
		 */
		List<EObject> invalidEObjects = new ArrayList<EObject>();
		List<Entry<EObject, EStructuralFeature.Setting>> invalidSettings = new ArrayList<Entry<EObject, EStructuralFeature.Setting>>();

		// Iterating over a snapshot of the entries keeps this loop independent of the removals
		// made from the cross referencer afterwards.
		Iterator<Entry<EObject, Collection<EStructuralFeature.Setting>>> entryIterator = new ArrayList<Entry<EObject, Collection<EStructuralFeature.Setting>>>(
				crossReferencer.entrySet()).iterator();
		while (entryIterator.hasNext()) {
			Entry<EObject, Collection<EStructuralFeature.Setting>> entry = entryIterator.next();
			EObject eObject = entry.getKey();
			CDOObject cdoObject = CDOUtil.getCDOObject(eObject);

			// A key that is not a CDO object gives null and is kept. An INVALID key is dropped
			// whole, so its settings are not inspected.
			if (cdoObject != null && cdoObject.cdoState() == CDOState.INVALID) {
				/*
				 * The eObject was removed from its session.
				 */
				invalidEObjects.add(eObject);
			} else {
				for (EStructuralFeature.Setting setting : new ArrayList<EStructuralFeature.Setting>(
						entry.getValue())) {
					EObject referencingEObject = setting.getEObject();
					CDOObject cdoReferencingObject = CDOUtil.getCDOObject(referencingEObject);
					// Settings whose referencing object is not a CDO object are kept.
					if (cdoReferencingObject != null && cdoReferencingObject.cdoState() == CDOState.INVALID) {
						/*
						 * The eObject was removed from its session.
						 */
						invalidSettings.add(new SimpleEntry<EObject, EStructuralFeature.Setting>(eObject, setting));
					}
				}
			}
		}

		/*
		 * Second loop to remove the invalid objects, outside of the iteration.
		 */
		for (EObject invalidEObject : invalidEObjects) {
			// Removing through the key set drops the whole entry, settings included.
			crossReferencer.keySet().remove(invalidEObject);
			CDOSiriusActivator.getDefault().logForDebug(
					Messages.CDOCrossReferencerHelper_invalidObjectRemovalDebugMessage, null);
		}

		for (Entry<EObject, EStructuralFeature.Setting> invalidSetting : invalidSettings) {
			crossReferencer.get(invalidSetting.getKey()).remove(invalidSetting.getValue());
			CDOSiriusActivator.getDefault().logForDebug(
					Messages.CDOCrossReferencerHelper_invalidSettingRemovalDebugMessage, null);
		}
	}

}
