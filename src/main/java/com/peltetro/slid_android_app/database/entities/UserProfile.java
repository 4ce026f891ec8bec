package com.peltetro.slid_android_app.database.entities;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class used to store user's information in the cache.
 */
public class UserProfile extends GenericPersistentObject implements Serializable
{
/************************************************
 * 				atributes						*
 ************************************************/
	private static final long serialVersionUID = 1L;
	/** user's general information */
	private ArrayList<String> userFieldPosition;
	/**
	 * Text fields start as empty strings, not null, because getUserFields calls equals on them
	 * directly. The setters must not be given null for those fields.
	 */
	private String userName = "", userAddress = "", userPhone = "", userMobile = "";
	private String userEmailProfile = "", userWebsite = "", userLinkedIn = "", userFacebook = "", userTwitter = "", userInstagram = "", userSkype = "", userVideo = "";
	private String userPosition = "", userCompany = "", userCity = "", userAbout = "";
	
	/** user's business Card information */
	private String userCard = "0";
    
    /**true if the dialog box that explains the card functionality has already been shown */
    private boolean cardHelptip = false;
	
	/**true if the dialog box that explains the message/chat functionality has already been shown */
    private boolean messagesHelptip = false;
    
    /**true if the dialog box that explains thw slid functionality has already been shown */
    private boolean slidHelptip = false;
	
    /**true if send your profile field has already been filled */
    private boolean userSlid = false;
	
/************************************************
 * 				methods							*
 ************************************************/	
	/**
	 * Class User Profile default constructor.
	 */
	public UserProfile()
	{
		super();
		// Repeats the field initialisers: a new profile has card "0" and userSlid false.
		this.userCard = "0";
		this.userSlid = false;
	}
	
	/**
	 * Reads UserProfile object from file stored in cache.
	 * @return UserProfile object or null
	 */
	public static UserProfile read(Context context)
	{
		String filename = "UserProfile";
		// The file name must match the one the profile was written under. The cast throws
		// ClassCastException if that file holds some other type.
		return (UserProfile) GenericPersistentObject.read(context,filename);
	}
	
	/**
	 * Gets userName.
	 * @return The userName
	 */
	public String getUserName()
	{
		return this.userName;
	}
	
	/**
	 * Sets userName.
	 * @param userName The userName to set
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	/**
	 * Gets userAddress.
	 * @return The userAddress
	 */
	public String getUserAddress()
	{
		return this.userAddress;
	}
	
	/**
	 * Sets userAddress.
	 * @param userAddress The userAddress to set
	 */
	public void setUserAddress(String userAddress)
	{
		this.userAddress = userAddress;
	}
	
	/**
	 * Gets userPhone.
	 * @return The userPhone
	 */
	public String getUserPhone()
	{
		return this.userPhone;
	}
	
	/**
	 * Sets userPhone.
	 * @param userPhone The userPhone to set
	 */
	public void setUserPhone(String userPhone)
	{
		this.userPhone = userPhone;
	}
	
	/**
	 * Gets userMobile.
	 * @return The userMobile
	 */
	public String getUserMobile()
	{
		return this.userMobile;
	}
	
	/**
	 * Sets userMobile.
	 * @param userMobile The userMobile to set
	 */
	public void setUserMobile(String userMobile)
	{
		this.userMobile = userMobile;
	}
	
	/**
	 * Gets userEmail.
	 * @return The userEmail
	 */
	public String getUserEmailProfile()
	{
		return this.userEmailProfile;
	}
	
	/**
	 * Sets userEmail.
	 * @param userEmailProfile The userEmail to set
	 */
	public void setUserEmailProfile(String userEmailProfile)
	{
		this.userEmailProfile = userEmailProfile;
	}
	
	/**
	 * Gets userWebsite
	 * @return The userWebsite
	 */
	public String getUserWebsite()
	{
		return this.userWebsite;
	}
	
	/**
	 * Sets userWebsite.
	 * @param userWebsite The userWebsite to set
	 */
	public void setUserWebsite(String userWebsite)
	{
		this.userWebsite = userWebsite;
	}
	
	/**
	 * Gets userLinkedIn.
	 * @return The userLinkedIn
	 */
	public String getUserLinkedIn()
	{
		return this.userLinkedIn;
	}
	
	/**
	 * Sets userLinkedIn.
	 * @param userLinkedIn The userLinkedIn to set
	 */
	public void setUserLinkedIn(String userLinkedIn)
	{
		this.userLinkedIn = userLinkedIn;
	}
	
	/**
	 * Gets userFacebook.
	 * @return The userFacebook
	 */
	public String getUserFacebook()
	{
		return this.userFacebook;
	}
	
	/**
	 * Sets userFacebook.
	 * @param userFacebook The userFacebook to set
	 */
	public void setUserFacebook(String userFacebook)
	{
		this.userFacebook = userFacebook;
	}
	
