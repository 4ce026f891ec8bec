package com.peltetro.slid_android_app.database.entities;

import android.content.Context;

import java.io.Serializable;

/**
 * Class used to store user's backgrounds and logos (of company) in the cache.
 */
public class UserImages extends GenericPersistentObject implements Serializable
{
/************************************************
 * 				atributes						*
 ************************************************/
	private static final long serialVersionUID = 1L;
	/** user background on card mode */
	private byte[] userBg;
	/** user background on bio mode */
	private byte[] userBgBio;
	/** user Avatar */
	private byte[] userAvatar;
	/** user company's logo */
	private byte[] userLogo;
	
	
/************************************************
 * 				methods							*
 ************************************************/
	/**
	 * Class User Images default constructor.
	 */
	public UserImages()
	{
		super();
	}
	
	/**
	 * Gets user background on card mode.
	 * @return user Background on card mode.
	 */
	public byte[] getUserBg()
	{
		// Returns the stored array itself, not a copy, so a caller that changes it changes this
		// object too.
		return this.userBg;
	}
	
	/**
	 * Sets user background on card mode.
	 * @param userBg user background to set
	 */
	public void setUserBg(byte[] userBg)
	{
		// Keeps a reference to the given array, so later changes by the caller show up here.
		this.userBg = userBg;
	}
	
	/**
	 * Gets user background on bio mode.
	 * @return user Background on bio mode.
	 */
	public byte[] getUserBgBio()
	{
		return this.userBgBio;
	}
	
	/**
	 * Sets user background on bio mode.
	 * @param userBgBio user background to set
	 */
	public void setUserBgBio(byte[] userBgBio)
	{
		this.userBgBio = userBgBio;
	}

	/**
	 * Reads UserImages object from file stored in cache.
	 * @param context The context
	 * @return UserImages object or null
	 */
	public static UserImages read(Context context)
	{
		String filename = "UserImages";
		// The file name must match the one the object was written under. The cast throws
		// ClassCastException if that file holds some other type.
		return (UserImages) GenericPersistentObject.read(context,filename);
	}

	/**
	 * Gets user Avatar.
	 * @return user Avatar.
	 */
	public byte[] getUserAvatar()
	{
		return this.userAvatar;
	}
	
	/**
	 * Sets user Avatar.
	 * @param userAvatar user Avatar to set
	 */
	public void setUserAvatar(byte[] userAvatar)
	{
		this.userAvatar = userAvatar;
	}
	
	/**
	 * Gets company logo.
	 * @return user company logo.
	 */
	public byte[] getUserLogo()
	{
		return this.userLogo;
	}
	
	/**
	 * Sets company logo.
	 * @param userLogo company logo to set
	 */
	public void setUserLogo(byte[] userLogo)
	{
		this.userLogo = userLogo;
	}
	
	/**
	 * Gets Serial Version UID.
	 * @return the Serial Version UID
	 */
	public static long getSerialversionuid()
	{
		// Part of the serialized form; Java deserialization rejects objects written under a
		// different value, so changing it makes older cached images unreadable.
		return serialVersionUID;
	}
}
