/*
 * Supplies localized text as public static String fields of Messages, which the static block at
 * the end fills in when the class is first initialized. Each field annotated with
 * TranslatableMessage is looked up through the Sirius I18N helper against the resource locator of
 * the CDOSiriusPlugin instance, so the wording lives in that plugin's properties bundle and not in
 * Java. Other code only reads the fields, and the first read of any one of them triggers class
 * initialization, which runs the lookup for all fields at once. The class has no instances and no
 * methods, so its only state is these shared static strings.
 */
package fr.brarivan.dsl.viewpoint.collab;

import org.eclipse.sirius.ext.base.I18N;
import org.eclipse.sirius.ext.base.I18N.TranslatableMessage;

/**
 * Localiser helper class for message localization.
 */
public final class Messages {
    /**
     * The I18N helper picks fields by this annotation, so a public static String added without it
     * is never assigned and stays null. Each annotated field is looked up by its own name, so
     * adding a field needs a matching entry in the plugin's properties bundle, and renaming a
     * field needs the same rename there.
     */
    @TranslatableMessage
    public static String AbstractImporterExporter_additionalResourcesLookupTaskName;

    /**
     * Fields are left non-final and without initializers because the static block assigns them by
     * reflection after they are declared. A static final String could not be set that way, and an
     * initializer written here would be replaced anyway, since the block runs last in textual
     * order.
     */
    @TranslatableMessage
    public static String AbstractImporterExporter_controlledResourcesLookupTaskName;

    @TranslatableMessage
    public static String AbstractImporterExporter_copiedRootLookupError;

    @TranslatableMessage
    public static String AbstractImporterExporter_copySourceResourcesElementsSubTaskName;

    @TranslatableMessage
    public static String AbstractImporterExporter_copySourceResourcesTaskName;

    /**
     * Nothing in the class separates progress labels from error texts: every entry is a String
     * filled in the same way, so any difference between them rests on how the reading code uses
     * the value.
     */
    @TranslatableMessage
    public static String AbstractImporterExporter_incompleteSrcResourceSetCleanup;

    @TranslatableMessage
    public static String AbstractImporterExporter_loadedResourceSyncTaskName;

    @TranslatableMessage
    public static String AbstractImporterExporter_loadRepresentationsTaskName;

    @TranslatableMessage
    public static String AbstractImporterExporter_loadSourceResourcesTaskName;

    /**
     * The variants for one item and for several items are kept as separate keys, so each
     * translation can phrase the singular and plural cases in its own grammar instead of deriving
     * one from the other.
     */
    @TranslatableMessage
    public static String AbstractImporterExporter_multiplePackagesNotFoundErrorPattern;

    @TranslatableMessage
    public static String AbstractImporterExporter_multipleProxiesDetectedInSourceResourcesErrorPattern;

    @TranslatableMessage
    public static String AbstractImporterExporter_objectsToCopyComputationTaskName;

    @TranslatableMessage
    public static String AbstractImporterExporter_proxyDetailPattern;

    @TranslatableMessage
    public static String AbstractImporterExporter_proxySettingDetailPattern;

    @TranslatableMessage
    public static String AbstractImporterExporter_resolveAllTaskName;

    @TranslatableMessage
    public static String AbstractImporterExporter_singlePackageNotFoundErrorPattern;

    @TranslatableMessage
    public static String AbstractImporterExporter_singleProxyDetectedInSourceResources;

    @TranslatableMessage
    public static String AbstractImporterExporter_sourceResourceCleanupTaskName;

    @TranslatableMessage
    public static String AbstractImporterExporter_sourceResourcesCopyTaskName;

    @TranslatableMessage
    public static String AbstractImporterExporter_targetResourceContentCheck;

    @TranslatableMessage
    public static String AddReferencedAnalysisCommand_label;

    @TranslatableMessage
    public static String AddRemoteResourceCommand_genericError;

    @TranslatableMessage
    public static String CdoCommitDescriptionParticipant_inactivePreviousMylynTaskWarning;

    @TranslatableMessage
    public static String CdoCommitDescriptionParticipant_noHistoryWarning;

    @TranslatableMessage
    public static String CdoCommitDescriptionParticipant_noUserIdWarning;

    @TranslatableMessage
    public static String CdoCommitDescriptionParticipant_tooLongHistoryLoadingError;

    @TranslatableMessage
    public static String CDOCrossReferencerHelper_invalidObjectRemovalDebugMessage;

    @TranslatableMessage
    public static String CDOCrossReferencerHelper_invalidSettingRemovalDebugMessage;