	/**
	 * Gets userTwitter.
	 * @return The userTwitter
	 */
	public String getUserTwitter()
	{
		return this.userTwitter;
	}
	
	/**
	 * Sets userTwitter.
	 * @param userTwitter The userTwitter to set
	 */
	public void setUserTwitter(String userTwitter)
	{
		this.userTwitter = userTwitter;
	}
	
	/**
	 * Gets userInstagram.
	 * @return The userInstagram
	 */
	public String getUserInstagram()
	{
		return this.userInstagram;
	}
	
	/**
	 * Sets userInstagram.
	 * @param userInstagram The userInstagram to set
	 */
	public void setUserInstagram(String userInstagram)
	{
		this.userInstagram = userInstagram;
	}
	
	/**
	 * Gets userPosition.
	 * @return The userPosition
	 */
	public String getUserPosition()
	{
		return this.userPosition;
	}
	
	/**
	 * Sets userPosition.
	 * @param userPosition The userPosition to set
	 */
	public void setUserPosition(String userPosition)
	{
		this.userPosition = userPosition;
	}
	
	/**
	 * Gets userCompany.
	 * @return The userCompany
	 */
	public String getUserCompany()
	{
		return this.userCompany;
	}
	
	/**
	 * Sets userCompany.
	 * @param userCompany The userCompany to set
	 */
	public void setUserCompany(String userCompany)
	{
		this.userCompany = userCompany;
	}

	/**
	 * Gets userCity.
	 * @return The userCity
	 */
	public String getUserCity()
	{
		return this.userCity;
	}
	
	/**
	 * Sets userCity.
	 * @param userCity The userCity to set
	 */
	public void setUserCity(String userCity)
	{
		this.userCity = userCity;
	}
	
	/**
	 * Gets userAbout.
	 * @return The userAbout
	 */
	public String getUserAbout()
	{
		return this.userAbout;
	}
	
	/**
	 * Sets userAbout.
	 * @param userAbout The userAbout to set
	 */
	public void setUserAbout(String userAbout)
	{
		this.userAbout = userAbout;
	}
	
	/**
	 * Gets userCard.
	 * @return The userCard
	 */
	public String getUserCard()
	{
		return this.userCard;
	}
	
	/**
	 * Sets userCard.
	 * @param userCard The userCard to set
	 */
	public void setUserCard(String userCard)
	{
		this.userCard = userCard;
	}
	
    /**
     * Set true if the dialog box that explains the card functionality has already been shown or false otherwise
     * @param val
     */
    public void setCardHelptip(boolean val)
    {
        this.cardHelptip = val;
    }
    
    /**
     * Get true if the dialog box that explains the card functionality has already been shown or false otherwise
     * @return
     */
    public boolean getCardHelptip()
    {
        return this.cardHelptip;
    }
    
    /**
     * Set true if the dialog box that explains the message/chat functionality has already been shown or false otherwise
     * @param val
     */
    public void setMessagesHelptip(boolean val)
    {
    	this.messagesHelptip = val;
    }
    
    /**
     * Get true if the dialog box that explains the message/chat functionality has already been shown or false otherwise
     * @return
     */
    public boolean getMessagesHelptip()
    {
    	return this.messagesHelptip;
    }
    
    /**
     * Set true if the dialog box that explains the slid functionality has already been shown or false otherwise
     * @param val
     */
    public void setSlidHelptip(boolean val)
    {
    	this.slidHelptip = val;
    }
    
    /**
     * Get true if the dialog box that explains the slid functionality has already been shown or false otherwise
     * @return
     */
    public boolean getSlidHelptip()
    {
    	return this.slidHelptip;
    }
    
    /**
     * Set true if send your profile field has already been filled or false otherwise
     * @param val
     */
    public void setUserSlid(boolean val)
    {
    	this.userSlid = val;
    }
    
    /**
     * Get true if send your profile field has already been filled or false otherwise
     * @return
     */
    public boolean getUserSlid()
    {
    	return this.userSlid;
    }
    
    /**
     * Gets user's position fields.
     * @return the userFieldPosition
     */
	public ArrayList<String> getUserFieldPosition()
	{
		// Returns the list itself. It is null until setUserFieldPosition is called, since neither
		// the field nor the constructor sets it.
		return this.userFieldPosition;
	}
	
	/**
	 * Sets user's position fields.
	 * @param userFieldPosition the userFieldPosition to set
	 */
	public void setUserFieldPosition(ArrayList<String> userFieldPosition)
	{
		this.userFieldPosition = userFieldPosition;
	}
	
	/**
	 * Gets Serial Version UID.
	 * @return the Serial Version UID
	 */
	public static long getSerialversionuid()
	{
		// Part of the serialized form; Java deserialization rejects objects written under a
		// different value, so changing it makes older cached profiles unreadable.
		return serialVersionUID;
	}
	
