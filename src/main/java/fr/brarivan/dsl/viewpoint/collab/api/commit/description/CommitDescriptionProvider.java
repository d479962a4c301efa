package fr.brarivan.dsl.viewpoint.collab.api.commit.description;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.transaction.CDOTransaction;

/**
 * Entry point to manipulate contributions based on {@link CommitDescriptionParticipant} extension
 * point.
 */
public class CommitDescriptionProvider implements IRegistryEventListener {

	/**
	 * Identifier of the extension point whose "participant" elements are read; contributions under
	 * any other element name are ignored.
	 */
	public static final String EXTENSION_POINT = "fr.brarivan.dsl.viewpoint.collab.commitdescriptionparticipant"; //$NON-NLS-1$

	private static final String ELEM_NAME_EXT_POINT = "participant";

	private static final String LABEL_ATTR_EXT_POINT = "label";

	private static final String IMPL_ATTR_EXT_POINT = "impl";

	private static final String PRIORITY_ATTR_EXT_POINT = "priority";

	private IExtensionRegistry registry;

	private final BooleanSupplier activator;

	private final Supplier<String> preferredParticipantProvider;

	private List<ParticipantDescriptor> participantDescriptors;

	public CommitDescriptionProvider(BooleanSupplier activator, Supplier<String> preferredParticipantProvider) {
		this.activator = activator;
		this.preferredParticipantProvider = preferredParticipantProvider;
	}

	/**
	 * Registers as extension registry listener and reads current state of contributions.
	 * 
	 * @param aRegistry
	 *            registry to read contributions from
	 */
	public void init(IExtensionRegistry aRegistry) {
		registry = aRegistry;
		registry.addListener(this, EXTENSION_POINT);
		List<ParticipantDescriptor> initalParticipants = parseInitialContributions();
		// Ascending priority order: the lowest value is asked first when no participant is
		// preferred, and an unparsable priority sorts to the front as Integer.MIN_VALUE.
		Collections.sort(initalParticipants, Comparator.comparingInt(desc -> desc.getPriority()));
		// Wrapped so that registry callbacks adding or removing entries do not corrupt the list;
		// streams and iterators over it synchronize on it.
		participantDescriptors = Collections.synchronizedList(initalParticipants);
	}

	private Collection<ParticipantDescriptor> parseExtension(IExtension extension) {
		List<ParticipantDescriptor> result = new ArrayList<>();
		for (IConfigurationElement elem : extension.getConfigurationElements()) {
			if (ELEM_NAME_EXT_POINT.equals(elem.getName())) {
				ParticipantDescriptor partcipanetDesc = new ParticipantDescriptor(elem);
				// Only contributions whose implementation class can be instantiated are kept, so
				// getParticipant never returns null for a listed descriptor.
				if (partcipanetDesc.validate()) {
					result.add(partcipanetDesc);
				}
			}
		}
		return result;
	}

	/**
	 * Read extension point at initial loading
	 * 
	 * @return configuration elements used as extension point contributions at initial load
	 */
	public List<ParticipantDescriptor> parseInitialContributions() {
		List<ParticipantDescriptor> result = new ArrayList<>();
		for (IExtension extension : registry.getExtensionPoint(EXTENSION_POINT).getExtensions()) {
			result.addAll(parseExtension(extension));
		}
		return result;
	}

	private Stream<CommitDescriptionParticipant> getParticipants() {
		return this.participantDescriptors.stream()
		.map(desc -> desc.getParticipant());
	}

	/**
	 * @return list of known participants
	 */
	public List<ParticipantDescriptor> getParticipantDescriptors() {
		return this.participantDescriptors;
	}

	/**
	 * Asks the active participant for the commit description of the given transaction.
	 * 
	 * @param cdoTransaction
	 *            current transaction
	 * @return the commit description result, {@link CommitDescriptionResult#EMPTY_RESULT} if none
	 *         could be provided
	 */
	public CommitDescriptionResult getCommitDescription(CDOTransaction cdoTransaction) {
		CommitDescriptionResult result = CommitDescriptionResult.EMPTY_RESULT;
		// A null transaction or a disabled activator always yields EMPTY_RESULT without consulting
		// any participant.
		if (cdoTransaction != null && activator.getAsBoolean()) {
			CommitDescriptionParticipant activeParticipant = getActiveParticipant(cdoTransaction);
			// A preferred participant is still asked canProvide here, since the preferred lookup
			// does not filter on it.
			if (activeParticipant != null && activeParticipant.canProvide(cdoTransaction)) {
				result = new CommitDescriptionResult(
						activeParticipant.getCommitDescription(cdoTransaction));
			}
		}
		return result;
	}

	private CommitDescriptionParticipant getActiveParticipant(CDOTransaction transaction) {
		CommitDescriptionParticipant participant = null;
		String participantId = this.preferredParticipantProvider.get();
		// A preferred id selects by implementation class name regardless of canProvide; an unknown
		// id yields null rather than falling back to priority order. The list is streamed under its
		// lock, so registry callbacks wait for the lookup.
		synchronized (participantDescriptors) {
			if (participantId != null) {
				/* use specific one */
				participant = this.getParticipantDescriptors().stream().filter(p -> p.getId().equals(participantId))
						.map(p -> p.getParticipant()).findFirst().orElse(null);
			} else {
				// Without a preference, the first participant in priority order that accepts the
				// transaction wins.
				participant = getParticipants().filter(p -> p.canProvide(transaction)).findFirst().orElse(null);
			}
		}
		return participant;
	}