    /**
     * The prefix before the underscore is only part of the key string, and the class does no
     * grouping of its own. Fields sharing a prefix are independent entries that can be translated,
     * added or removed one at a time.
     */
    @TranslatableMessage
    public static String CDOExporter_existingResourceErrorPattern;

    @TranslatableMessage
    public static String CDOExporter_readOnlyExistingResourceErrorPattern;

    @TranslatableMessage
    public static String CDOExporter_readOnlyOverrideTargetErrorPattern;

    @TranslatableMessage
    public static String CDOExporter_imageOverridden;

    @TranslatableMessage
    public static String CDOExporter_imageNotExported;

    @TranslatableMessage
    public static String CDOExporter_imageNotFound;

    @TranslatableMessage
    public static String CDOExporter_imageReadOnly;

    /**
     * The lookup matches the field name against the bundle key character for character, so a field
     * must keep exactly the spelling its properties entry uses. Changing either side alone breaks
     * the pairing for that message.
     */
    @TranslatableMessage
    public static String CDOExporter_remoteResouceImportCompletionTaskName;

    @TranslatableMessage
    public static String CDOExporter_remoteResourceImportTaskName;

    @TranslatableMessage
    public static String CDOImporter_imageInvalidSize;

    @TranslatableMessage
    public static String CDOImporter_alreadyExistingResourceErrorPattern;

    @TranslatableMessage
    public static String CDOImporter_imageNotFoundErrorPattern;

    @TranslatableMessage
    public static String CDOImporter_imageNotExported;

    @TranslatableMessage
    public static String CDOImporter_imageOverridden;

    @TranslatableMessage
    public static String CDOImporter_imageExportTaskName;

    @TranslatableMessage
    public static String CDOImporter_localResourceExportTaskName;

    @TranslatableMessage
    public static String CDOImporter_otherConnectedUserForbidResourceOverrideError;

    @TranslatableMessage
    public static String CDOImporter_otherConnectedUsersForbidResourceOverrideErrorPattern;

    @TranslatableMessage
    public static String CDOImporter_overridenResourceParentLockedErrorPattern;

    @TranslatableMessage
    public static String CDOImporter_remoteResouceExportCompletionTaskName;

    @TranslatableMessage
    public static String CDOImporter_resourcesCommitTaskName;

    @TranslatableMessage
    public static String CDOLockBasedPermissionAuthority_lockStatusCacheUpdateError;

    @TranslatableMessage
    public static String CDOLockBasedPermissionAuthority_lockStatusUpdateNotificationError;

    @TranslatableMessage
    public static String CDOLockListenerJob_name;

    @TranslatableMessage
    public static String CDOLockManagerImpl_lockNoteReleasedByServerErrorPattern;

    @TranslatableMessage
    public static String CDOLockManagerImpl_noPermissionToLockObjectErrorPattern;

    @TranslatableMessage
    public static String CDOLockManagerImpl_unlockDeletedObjectErrorPattern;

    @TranslatableMessage
    public static String CDOLockManagerImpl_unsupportedIsAutoReleaseLocksEnabledValue;

    /**
     * The fields are public, mutable statics shared by everything that sees this class, so
     * assigning one from outside would change the text for every later reader. Other code is
     * expected to treat them as read-only.
     */
    @TranslatableMessage
    public static String CDORepositoryManager_anonymousAndIdentifiedConnectedUsersPattern;

    @TranslatableMessage
    public static String CDORepositoryManager_anonymousConnectedUsersPattern;

    @TranslatableMessage
    public static String CDORepositoryManager_anonymousUserConnectedMessage;

    @TranslatableMessage
    public static String CDORepositoryManager_channelConnectionError;

    @TranslatableMessage
    public static String CDORepositoryManager_connectionTimeoutError;

    @TranslatableMessage
    public static String CDORepositoryManager_identifiedAndOneAnonymousConnectedUsersPattern;

    @TranslatableMessage
    public static String CDORepositoryManager_invalidBranchConnectionErrorPattern;

    @TranslatableMessage
    public static String CDORepositoryManager_invalidDurableLockingIdError;

    @TranslatableMessage
    public static String CDORepositoryManager_invalidSessionTypeError;

    @TranslatableMessage
    public static String CDORepositoryManager_invalidSessionWithNoResourceSetTransactionCreationError;

    @TranslatableMessage
    public static String CDORepositoryManager_invalidSessionWithNoTransactionalEditingDomainTransactionCreationError;

    @TranslatableMessage
    public static String CDORepositoryManager_noConnectedUsersMessage;

    @TranslatableMessage
    public static String CDORepositoryManager_nonCommittedChangesLoadingError;