	/**
	 * Gets userSkype.
	 * @return The userSkype
	 */
	public String getUserSkype()
	{
		return this.userSkype;
	}
	
	/**
	 * Sets userSkype.
	 * @param userSkype The userSkype to set
	 */
	public void setUserSkype(String userSkype)
	{
		this.userSkype = userSkype;
	}
	
	/**
	 * Gets userVideo.
	 * @return The userVideo
	 */
	public String getUserVideo()
	{
		return this.userVideo;
	}
	
	/**
	 * Sets userVideo.
	 * @param userVideo The userVideo to set
	 */
	public void setUserVideo(String userVideo)
	{
		this.userVideo = userVideo;
	}
	
	/**
	 * Gets user's fields.
	 * @param opt false if you want only not empty fields, true if you want only empty fields
	 * @return ArrayList of user Fields
	 */
	public ArrayList<Field> getUserFields(boolean opt)
	{
		// The ids used here must match the cases in saveUserField so that the list can be saved
		// back.
		ArrayList<Field> userFields = new ArrayList<Field>();
		
		// A field is added when its emptiness equals opt. With opt false only filled fields are
		// kept; with opt true only empty ones are kept.
		if(this.userPhone.equals("") == opt)
			userFields.add(new Field(Field.FIELD_PHONE,this.userPhone));
		
		if(this.userMobile.equals("") == opt)
			userFields.add(new Field(Field.FIELD_MOBILE,this.userMobile));
			
		if(this.userEmailProfile.equals("") == opt)
			userFields.add(new Field(Field.FIELD_EMAIL,this.userEmailProfile));
			
		if(this.userWebsite.equals("") == opt)
			userFields.add(new Field(Field.FIELD_WEBSITE,this.userWebsite));
			
		if(this.userAddress.equals("") == opt)
			userFields.add(new Field(Field.FIELD_ADDRESS,this.userAddress));
		
		if(this.userLinkedIn.equals("") == opt)
			userFields.add(new Field(Field.FIELD_LINKEDIN,this.userLinkedIn));
		
		if(this.userTwitter.equals("") == opt)
			userFields.add(new Field(Field.FIELD_TWITTER,this.userTwitter));
		
		// Only Skype is checked for null. A null Skype is left out whatever opt is.
		if(this.userSkype != null && this.userSkype.equals("") == opt)
			userFields.add(new Field(Field.FIELD_SKYPE,this.userSkype));
		
		return userFields;
	}
	
	/**
	 * Restore original user fields value from a ArrayList<Field>
	 * @param userOriginalData User's Original Fields
	 */
	public void restoreUserFields(ArrayList<Field> userOriginalData)
	{
		// Resetting first makes any General field missing from the list end up empty instead of
		// keeping its current value. For example, restoring a list that holds only the phone
		// clears mobile, email, website, address, LinkedIn, Twitter and Skype.
		this.resetUserFields();
		this.saveUserFields(userOriginalData);
	}
	
	
	/**
	 * Reset user fields (The fields are those displayed in tab General)
	 */
	private void resetUserFields()
	{
		// Clears the same eight fields that saveUserField can set.
		this.userPhone = "";
		this.userMobile = "";
		this.userEmailProfile = "";
		this.userWebsite = "";
		this.userAddress = "";
		this.userLinkedIn = "";
		this.userTwitter = "";
		this.userSkype = "";
	}
	
	/**
	 * Saves user fields (The fields are those displayed in tab General)
	 * @param userData 
	 */
	public void saveUserFields(ArrayList<Field> userData)
	{
		// Fields are applied in list order. If an id appears twice, the later entry wins.
		for(int i = 0; i < userData.size(); i++)
			this.saveUserField(userData.get(i));
	}
	
	
	/**
	 * Saves a user field (The fields are those displayed in tab General)
	 * @param userField The field to save
	 */
	private void saveUserField(Field userField)
	{
		// Ids without a case here, such as 7, are ignored and change nothing.
		switch (userField.getId())
		{
			case Field.FIELD_PHONE:
				// Values are trimmed before being stored, so "  x " becomes "x". Whitespace-only
				// input becomes empty, and getUserFields then treats that field as empty.
				this.userPhone = userField.getData().trim();
			break;
			case Field.FIELD_MOBILE:
				this.userMobile = userField.getData().trim();
			break;
			case Field.FIELD_EMAIL:
				this.userEmailProfile = userField.getData().trim();
			break;
			case Field.FIELD_WEBSITE:
				this.userWebsite = userField.getData().trim();
			break;
			case Field.FIELD_ADDRESS:
				this.userAddress = userField.getData().trim();
			break;
			case Field.FIELD_LINKEDIN:
				this.userLinkedIn = userField.getData().trim();
			break;
			case Field.FIELD_TWITTER:
				this.userTwitter = userField.getData().trim();
			break;
			case Field.FIELD_SKYPE:
				this.userSkype = userField.getData().trim();
			default:
			break;	
		}
	}
}
