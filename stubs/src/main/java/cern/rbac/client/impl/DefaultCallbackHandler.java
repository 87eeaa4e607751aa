package cern.rbac.client.impl;

import cern.rbac.common.Role;
import cern.rbac.common.RoleUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Stand-in for the RBAC client's default callback handler, which is outside code. It answers the name and password
 * callbacks with the values it was made with and, when the role picker is enabled, the role selection (the
 * ChoiceCallback over the account's role names that RbaLoginContext asks) with
 * {@link #getSelectedRoles(Role[], Role[], Date)}. Selected roles that the account does not hold are left out.
 */
public class DefaultCallbackHandler implements CallbackHandler {

    private final String userName;
    private final char[] password;

    /**
     * @param applicationName shown by the real handler's dialog; this one has no dialog to show it in
     */
    public DefaultCallbackHandler(String applicationName, String userName, char[] password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback nameCallback) {
                nameCallback.setName(userName);
            }
            else if (callback instanceof PasswordCallback passwordCallback) {
                passwordCallback.setPassword(password);
            }
            else if (callback instanceof ChoiceCallback choiceCallback && isRolePickerEnabled()) {
                selectRoles(choiceCallback);
            }
            else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private void selectRoles(ChoiceCallback roleCallback) {
        List<String> availableRoleNames = Arrays.asList(roleCallback.getChoices());
        Role[] selectedRoles = getSelectedRoles(RoleUtils.createRoles(roleCallback.getChoices()), new Role[0], new Date());
        roleCallback.setSelectedIndexes(Arrays.stream(RoleUtils.getRoleNames(selectedRoles))
                .mapToInt(availableRoleNames::indexOf)
                .filter(index -> index >= 0)
                .toArray());
    }

    /**
     * @param availableRoles the roles of the account
     * @param selectedRoles the roles selected before this login
     * @param sessionStart when this login started
     * @return the roles to keep in the token
     */
    protected Role[] getSelectedRoles(Role[] availableRoles, Role[] selectedRoles, Date sessionStart) {
        return availableRoles;
    }

    public boolean isRolePickerEnabled() {
        return false;
    }
}
