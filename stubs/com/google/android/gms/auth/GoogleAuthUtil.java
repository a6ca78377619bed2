// Stand-in for Google Play services' sign-in, which these machines lack: getToken answers for an
// account that the device's AccountManager holds, with a token made from its name and the scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleAuthUtil {

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType(account.type)).contains(account)) {
            throw new GoogleAuthException("Unknown account: " + account.name);
        }
        // Same name and scope always give the same token, and consent is never asked, unlike Play
        // services.
        return UUID.nameUUIDFromBytes((account.name + " " + scope).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
