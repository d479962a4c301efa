package fr.brarivan.dsl.viewpoint.collab.common.user.protocol;

import java.util.Objects;

/**
 * The OpenID Connect set-up a repository reports: disabled, or enabled with either the authorization
 * code flow with PKCE or the legacy implicit flow. Immutable.
 *
 */
public final class OpenIDAuthenticationInfo {

	/**
	 * Shared instance with both flows null, so isEnabled is false.
	 */
	private static final OpenIDAuthenticationInfo DISABLED = new OpenIDAuthenticationInfo(null, null);

	private final AuthenticationCodeFlowWithPKCE authenticationCodeFlowWithPKCE;

	private final LegacyImplicitFlow legacyImplicitFlow;

	/**
	 * At most one flow is set: the factories pass exactly one non-null flow, and disabled passes
	 * none.
	 */
	private OpenIDAuthenticationInfo(AuthenticationCodeFlowWithPKCE authenticationCodeFlowWithPKCE, LegacyImplicitFlow legacyImplicitFlow) {
		this.authenticationCodeFlowWithPKCE = authenticationCodeFlowWithPKCE;
		this.legacyImplicitFlow = legacyImplicitFlow;
	}

	/**
	 * @return the info of a repository without OpenID Connect.
	 */
	public static OpenIDAuthenticationInfo disabled() {
		return DISABLED;
	}

	/**
	 * @param flow
	 *            the authorization code flow set-up, not null
	 * @return the info of a repository using the authorization code flow with PKCE.
	 */
	public static OpenIDAuthenticationInfo enabled(AuthenticationCodeFlowWithPKCE flow) {
		// A null flow throws a NullPointerException instead of giving an info that looks disabled.
		return new OpenIDAuthenticationInfo(Objects.requireNonNull(flow), null);
	}

	/**
	 * @param flow
	 *            the implicit flow set-up, not null
	 * @return the info of a repository using the legacy implicit flow.
	 */
	public static OpenIDAuthenticationInfo enabled(LegacyImplicitFlow flow) {
		return new OpenIDAuthenticationInfo(null, Objects.requireNonNull(flow));
	}

	public boolean isEnabled() {
		// True for either flow; callers then check which getter is non-null.
		return authenticationCodeFlowWithPKCE != null || legacyImplicitFlow != null;
	}

	/**
	 * @return the authorization code flow set-up, or null if another flow (or none) is used.
	 */
	public AuthenticationCodeFlowWithPKCE getAuthenticationCodeFlowWithPKCE() {
		return authenticationCodeFlowWithPKCE;
	}

	/**
	 * @return the implicit flow set-up, or null if another flow (or none) is used.
	 */
	public LegacyImplicitFlow getLegacyImplicitFlow() {
		return legacyImplicitFlow;
	}

	/**
	 * The set-up of the authorization code flow with PKCE, built through {@link Builder}.
	 */
	public static final class AuthenticationCodeFlowWithPKCE {

		/**
		 * A clone of the builder, so calls on the builder after build do not change this set-up.
		 */
		private final Builder values;

		private AuthenticationCodeFlowWithPKCE(Builder values) {
			this.values = values;
		}

		public String getResponseType() { return values.responseType; }
		public String getClientID() { return values.clientID; }
		public String getScope() { return values.scope; }
		public String getAcrValues() { return values.acrValues; }
		public String getComplement() { return values.complement; }
		public String getAuthorizationEndpoint() { return values.authorizationEndpoint; }
		public String getTokenEndpoint() { return values.tokenEndpoint; }
		public String getJwksUri() { return values.jwksUri; }
		public String getIssuer() { return values.issuer; }
		public String getUserInfoEndpoint() { return values.userInfoEndpoint; }
		public String getUserInfoPayload() { return values.userInfoPayload; }
		public String getUserInfoMatchClaim() { return values.userInfoMatchClaim; }
		/**
		 * Unset int values are 0, unset strings null; nothing here checks that the values needed
		 * by a flow are set.
		 */
		public int getLoginTimeoutMS() { return values.loginTimeoutMS; }
		public String getLoopbackServerName() { return values.loopbackServerName; }
		public int getLoopbackServerPort() { return values.loopbackServerPort; }

		/**
		 * Builder of {@link AuthenticationCodeFlowWithPKCE}; each call of {@link #build()} gives a
		 * set-up of the values set so far.
		 */
		public static final class Builder implements Cloneable {
			private String responseType;
			private String clientID;
			private String scope;
			private String acrValues;
			private String complement;
			private String authorizationEndpoint;
			private String tokenEndpoint;
			private String jwksUri;
			private String issuer;
			private String userInfoEndpoint;
			private String userInfoPayload;
			private String userInfoMatchClaim;
			private int loginTimeoutMS;
			private String loopbackServerName;
			private int loopbackServerPort;

			public Builder responseType(String value) { responseType = value; return this; }
			public Builder clientID(String value) { clientID = value; return this; }
			public Builder scope(String value) { scope = value; return this; }
			public Builder acrValues(String value) { acrValues = value; return this; }
			public Builder complement(String value) { complement = value; return this; }
			public Builder authorizationEndpoint(String value) { authorizationEndpoint = value; return this; }
			public Builder tokenEndpoint(String value) { tokenEndpoint = value; return this; }
			public Builder jwksUri(String value) { jwksUri = value; return this; }
			public Builder issuer(String value) { issuer = value; return this; }
			public Builder userInfoEndpoint(String value) { userInfoEndpoint = value; return this; }
			public Builder userInfoPayload(String value) { userInfoPayload = value; return this; }
			public Builder userInfoMatchClaim(String value) { userInfoMatchClaim = value; return this; }
			public Builder loginTimeoutMS(int value) { loginTimeoutMS = value; return this; }
			public Builder loopbackServerName(String value) { loopbackServerName = value; return this; }
			public Builder loopbackServerPort(int value) { loopbackServerPort = value; return this; }

			/**
			 * @return the set-up of the values set so far.
			 */
			public AuthenticationCodeFlowWithPKCE build() {
				try {
					// A shallow copy is enough: every field is a string or an int.
					return new AuthenticationCodeFlowWithPKCE((Builder) clone());
				} catch (CloneNotSupportedException e) {
					// Cannot happen while Builder implements Cloneable.
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * The set-up of the legacy implicit flow.
	 */
	public static final class LegacyImplicitFlow {

		private final boolean httpsEnabled;

		private final int port;

		/**
		 * @param httpsEnabled
		 *            whether the flow goes through https
		 * @param port
		 *            the port of the local server receiving the token
		 */
		public LegacyImplicitFlow(boolean httpsEnabled, int port) {
			// The port is not checked; any int is kept.
			this.httpsEnabled = httpsEnabled;
			this.port = port;
		}

		public boolean isHttpsEnabled() {
			return httpsEnabled;
		}

		public int getPort() {
			return port;
		}
	}

}
