// Stand-in for Google Play services' GoogleAuthUtil: a token "stub." + hex(account name) for the device's Google accounts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				StringBuilder token = new StringBuilder("stub.");
				// Ignores scope and contacts no server, unlike Play services, which fetches a real
				// OAuth token.
				for (byte b : accountName.getBytes(StandardCharsets.UTF_8))
					token.append(String.format("%02x", b & 0xff));
				return token.toString();
			}
		}
		throw new GoogleAuthException("Unknown account: " + accountName);
	}
}
