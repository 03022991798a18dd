/*
 * Static helpers over one private SharedPreferences file. Each getter reads the file fresh, and
 * each setter writes with apply. saveCredentials and storeCredentials both write the login name,
 * so whichever runs last wins. Sign-in state comes only from the game user id, and
 * clearSocialMedia is what resets it.
 */
package com.solbetor.finder.helpers.credentials;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The games account of this device: game user id, login name and password, and the social
 * network signed in with. Kept in a preferences file of its own, so clearing the app settings
 * leaves it alone.
 */
public final class CredentialStore
{
	private static final String FILE_NAME = "credentials";

	private static final String KEY_GAME_USER_ID = "game_user_id";
	private static final String KEY_LOGIN_NAME = "login_name";
	private static final String KEY_LOGIN_PASSWORD = "login_password";
	private static final String KEY_SOCIAL_MEDIA_ID = "social_media_id";

	// No id stored; 100 is the id of playing without a social network
	private static final long NO_SOCIAL_MEDIA = -1;

	private static SharedPreferences getStore(Context context)
	{
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Hash type 0 means credentials are not kept; every other type is.
	 */
	public static boolean isEnabled(int hashType)
	{
		// Negative types count as off too; only positive ones turn storing on.
		return hashType > 0;
	}

	/**
	 * The password is stored as given, so callers hash it first when needed.
	 */
	public static void storeCredentials(Context context, String loginName, String loginPassword)
	{
		// apply updates the in-memory values at once and writes the file in the background, so a
		// read right after sees the new values.
		getStore(context).edit()
				.putString(KEY_LOGIN_NAME, loginName)
				.putString(KEY_LOGIN_PASSWORD, loginPassword)
				.apply();
	}

	/**
	 * For playing without a login: the member id becomes the login name.
	 */
	public static void saveCredentials(Context context, String gameUserId, int memberId)
	{
		// Overwrites any login name stored by storeCredentials; for example, member 42 is stored
		// as the string "42". The password is left unchanged.
		getStore(context).edit()
				.putString(KEY_GAME_USER_ID, gameUserId)
				.putString(KEY_LOGIN_NAME, String.valueOf(memberId))
				.apply();
	}

	public static String getGameUserId(Context context, String defaultValue)
	{
		return getStore(context).getString(KEY_GAME_USER_ID, defaultValue);
	}

	public static String getLoginName(Context context, String defaultValue)
	{
		return getStore(context).getString(KEY_LOGIN_NAME, defaultValue);
	}

	public static String getLoginPassword(Context context, String defaultValue)
	{
		return getStore(context).getString(KEY_LOGIN_PASSWORD, defaultValue);
	}

	/**
	 * -1 when none is stored.
	 */
	public static long getSocialMediaId(Context context)
	{
		// setSocialMediaId writes a long, which matches this getLong.
		return getStore(context).getLong(KEY_SOCIAL_MEDIA_ID, NO_SOCIAL_MEDIA);
	}

	public static void setSocialMediaId(Context context, long id)
	{
		getStore(context).edit().putLong(KEY_SOCIAL_MEDIA_ID, id).apply();
	}

	/**
	 * Signed in once the games server has given this device a user id, that is any id other than
	 * -1.
	 */
	public static boolean isSignedIn(Context context)
	{
		// With nothing stored, the default "-1" comes back, so a fresh install counts as signed
		// out.
		return !"-1".equals(getGameUserId(context, "-1"));
	}

	/**
	 * Signs out: forgets the social network and the game user id. Login name and password stay.
	 */
	public static void clearSocialMedia(Context context)
	{
		// Both removals go out in one apply, so they take effect together.
		getStore(context).edit()
				.remove(KEY_SOCIAL_MEDIA_ID)
				.remove(KEY_GAME_USER_ID)
				.apply();
	}
}
