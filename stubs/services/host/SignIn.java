// Stands in for the sign-in service (not rebuilt): it signs in the account that the device holds.
package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Sign-in through the device's account service (AccountManager): the first account it holds is the
 * signed-in player; with none, nobody is signed in.
 */
public final class SignIn
{
	/** The name of the signed-in account, or null. */
	public static String signIn(Context context)
	{
		Account[] accounts = AccountManager.get(context).getAccounts();
		return accounts.length > 0 ? accounts[0].name : null;
	}
}
