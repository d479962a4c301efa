/*
 * Asks the server how a client should authenticate with OpenID Connect for one repository, and
 * turns the reply into an OpenIDAuthenticationInfo. The constructor binds the request to signal id
 * 202 and keeps the repository name. requesting writes that name, and confirming reads a tree of
 * boolean flags followed by the fields of the chosen case: disabled, the PKCE authorization code
 * flow, or the legacy implicit flow. The stream carries no field tags, so the read order must
 * match the server's write order exactly.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.signal;

import fr.brarivan.dsl.viewpoint.collab.api.protocol.CollabClientProtocol;
import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo;

import org.eclipse.net4j.signal.RequestWithConfirmation;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;

/**
 * Client side role of the GetOpenIDAuthenticationInfo protocol: sends the
 * request signal, and decodes the response to give back the authentication flow
 * information to the collab client.
 *
 */
public class GetOpenIDAuthenticationInfoRequest extends RequestWithConfirmation<OpenIDAuthenticationInfo> {

	/**
	 * Set once in the constructor; it is the only payload of the request.
	 */
	private String repositoryName;

	/**
	 * Creates a request signal to get the authentication info of the repository.
	 * 
	 * @param protocol                 The protocol.
	 * @param repositoryName           The repository name.
	 */
	public GetOpenIDAuthenticationInfoRequest(CollabClientProtocol protocol, String repositoryName) {
		// 202 is the signal id of the GetOpenIDAuthenticationInfo request
		super(protocol, (short) 202);
		this.repositoryName = repositoryName;
	}

	@Override
	protected void requesting(ExtendedDataOutputStream out) throws Exception {
		// Only the repository name is sent; the reply is decoded in confirming.
		out.writeString(this.repositoryName);
	}

	@Override
	protected OpenIDAuthenticationInfo confirming(ExtendedDataInputStream in) throws Exception {
		OpenIDAuthenticationInfo openIDAuthenticationInfo;
		// First flag: when false, nothing more is read and a disabled info is returned.
		boolean oidcEnabled = in.readBoolean();
		if (!oidcEnabled) {
			openIDAuthenticationInfo = OpenIDAuthenticationInfo.disabled();
		} else {
			// Second flag picks the flow: true means the PKCE fields follow, false means the two
			// legacy fields follow.
			boolean oidcAuthenticationWithPKCE = in.readBoolean();
			if (oidcAuthenticationWithPKCE) {
				// Thirteen strings and two ints are read in this fixed order; reordering any two
				// reads would shift every later value into the wrong field.
				String responseType = in.readString();
				String clientID = in.readString();
				String scope = in.readString();
				String acrValues = in.readString();
				String complement = in.readString();

				String authorizationEndpoint = in.readString();
				String tokenEndpoint = in.readString();
				String jwksUri = in.readString();

				String issuer = in.readString();
				String userInfoEndpoint = in.readString();
				String userInfoPayload = in.readString();
				String userInfoMatchClaim = in.readString();
				int loginTimeoutMS = in.readInt();
				String loopbackServerName = in.readString();
				int loopbackServerPort = in.readInt();

				OpenIDAuthenticationInfo.AuthenticationCodeFlowWithPKCE pkceConfig = new OpenIDAuthenticationInfo.AuthenticationCodeFlowWithPKCE.Builder()
						.responseType(responseType)
						.clientID(clientID)
						.scope(scope)
						.acrValues(acrValues)
						.complement(complement)
						.authorizationEndpoint(authorizationEndpoint)
						.tokenEndpoint(tokenEndpoint)
						.jwksUri(jwksUri)
						.issuer(issuer)
						.userInfoEndpoint(userInfoEndpoint)
						.userInfoPayload(userInfoPayload)
						.userInfoMatchClaim(userInfoMatchClaim)
						.loginTimeoutMS(loginTimeoutMS)
						.loopbackServerName(loopbackServerName)
						.loopbackServerPort(loopbackServerPort)
						.build();
				openIDAuthenticationInfo = OpenIDAuthenticationInfo.enabled(pkceConfig);
			} else {
				// The legacy flow carries an HTTPS flag followed by a port int, in that order.
				boolean httpsEnabled = in.readBoolean();
				int port = in.readInt();
				OpenIDAuthenticationInfo.LegacyImplicitFlow legacyImplicitFlow = new OpenIDAuthenticationInfo.LegacyImplicitFlow(httpsEnabled, port);
				openIDAuthenticationInfo = OpenIDAuthenticationInfo.enabled(legacyImplicitFlow);
			}
		}
		return openIDAuthenticationInfo;
	}

}
