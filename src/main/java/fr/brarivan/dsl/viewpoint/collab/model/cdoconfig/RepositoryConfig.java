package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Repository Config</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage#getRepositoryConfig()
 * @model
 * @generated
 */
public interface RepositoryConfig extends AbstractCDOConfig {
} // RepositoryConfig
