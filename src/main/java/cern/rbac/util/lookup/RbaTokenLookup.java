package cern.rbac.util.lookup;

import cern.rbac.common.RbaToken;
import cern.rbac.util.holder.ClientTierTokenHolder;
import cern.rbac.util.holder.MiddleTierRbaTokenHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class checks if an RBAC token in available in the current execution context.
 * This class will search for RBAC tokens in the following order:
 * <ol>
 *     <li>From the RBAC token stored in the {@link MiddleTierRbaTokenHolder}.</li>
 *     <li>From the RBAC token stored in the {@link ClientTierTokenHolder}.</li>
 * </ol>
 *
 * When not rbac token is found, this class will return a null reference.
 */
public class RbaTokenLookup {

	private static final Logger LOGGER = LoggerFactory.getLogger(RbaTokenLookup.class);

	/**
	 * The middle-tier token takes precedence, and the client-tier holder is read only when the
	 * middle-tier holder gives null.
	 */
	public static RbaToken findRbaToken() {
		RbaToken token = findMiddleTierRbaToken();
		if (token != null) {
			LOGGER.debug("Found middle-tier Rba token: {}", token);
			return token;
		} else {
			token = findClientTierRbaToken();
			if (token != null) {
				LOGGER.debug("Found client Rba token: {}", token);
				return token;
			} else {
				// Neither holder had a token, so callers must handle a null result, since no
				// exception is thrown.
				LOGGER.debug("Rba token not found.");
				return null;
			}
		}
	}

	public static RbaToken findClientTierRbaToken() {
			return ClientTierTokenHolder.getRbaToken();
	}

	public static RbaToken findMiddleTierRbaToken() {
		return MiddleTierRbaTokenHolder.get();
	}

}