    @TranslatableMessage
    public static String CDORepositoryManager_repositoryConnectionError;

    @TranslatableMessage
    public static String CDORepositoryManager_repositoryConnectionErrorPattern;

    @TranslatableMessage
    public static String CDORepositoryManager_serverConnectionError;

    @TranslatableMessage
    public static String CDORepositoryManager_transactionCloseError;

    @TranslatableMessage
    public static String CDORepositoryManager_unreachableServerError;

    @TranslatableMessage
    public static String CDORepositoryManager_webSocketDescriptionCreationError;

    @TranslatableMessage
    public static String CDOResourceUtil_delegatiingSessionProtocolReflectionError;

    @TranslatableMessage
    public static String CDOResourceUtil_deleteResourceError;

    @TranslatableMessage
    public static String CDOResourceUtil_deletionResourceTaskName;

    @TranslatableMessage
    public static String CDOResourceUtil_lockedResourcesError;

    @TranslatableMessage
    public static String CDOResourceUtil_noCDOTransactionForResourceError;

    @TranslatableMessage
    public static String CDOResourceUtil_renameAbortedErrorPattern;

    @TranslatableMessage
    public static String CDOResourceUtil_renameResourceError;

    @TranslatableMessage
    public static String CDOResourceUtil_renameResourceTaskName;

    @TranslatableMessage
    public static String CDOSessionCommitListener_commandStackFlushError;

    @TranslatableMessage
    public static String CDOSessionCommitListener_commitListenerAddError;

    @TranslatableMessage
    public static String CDOSessionCommitListener_commitListenerRemovalError;

    @TranslatableMessage
    public static String CDOSiriusStaleReferencePolicy_proxyInstanciationError;

    @TranslatableMessage
    public static String ChangedObjectLocker_modifiedElementLockError;

    @TranslatableMessage
    public static String ChangeFilter_containmentFeatureExpectedErrorPattern;

    @TranslatableMessage
    public static String ChangeFilter_multiValuedContainmentFeatureExpectedErrorPattern;

    @TranslatableMessage
    public static String ChangeFilter_nullFeatureError;

    @TranslatableMessage
    public static String ChangeFilter_nullPredicateError;

    @TranslatableMessage
    public static String CollabCredentialsProvider_loadCredentialsFromSecureStorageError;

    @TranslatableMessage
    public static String CollabCredentialsProvider_saveCredentialsInSecureStorageError;

    @TranslatableMessage
    public static String CollaborativeDAnalysisSessionImpl_noDAnalysisFoundInResourcePathErrorPattern;

    @TranslatableMessage
    public static String CollaborativeDAnalysisSessionImpl_invalidLicense;

    @TranslatableMessage
    public static String CollaborativeDAnalysisSessionImpl_noDAnalysisFoundInResourceURIErrorPattern;

    @TranslatableMessage
    public static String CollaborativeDAnalysisSessionImpl_noFoundRepositoryManagerError;

    @TranslatableMessage
    public static String CollaborativeDAnalysisSessionImpl_noResourceFoundInResourcePathErrorPattern;

    @TranslatableMessage
    public static String CollaborativeDAnalysisSessionImpl_remoteRepresentationSetConnectioErrorPattern;

    @TranslatableMessage
    public static String CollaborativeDAnalysisSessionImpl_unknowCDOTransactionStateError;

    @TranslatableMessage
    public static String CollaborativeGMFHelper_invalidResourceReferenceErrorMessagePattern;

    @TranslatableMessage
    public static String CollaborativeSessionFactoryImpl_loadSessionTaskName;

    @TranslatableMessage
    public static String CollaborativeSessionFactoryImpl_representationFileGenericError;

    @TranslatableMessage
    public static String CollaborativeSessionFactoryImpl_representationFileNoDAnalysisError;

    @TranslatableMessage
    public static String CollabRemoteDataDiagnostic_cdoSessionNull;

    @TranslatableMessage
    public static String CollabRemoteDataDiagnostic_connectionToRepo;

    @TranslatableMessage
    public static String CollabRemoteDataDiagnostic_connectionToRepoFailed;

    @TranslatableMessage
    public static String CollabSavingPolicy_saveSessionTaskName;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_beforeCommitRepresentationRefreshAndCleanupCommandName;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_beforeCommitRepresentationRefreshError;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_beforeCommitRepresentationRepresentationLinkError;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_beforeCommitRepresentationRepresentationLinkInfo;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_commitRemoteResourcesTaskName;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_conflictsSaveErrorPattern;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_localSaveOfRemoteChangesError;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_localSaveOfRemoteChangesTaskName;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_remoteSaveErrorPattern;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_saveFailedTimeoutMessage;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_saveFailedTimeoutTitle;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_saveRemoteResourceTaskName;

