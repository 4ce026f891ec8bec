/*
 * Holds the user's account, profile and image data in memory. Each part is loaded once through its
 * entity's read method and written back through its save method. The getters hand out the same
 * instances this class keeps, so changes made through them persist only after the matching save
 * call. The profile's field position list is converted to and from JSON array text.
 */
package com.peltetro.slid_android_app.database.datasource;

import android.content.Context;

import com.peltetro.slid_android_app.database.entities.UserAccount;
import com.peltetro.slid_android_app.database.entities.UserImages;
import com.peltetro.slid_android_app.database.entities.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UserDataSource {

    private static final String TAG = "UserDataSource";

    private UserAccount userAccount;
    private UserProfile userProfile;
    private UserImages userImages;

    private Context _context;

    /**
     * A part that read returns as null is replaced by a new instance. The fields are never
     * reassigned afterwards, so none of them, and no getter result, is ever null.
     */
    public UserDataSource(Context context){
        _context = context;

        userAccount = UserAccount.read(_context);
        userProfile = UserProfile.read(_context);
        userImages = UserImages.read(_context);

        if(userAccount == null){
            userAccount = new UserAccount();
        }
        if(userProfile == null){
            userProfile = new UserProfile();
        }
        if(userImages == null){
            userImages = new UserImages();
        }
    }

    /**
     * Ecrit les données utilisateur dans le fichier
     */

    public void saveAccount(){
        userAccount.save(_context);
    }
    public void saveProfile(){
        userProfile.save(_context);
    }
    public void saveImages(){
        userImages.save(_context);
    }

    /**
     * Remet à 0 le fichier
     */
    public void resetProfile() {

        userProfile.setUserName("");
        userProfile.setUserPhone("");
        userProfile.setUserMobile("");
        userProfile.setUserEmailProfile("");
        userProfile.setUserWebsite("");
        userProfile.setUserLinkedIn("");
        userProfile.setUserFacebook("");
        userProfile.setUserTwitter("");
        userProfile.setUserInstagram("");
        userProfile.setUserPosition("");
        userProfile.setUserCompany("");
        userProfile.setUserCity("");
        userProfile.setUserAbout("");
        userProfile.setUserName("");
        userProfile.setUserAddress("");

        userImages.setUserAvatar(null);
        userImages.setUserLogo(null);
        userImages.setUserBg(null);
        userImages.setUserBgBio(null);


        saveProfile();
        saveImages();
    }

    /**
     * Remet à 0 le fichier
     */
    public void resetImages(){


        userImages.setUserAvatar(null);
        userImages.setUserLogo(null);
        userImages.setUserBg(null);
        userImages.setUserBgBio(null);


        saveImages();
    }

    /**
     * The list is set and saved only after every element parses. On malformed JSON the
     * JSONException is caught and the stored order stays as it was. Example: ["name","city"]
     * becomes a two-item list in that order.
     */
    public void unserializeProfileUserFieldPosition(String serializedProfileUserFieldPosition){
        JSONArray jsonData  = null;
        try {
            jsonData = new JSONArray(serializedProfileUserFieldPosition);
            ArrayList<String> temp = new ArrayList<>();



            for(int i = 0 ; i < jsonData.length(); i++){
                temp.add(jsonData.getString(i));
            }

            userProfile.setUserFieldPosition(temp);
            saveProfile();

        } catch (JSONException e) {
            // je laisse comme ca
        }
    }

    /**
     * Builds the JSON text without touching the stored profile, and returns "[]" if the conversion
     * throws. Example: a list of name and city gives ["name","city"].
     */
    public String serializeProfileUserFieldPosition(ArrayList<String> unserializedProfileUserFieldPosition){
        JSONArray jsonData  = null;
        String returnvalue = "[]";
        try {
            jsonData = new JSONArray(unserializedProfileUserFieldPosition);
            returnvalue = jsonData.toString();

        } catch (Exception e) {
            // je laisse comme ca
        }
        return returnvalue;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public UserImages getUserImages() {
        return userImages;
    }
}