	/**
	 * @return {@code true} if current user pref stores a participant id, {@code false} otherwise.
	 */
	public boolean isSpecificParticipantDefined() {
		final String participantPrefId = this.preferredParticipantProvider.get();
		if (participantPrefId != null) {
			return true;
		}
		return false;
	}

	/**
	 * @return non-null warning message if something went wrong and user has to be notified.
	 */
	public String getCommitDescriptionParticipantUserWarning(CDOTransaction cdoTransaction) {
		if (cdoTransaction != null && activator.getAsBoolean()) {
			CommitDescriptionParticipant activeParticipant = getActiveParticipant(cdoTransaction);
			String warning = null;
			if (activeParticipant != null) {
				warning = activeParticipant.getWarningMessage(cdoTransaction,
						isSpecificParticipantDefined());
			} else if (isSpecificParticipantDefined()) {
				warning = MessageFormat.format(Messages.CommitDescriptionProvider_commitParticipantLookupError,
						preferredParticipantProvider.get());
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, warning);
			}
			return warning;
		}
		return null;
	}

	@Override
	public void added(IExtension[] extensions) {
		boolean added = false;
		for (IExtension extension : extensions) {
			Collection<ParticipantDescriptor> addedDescriptors = parseExtension(extension);
			if (!addedDescriptors.isEmpty()) {
				added = true;
				participantDescriptors.addAll(addedDescriptors);
			}
		}
		// Re-sorted only when something was added, keeping the list ordered for first-match
		// lookup.
		if (added) {
			Collections.sort(this.participantDescriptors,
					Comparator.comparingInt(desc -> desc.getPriority()));
		}
	}

	@Override
	public void added(IExtensionPoint[] extensionPoints) {
		/* do nothing */
	}

	@Override
	public void removed(IExtension[] extensions) {
		for (IExtension extension : extensions) {
			for (final IConfigurationElement elem : extension.getConfigurationElements()) {
				if (ELEM_NAME_EXT_POINT.equals(elem.getName())) {
					// Removal matches descriptors by implementation class name, so every
					// descriptor sharing that class name is removed, not only those from this
					// extension.
					final String extensionClassName = elem.getAttribute(IMPL_ATTR_EXT_POINT);
					if (extensionClassName != null) {
						synchronized (participantDescriptors) {
							final Iterator<ParticipantDescriptor> iterator = participantDescriptors.iterator();
							while (iterator.hasNext()) {
								final ParticipantDescriptor participantDescritor = iterator.next();
								if (extensionClassName.equals(participantDescritor.getId())) {
									iterator.remove();
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void removed(IExtensionPoint[] extensionPoints) {
		/* do nothing */
	}

	public static final class ParticipantDescriptor {

		private final IConfigurationElement conf;

		private CommitDescriptionParticipant participant;

		private Integer priority;

		private String id;

		private String label;

		private ParticipantDescriptor(IConfigurationElement conf) {
			this.conf = conf;
		}

		public CommitDescriptionParticipant getParticipant() {
			return participant;
		}

		/**
		 * Priority is parsed lazily and cached; a missing or non-numeric attribute is logged once
		 * and becomes Integer.MIN_VALUE.
		 */
		public int getPriority() {
			if (priority == null) {
				String priorityString = this.conf.getAttribute(PRIORITY_ATTR_EXT_POINT);
				try {
					priority = Integer.valueOf(priorityString);
				} catch (NumberFormatException e) {
					CDOSiriusActivator.getDefault()
							.log(IStatus.WARNING,
									MessageFormat.format(Messages.ParticipantDescriptor_invalidExtensionPattern,
											conf.getContributor().getName(), e.getMessage()));
					priority = Integer.MIN_VALUE;
				}
			}
			return priority;
		}

		public String getId() {
			if (id == null) {
				this.id = conf.getAttribute(IMPL_ATTR_EXT_POINT);
			}
			return this.id;
		}

		public String getLabel() {
			if (label == null) {
				this.label = conf.getAttribute(LABEL_ATTR_EXT_POINT);
			}
			return this.label;
		}

		/**
		 * Instantiates the implementation; must run before getParticipant is used, otherwise it
		 * returns null.
		 */
		public boolean validate() {
			try {
				this.participant = (CommitDescriptionParticipant) conf
						.createExecutableExtension(IMPL_ATTR_EXT_POINT);
				return true;
			} catch (CoreException e) {
				CDOSiriusActivator.getDefault()
						.log(IStatus.WARNING,
								MessageFormat.format(Messages.ParticipantDescriptor_invalidExtensionPattern,
										conf.getContributor().getName(), e.getMessage()));
			}
			return false;
		}
	}

	/**
	 * Unregister from extensionRegistry.
	 */
	public void dispose() {
		registry.removeListener(this);
		// Clearing after unregistering prevents callbacks from repopulating the list.
		participantDescriptors.clear();
	}

}