    @TranslatableMessage
    public static String CollabSavingPolicyOperations_unknownRepresentationName;

    @TranslatableMessage
    public static String CommitDescriptionProvider_commitParticipantLookupError;

    /**
     * A read from the same thread while Messages is still being initialized sees null, for example
     * from code that the lookup itself triggers, because Java hands back the partly initialized
     * class instead of waiting. Reads from other threads block until the static block has
     * finished.
     */
    @TranslatableMessage
    public static String CommitFailedException_message;

    @TranslatableMessage
    public static String ConnectOperation_revertCreationError;

    @TranslatableMessage
    public static String ConnectToRemoteSessionCommand_name;

    @TranslatableMessage
    public static String EMFTAwareInvalidCrossReferenceResolver_resolutionCancellationError;

    @TranslatableMessage
    public static String EMFTAwareInvalidCrossReferenceResolver_resolutionInterruptionError;

    /**
     * Values are stored exactly as the bundle returns them, and nothing here formats, trims or
     * checks them. Any placeholders in the text are handled by the code that reads the field.
     */
    @TranslatableMessage
    public static String ForbiddenCharacterException_messagePattern;

    @TranslatableMessage
    public static String ForbiddenStaleReferenceException_message;

    @TranslatableMessage
    public static String FrozenNotificationJob_name;

    @TranslatableMessage
    public static String ISiriusRemoteExceptionHandler_genericAuthenticationError;

    @TranslatableMessage
    public static String ISiriusRemoteExceptionHandler_loginPasswordAuthenticationError;

    @TranslatableMessage
    public static String ISiriusRemoteExceptionHandler_unreachableServerError;

    @TranslatableMessage
    public static String ISiriusRemoteExceptionHandlerDescriptor_contributionInstanciationError;

    @TranslatableMessage
    public static String LockOperationProvider_lockOperationExtensionParsingError;

    @TranslatableMessage
    public static String LockStrategyExtensionRegistry_multipleAlwaysOverridersWarning;

    @TranslatableMessage
    public static String NonDirtyingCapableWorkspaceCommandStack_executionErrorPattern;

    @TranslatableMessage
    public static String ParticipantDescriptor_invalidExtensionPattern;

    @TranslatableMessage
    public static String PersistResourcesInformationCommand_label;

    @TranslatableMessage
    public static String ProjectHelper_initProjectTaskName;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_descriptorsReferencingProxy;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_detachedNamedViewpointPattern;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_detachedUnnamedViewpoint;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_missingViewpoint;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_nonExportableModelPart;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_nonExportableRepresentations;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_nonPluginPlatformViewpoint;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_proxyNamedViewpointPattern;

    @TranslatableMessage
    public static String RepresentationResourceCleanerHelper_proxyUnnamedViewpointPattern;

    @TranslatableMessage
    public static String RevisionEvictionDetector_evictionFromCacheDebugMessagePattern;

    @TranslatableMessage
    public static String SessionHelper_legacyFoundPackagesMessage;

    @TranslatableMessage
    public static String SessionHelper_legacySupportInconsistencyMessage;

    @TranslatableMessage
    public static String SessionHelper_legacySupportReferToDocMessage;

    /**
     * The fields are mostly grouped by prefix, but the order does not matter to the lookup, which
     * visits the annotated fields by reflection and sets each one on its own. A new entry can
     * therefore go anywhere above the constructor.
     */
    @TranslatableMessage
    public static String SiriusRecoveringCDOSessionImpl_multipleSetRepositoryConnectorDescriptionAttempt;

    /**
     * This is the last annotated field. Every field is declared above the static block, and the
     * block runs only after all declarations, so each field exists and still holds its default
     * null when the lookup assigns it.
     */
    @TranslatableMessage
    public static String SiriusSaxAnalyzer_stopParsingMessage;

    /**
     * The private constructor means the class can never be instantiated, which matches its purely
     * static state. Together with the final modifier, it leaves the static fields as the only way
     * to reach the messages.
     */
    private Messages() {
        // Hide constructor
    }

    static {
        // Runs once, under the JVM's class initialization lock, on the first access to any field.
        // Messages.class is passed so the helper reflects over this class's annotated fields, and
        // the plugin INSTANCE is passed as the resource locator each value is read from. Reading
        // INSTANCE here also initializes the nested plugin class first if it has not been already,
        // so its static setup completes before any message is assigned.
        I18N.initializeMessages(Messages.class, CDOSiriusActivator.CDOSiriusPlugin.INSTANCE);
    }

}
