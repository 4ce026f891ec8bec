/*
 * Stores and reads rows of the SQLite "Contacts" table, where each row is keyed by an owner id
 * (id_user), the other person's id (id_user_him) and an integer type (i_type). Rows enter through
 * addContact, either directly or via addContactFromJSON, which turns a server profile into a
 * type-4 row with fixed defaults. The list and single-row queries read rows back as Contacts
 * objects, and targeted updates change them, several of them filtered by type: updateToSLID moves
 * type 3 to 4, and updateToNotification moves unflagged type 4 to 2. Every projection's column
 * order must match the cursor indices read below it. Avatar and logo blobs are not written on
 * insert; updateAvatar and updateLogo write them, and getAvatar and getLogo read them.
 */
package com.peltetro.slid_android_app.database.datasource;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.peltetro.slid_android_app.database.entities.Contacts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method uses the inherited database field, so that field must hold an open database
 * whenever any of them is called.
 */
public class ContactsDataSource extends ParentDataSource {
    private final String TAG = "ContactsDataSource";

    public ContactsDataSource(Context context) {
        super(context);
    }

    /**
     * Inserts one row and returns true only when SQLiteDatabase.insert yields a row id above zero;
     * insert reports failure as -1, so a rejected row gives false rather than an exception. Boxed
     * parameters that are null are stored as SQL NULL. b_selected, o_avatar and o_logo are not
     * written here, so they take whatever the table gives them.
     */
    public boolean addContact(
            Integer id_user,
            Integer id_user_him,
            String t_fullname,
            String t_email,
            String t_mobilephone,
            String t_homephone,
            String t_website,
            String t_address,
            String t_company,
            String t_job,
            String city,
            String notes,
            String facebook,
            String twitter,
            String linkedin,
            String instagram,
            String dribble,
            String t_order,
            Integer i_type,
            int i_agendaref,
            String t_note,
            boolean b_slid,
            boolean b_private,
            boolean b_hasLogo,
            boolean b_hasBg,
            String t_skype,
            String t_video,
            Integer linkedin_status,
            Double latitude,
            Double longitude,
            Long location_date,
            String image_cache,
            Integer favorite_status
    ) {
        // Several parameters map to columns with other names: city goes to t_city, notes to
        // t_notes, the social handles gain a t_ prefix, linkedin_status becomes i_linkedin_status,
        // latitude and longitude become d_latitude and d_longitude, location_date becomes
        // dt_location_date, image_cache becomes t_image_cache and favorite_status becomes
        // ti_favorite.
        ContentValues values = new ContentValues();
        values.put("id_user", id_user);
        values.put("id_user_him", id_user_him);
        values.put("t_fullname", t_fullname);
        values.put("t_email", t_email);
        values.put("t_mobilephone", t_mobilephone);
        values.put("t_homephone", t_homephone);
        values.put("t_website", t_website);
        values.put("t_address", t_address);
        values.put("t_company", t_company);
        values.put("t_job", t_job);
        values.put("t_city", city);
        values.put("t_notes", notes);
        values.put("t_facebook", facebook);
        values.put("t_twitter", twitter);
        values.put("t_linkedin", linkedin);
        values.put("t_instagram", instagram);
        values.put("t_dribble", dribble);
        values.put("t_order", t_order);
        values.put("i_type", i_type);
        values.put("i_agendaref", i_agendaref);
        values.put("t_note", t_note);
        // Booleans are bound as the integers 1 and 0, which is why the readers below fetch these
        // columns with getInt.
        values.put("b_slid", b_slid);
        values.put("b_private", b_private);
        values.put("b_hasLogo", b_hasLogo);
        values.put("b_hasBg", b_hasBg);
        values.put("t_skype", t_skype);
        values.put("t_video", t_video);
        values.put("i_linkedin_status", linkedin_status);
        values.put("d_latitude", latitude);
        values.put("d_longitude", longitude);
        values.put("dt_location_date", location_date);
        values.put("t_image_cache", image_cache);
        values.put("ti_favorite", favorite_status);
        return (database.insert("Contacts", null, values) > 0);
    }

    /**
     * Turns one server contact object into a type-4 row owned by the signed-in account. The
     * expected shape is container.user, with the profile fields nested under user.tbl_profiles. A
     * JSONException or NumberFormatException ends the attempt before the insert. The boolean from
     * addContact is discarded, and the method returns nothing either way.
     */
    public void addContactFromJSON(JSONObject contact, Context context) {
        /**
         * Variables defaults
         */
        boolean bStatus = false;
        // Together with bStatus above, these defaults go straight into the row: b_slid false,
        // LinkedIn status 0, no location, an empty note and favorite 0. Only the private, logo and
        // background flags are taken from the JSON.
        boolean bPrivate = false;
        boolean bHasLogo = false;
        boolean bHasBg = false;
        Integer linkedin_status = 0;
        Double latitude = null;
        Double longitude = null;
        Long location_date = null;
        String note = "";
        Integer favorite_status = 0;

        try {
            JSONObject information = contact.getJSONObject("container").getJSONObject("user");
            // The empty check guards parseInt, since optString returns an empty string for an
            // absent key. An absent or empty i_private leaves the contact public, and a
            // non-numeric value throws, so no row is inserted.
            if (!information.optString("i_private").equals("") && Integer.parseInt(information.optString("i_private")) == 1) {
                bPrivate = true;
            }

            // Unlike i_private, i_logo and i_bg are parsed with no empty check, so a profile
            // without either key makes parseInt throw NumberFormatException and no row is written.
            // getJSONObject also throws JSONException when tbl_profiles is absent.
            if (Integer.parseInt(information.getJSONObject("tbl_profiles").optString("i_logo")) == 1) {
                bHasLogo = true;
            }
            if (Integer.parseInt(information.getJSONObject("tbl_profiles").optString("i_bg")) == 1) {
                bHasBg = true;
            }

            // Arguments must follow addContact's parameter order exactly. The owner id comes from
            // the stored user account, while id_user_him is the profile's own id_user; for
            // example, owner 12 importing profile 57 produces the row (12, 57, type 4). Profile
            // text fields use optString, so absent ones are stored as empty strings, not NULL.
            // i_agendaref is fixed at 0.
            addContact(
                    Integer.parseInt(new UserDataSource(context).getUserAccount().getUserId()),
                    Integer.parseInt(information.getString("id_user")),
                    information.getJSONObject("tbl_profiles").optString("vc_name"),
                    information.getJSONObject("tbl_profiles").optString("vc_email"),
                    information.getJSONObject("tbl_profiles").optString("vc_mobile"),
                    information.getJSONObject("tbl_profiles").optString("vc_phone"),
                    information.getJSONObject("tbl_profiles").optString("vc_website"),
                    information.getJSONObject("tbl_profiles").optString("vc_address"),
                    information.getJSONObject("tbl_profiles").optString("vc_company"),
                    information.getJSONObject("tbl_profiles").optString("vc_position"),
                    information.getJSONObject("tbl_profiles").optString("vc_city"),
                    information.getJSONObject("tbl_profiles").optString("vc_about"),
                    information.getJSONObject("tbl_profiles").optString("vc_facebook"),
                    information.getJSONObject("tbl_profiles").optString("vc_twitter"),
                    information.getJSONObject("tbl_profiles").optString("vc_linkedin"),
                    information.getJSONObject("tbl_profiles").optString("vc_instagram"),
                    information.getJSONObject("tbl_profiles").optString("vc_dribble"),
                    information.getJSONObject("tbl_profiles").optString("vc_order"),
                    4,
                    0,
                    note,
                    bStatus,
                    bPrivate,
                    bHasLogo,
                    bHasBg,
                    information.getJSONObject("tbl_profiles").optString("vc_skype"),
                    information.getJSONObject("tbl_profiles").optString("vc_video"),
                    linkedin_status,
                    latitude,
                    longitude,
                    location_date,
                    information.getJSONObject("tbl_profiles").optString("i_cache"),
                    favorite_status
            );
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This log line sits after the try block, so it runs even when an exception skipped the
        // insert.
        Log.d("ContactsDataSource ===============>", "Se ha añadido el contacto OK.");
    }

    /**
     * The NewApi suppression covers the ten-argument distinct query, which is guarded at runtime
     * by the SDK check below. Returns every row for one owner and type as Contacts objects,
     * ordered by a column name the caller gives. An empty result gives an empty list, never null.
     */
    @SuppressLint("NewApi")
    public List<Contacts> getContacts(Integer id_user, Integer i_type, String t_order) {
        List<Contacts> myContacts = new ArrayList<Contacts>();

        // t_order is used as a raw ORDER BY clause. Appending COLLATE LOCALIZED sorts text by the
        // device locale, so "t_fullname" becomes "t_fullname COLLATE LOCALIZED". A null or empty
        // value means no ordering and is passed through unchanged.
        if (t_order != null && !t_order.equals("")) {
            t_order += " COLLATE LOCALIZED";
        }

        // Each name's position here is the index read back in the loop below, so adding or
        // reordering a column means shifting every later getX index to match. Index 22 is
        // b_selected, which addContact never writes.
        String[] myColumns = {
                "id_user",
                "id_user_him",
                "t_fullname",
                "t_email",
                "t_mobilephone",
                "t_homephone",
                "t_website",
                "t_address",
                "t_company",
                "t_job",
                "t_city",
                "t_notes",
                "t_facebook",
                "t_twitter",
                "t_linkedin",
                "t_instagram",
                "t_dribble",
                "t_order",
                "i_type",
                "i_agendaref",
                "t_note",
                "b_slid",
                "b_selected",
                "b_hasLogo",
                "b_hasBg",
                "t_skype",
                "t_video",
                "i_linkedin_status",
                "d_latitude",
                "d_longitude",
                "dt_location_date",
                "t_image_cache",
                "ti_favorite"
        };

        // Calling toString on id_user and i_type means both must be non-null; otherwise a
        // NullPointerException is thrown before any query runs.
        String[] args = {
                id_user.toString(),
                i_type.toString()
        };

        Cursor cursor = null;
        // On API 16 and above the distinct overload runs, so identical result rows collapse into
        // one, while older devices run the plain query, which can return duplicates. The overload
        // with the trailing CancellationSignal argument exists only from API 16, hence the version
        // check.
        if (Build.VERSION.SDK_INT > 15) {
            cursor = database.query(true, "Contacts", myColumns, "id_user = ? AND i_type= ?", args, null, null, t_order, null, null);
        }
        else {
            cursor = database.query("Contacts", myColumns, "id_user = ? AND i_type= ?", args, null, null, t_order);
        }

        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        cursor.moveToFirst();
        Contacts myContact;
        while (!cursor.isAfterLast()) {
            myContact = new Contacts();
            myContact.setId_user(cursor.getInt(0));
            myContact.setId_user_him(cursor.getInt(1));
            myContact.setT_fullname(cursor.getString(2));
            myContact.setT_email(cursor.getString(3));
            myContact.setT_mobilephone(cursor.getString(4));
            myContact.setT_homephone(cursor.getString(5));
            myContact.setT_website(cursor.getString(6));
            myContact.setT_address(cursor.getString(7));
            myContact.setT_company(cursor.getString(8));
            myContact.setT_job(cursor.getString(9));
            myContact.setT_city(cursor.getString(10));
            myContact.setT_notes(cursor.getString(11));
            myContact.setT_facebook(cursor.getString(12));
            myContact.setT_twitter(cursor.getString(13));
            myContact.setT_linkedin(cursor.getString(14));
            myContact.setT_instagram(cursor.getString(15));
            myContact.setT_dribble(cursor.getString(16));
            myContact.setT_order(cursor.getString(17));
            myContact.setI_type(cursor.getInt(18));
            myContact.setI_agendaref(cursor.getInt(19));
            myContact.setT_note(cursor.getString(20));
            // The four flag columns come back as 1 or 0, matching how the booleans were bound on
            // insert and how updateSelectedContact stores b_selected.
            myContact.setB_slid(cursor.getInt(21));
            myContact.setB_selected(cursor.getInt(22));
            myContact.setB_hasLogo(cursor.getInt(23));
            myContact.setB_hasBg(cursor.getInt(24));
            myContact.setT_skype(cursor.getString(25));
            myContact.setT_video(cursor.getString(26));
            myContact.setI_linkedin_status(cursor.getInt(27));
            myContact.setD_latitude(cursor.getDouble(28));
            myContact.setD_longitude(cursor.getDouble(29));
            myContact.setDt_location_date(cursor.getLong(30));
            myContact.setT_image_cache(cursor.getString(31));
            myContact.setI_favorite_status(cursor.getInt(32));

            myContacts.add(myContact);
            cursor.moveToNext();
        }

        //Cerramos el Cursor y retornamos la lista
        cursor.close();

        return myContacts;
    }

    /**
     * Gives the same result as the three-argument getContacts, minus rows whose id_user_him equals
     * except_user_id. With no SDK branch here, duplicates are not collapsed on any API level.
     * except_user_id must also be non-null.
     */
    public List<Contacts> getContacts(Integer id_user, Integer i_type, String t_order, Integer except_user_id) {
        List<Contacts> myContacts = new ArrayList<Contacts>();

        if (t_order != null && !t_order.equals("")) {
            t_order += " COLLATE LOCALIZED";
        }

        String[] myColumns = {
                "id_user",
                "id_user_him",
                "t_fullname",
                "t_email",
                "t_mobilephone",
                "t_homephone",
                "t_website",
                "t_address",
                "t_company",
                "t_job",
                "t_city",
                "t_notes",
                "t_facebook",
                "t_twitter",
                "t_linkedin",
                "t_instagram",
                "t_dribble",
                "t_order",
                "i_type",
                "i_agendaref",
                "t_note",
                "b_slid",
                "b_selected",
                "b_hasLogo",
                "b_hasBg",
                "t_skype",
                "t_video",
                "i_linkedin_status",
                "d_latitude",
                "d_longitude",
                "dt_location_date",
                "t_image_cache",
                "ti_favorite"
        };

        String[] args = {
                id_user.toString(),
                i_type.toString(),
                except_user_id.toString()
        };

        // The <> filter drops only the excluded person: for owner 12, type 4 and except_user_id
        // 57, the row for person 57 is left out while person 58 is kept.
        Cursor cursor = database.query("Contacts", myColumns, "id_user = ? AND i_type= ? AND id_user_him <> ?", args, null, null, t_order);
        cursor.moveToFirst();
        Contacts myContact;
        while (!cursor.isAfterLast()) {
            myContact = new Contacts();
            myContact.setId_user(cursor.getInt(0));
            myContact.setId_user_him(cursor.getInt(1));
            myContact.setT_fullname(cursor.getString(2));
            myContact.setT_email(cursor.getString(3));
            myContact.setT_mobilephone(cursor.getString(4));
            myContact.setT_homephone(cursor.getString(5));
            myContact.setT_website(cursor.getString(6));
            myContact.setT_address(cursor.getString(7));
            myContact.setT_company(cursor.getString(8));
            myContact.setT_job(cursor.getString(9));
            myContact.setT_city(cursor.getString(10));
            myContact.setT_notes(cursor.getString(11));
            myContact.setT_facebook(cursor.getString(12));
            myContact.setT_twitter(cursor.getString(13));
            myContact.setT_linkedin(cursor.getString(14));
            myContact.setT_instagram(cursor.getString(15));
            myContact.setT_dribble(cursor.getString(16));
            myContact.setT_order(cursor.getString(17));
            myContact.setI_type(cursor.getInt(18));
            myContact.setI_agendaref(cursor.getInt(19));
            myContact.setT_note(cursor.getString(20));
            myContact.setB_slid(cursor.getInt(21));
            myContact.setB_selected(cursor.getInt(22));
            myContact.setB_hasLogo(cursor.getInt(23));
            myContact.setB_hasBg(cursor.getInt(24));
            myContact.setT_skype(cursor.getString(25));
            myContact.setT_video(cursor.getString(26));
            myContact.setI_linkedin_status(cursor.getInt(27));
            myContact.setD_latitude(cursor.getDouble(28));
            myContact.setD_longitude(cursor.getDouble(29));
            myContact.setDt_location_date(cursor.getLong(30));
            myContact.setT_image_cache(cursor.getString(31));
            myContact.setI_favorite_status(cursor.getInt(32));

            myContacts.add(myContact);
            cursor.moveToNext();
        }

        //Cerramos el Cursor y retornamos la lista
        cursor.close();

        return myContacts;
    }

    /**
     * Looks up one row by owner, person and type, and returns null when none matches. Unlike the
     * list queries it reads b_private and never reads b_selected. With no ORDER BY, if several
     * rows share all three keys, which one comes back is not fixed.
     */
    public Contacts getContact(Integer id_user, Integer id_user_him, Integer i_type) {
        Contacts myContact = null;

        // Same order as the list queries except index 22, which reads b_private here.
        String[] myColumns = {
                "id_user",
                "id_user_him",
                "t_fullname",
                "t_email",
                "t_mobilephone",
                "t_homephone",
                "t_website",
                "t_address",
                "t_company",
                "t_job",
                "t_city",
                "t_notes",
                "t_facebook",
                "t_twitter",
                "t_linkedin",
                "t_instagram",
                "t_dribble",
                "t_order",
                "i_type",
                "i_agendaref",
                "t_note",
                "b_slid",
                "b_private",
                "b_hasLogo",
                "b_hasBg",
                "t_skype",
                "t_video",
                "i_linkedin_status",
                "d_latitude",
                "d_longitude",
                "dt_location_date",
                "t_image_cache",
                "ti_favorite"
        };

        String[] args = {
                id_user.toString(),
                id_user_him.toString(),
                i_type.toString()
        };

        Cursor cursor = database.query("Contacts", myColumns, "id_user = ? AND id_user_him = ? AND i_type= ?", args, null, null, null);
        // A false result from moveToFirst means no match. The cursor is closed on both branches
        // before returning.
        if (!cursor.moveToFirst()){
            myContact = null;
            cursor.close();
        } else {
            myContact = new Contacts();
            myContact.setId_user(cursor.getInt(0));
            myContact.setId_user_him(cursor.getInt(1));
            myContact.setT_fullname(cursor.getString(2));
            myContact.setT_email(cursor.getString(3));
            myContact.setT_mobilephone(cursor.getString(4));
            myContact.setT_homephone(cursor.getString(5));
            myContact.setT_website(cursor.getString(6));
            myContact.setT_address(cursor.getString(7));
            myContact.setT_company(cursor.getString(8));
            myContact.setT_job(cursor.getString(9));
            myContact.setT_city(cursor.getString(10));
            myContact.setT_notes(cursor.getString(11));
            myContact.setT_facebook(cursor.getString(12));
            myContact.setT_twitter(cursor.getString(13));
            myContact.setT_linkedin(cursor.getString(14));
            myContact.setT_instagram(cursor.getString(15));
            myContact.setT_dribble(cursor.getString(16));
            myContact.setT_order(cursor.getString(17));
            myContact.setI_type(cursor.getInt(18));
            myContact.setI_agendaref(cursor.getInt(19));
            myContact.setT_note(cursor.getString(20));
            myContact.setB_slid(cursor.getInt(21));
            myContact.setB_private(cursor.getInt(22));
            myContact.setB_hasLogo(cursor.getInt(23));
            myContact.setB_hasBg(cursor.getInt(24));
            myContact.setT_skype(cursor.getString(25));
            myContact.setT_video(cursor.getString(26));
            myContact.setI_linkedin_status(cursor.getInt(27));
            myContact.setD_latitude(cursor.getDouble(28));
            myContact.setD_longitude(cursor.getDouble(29));
            myContact.setDt_location_date(cursor.getLong(30));
            myContact.setT_image_cache(cursor.getString(31));
            myContact.setI_favorite_status(cursor.getInt(32));

            //Cerramos el Cursor y retornamos el contacto
            cursor.close();
        }

        return myContact;
    }

    /**
     * Returns the o_avatar blob from the first row for the pair, whatever its type. A matching row
     * must exist: on an empty cursor getBlob throws before close is reached. A row never passed
     * through updateAvatar has no avatar written by this class.
     */
    public byte[] getAvatar(Integer id_user, Integer id_user_him) {
        String[] myColumns = {"o_avatar"};

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        Cursor cursor = database.query("Contacts", myColumns, "id_user = ? AND id_user_him = ?", args, null, null, null);
        cursor.moveToFirst();
        // The blob passes through a throwaway Contacts object only to come back out of its getter.
        Contacts myContact = new Contacts();
        myContact.setO_avatar(cursor.getBlob(0));

        //Cerramos el Cursor y retornamos el avatar
        cursor.close();

        return myContact.getO_avatar();
    }

    /**
     * Does the same lookup as getAvatar for the o_logo column written by updateLogo, with the same
     * rule that a row for the pair must exist.
     */
    public byte[] getLogo(Integer id_user, Integer id_user_him) {
        String[] myColumns = {"o_logo"};

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        Cursor cursor = database.query("Contacts", myColumns, "id_user = ? AND id_user_him = ?", args, null, null, null);
        cursor.moveToFirst();
        Contacts myContact = new Contacts();
        myContact.setO_logo(cursor.getBlob(0));

        //Cerramos el Cursor y retornamos el logo
        cursor.close();

        return myContact.getO_logo();
    }

    /**
     * Returns the note stored on the pair's type-4 row. addContactFromJSON sets that note to an
     * empty string, and updateNote replaces it.
     */
    public String getNote(Integer id_user, Integer id_user_him) {
        String[] myColumns = {"t_note"};

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        // Reads the type-4 row of the pair, where updateNote writes. If there is no such row, the
        // read below throws.
        Cursor cursor = database.query("Contacts", myColumns, "id_user = ? AND id_user_him = ? AND i_type = 4", args, null, null, null);
        cursor.moveToFirst();
        Contacts myContact = new Contacts();
        myContact.setT_note(cursor.getString(0));

        //Cerramos el Cursor y retornamos la nota
        cursor.close();

        return myContact.getT_note();
    }

    /**
     * Reports whether the owner already has a row for that person. A null i_type drops the type
     * filter, so a row of any type counts; otherwise only rows of the given type do. id_user and
     * id_user_him must be non-null.
     */
    public boolean existContact(Integer id_user, Integer id_user_him, Integer i_type) {
        Cursor cursor = null;
        String[] myColumns = {"id_user"};

        if (i_type != null) {
            String[] args = {
                    id_user.toString(),
                    id_user_him.toString(),
                    i_type.toString()
            };
            cursor = database.query("Contacts", myColumns, "id_user = ? AND id_user_him = ? AND i_type = ?", args, null, null, null);
        }
        else {
            String[] args = {
                    id_user.toString(),
                    id_user_him.toString(),
            };
            cursor = database.query("Contacts", myColumns, "id_user = ? AND id_user_him = ?", args, null, null, null);
        }

        Boolean exist = false;

        // The answer rests on getCount alone, which moveToFirst does not change. Both branches
        // close the cursor.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            exist = true;
            cursor.close();
        }
        else {
            cursor.close();
        }

        return exist;
    }

    /**
     * Returns true when the owner has at least one row of any type; an owner with no rows gives
     * false.
     */
    public boolean existContacts(Integer id_user) {
        String[] myColumns = {"id_user"};

        String[] args = {
                id_user.toString()
        };

        Cursor cursor = database.query("Contacts", myColumns, "id_user = ?", args, null, null, null);

        Boolean exist = false;

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            exist = true;
            cursor.close();
        }
        else {
            cursor.close();
        }

        return exist;
    }

    /**
     * Updates every row of the pair, whatever its type, and returns true when at least one row
     * changed. Null string arguments are skipped so the stored values survive. The three booleans
     * and the trailing LinkedIn, location, image cache and favorite values are always written, so
     * a null among them sets that column to NULL. The owner and person ids are used only in the
     * WHERE clause.
     */
    public boolean updateContact(
            Integer id_user,
            Integer id_user_him,
            String t_fullname,
            String t_email,
            String t_mobilephone,
            String t_homephone,
            String t_website,
            String t_address,
            String t_company,
            String t_job,
            String city,
            String notes,
            String facebook,
            String twitter,
            String linkedin,
            String instagram,
            String dribble,
            String t_order,
            Integer i_agendaref,
            String t_note,
            boolean b_private,
            boolean b_hasLogo,
            boolean b_hasBg,
            String t_skype,
            String t_video,
            Integer linkedin_status,
            Double latitude,
            Double longitude,
            Long location_date,
            String image_cache,
            Integer favorite_status
    ) {
        // The null checks make this a partial update. An empty string, unlike null, does overwrite
        // the stored field.
        ContentValues values = new ContentValues();
        if (t_fullname != null) {
            values.put("t_fullname", t_fullname);
        }
        if (t_email != null) {
            values.put("t_email", t_email);
        }
        if (t_mobilephone != null) {
            values.put("t_mobilephone", t_mobilephone);
        }
        if (t_homephone != null) {
            values.put("t_homephone", t_homephone);
        }
        if (t_website != null) {
            values.put("t_website", t_website);
        }
        if (t_address != null) {
            values.put("t_address", t_address);
        }
        if (t_company != null) {
            values.put("t_company", t_company);
        }
        if (t_job != null) {
            values.put("t_job", t_job);
        }
        if (city != null) {
            values.put("t_city", city);
        }
        if (notes != null) {
            values.put("t_notes", notes);
        }
        if (facebook != null) {
            values.put("t_facebook", facebook);
        }
        if (twitter != null) {
            values.put("t_twitter", twitter);
        }
        if (linkedin != null) {
            values.put("t_linkedin", linkedin);
        }
        if (instagram != null) {
            values.put("t_instagram", instagram);
        }
        if (dribble != null) {
            values.put("t_dribble", dribble);
        }
        if (t_order != null) {
            values.put("t_order", t_order);
        }
        if (t_note != null) {
            values.put("t_note", t_note);
        }
        values.put("b_private", b_private);
        values.put("b_hasLogo", b_hasLogo);
        values.put("b_hasBg", b_hasBg);
        if (t_skype != null) {
            values.put("t_skype", t_skype);
        }
        if (t_video != null) {
            values.put("t_video", t_video);
        }
        // From here on nothing is checked for null, so a caller changing only text must still pass
        // the current LinkedIn status, coordinates, location date, image cache and favorite, or
        // those columns are cleared.
        values.put("i_linkedin_status", linkedin_status);
        values.put("d_latitude", latitude);
        values.put("d_longitude", longitude);
        values.put("dt_location_date", location_date);
        values.put("t_image_cache", image_cache);
        values.put("ti_favorite", favorite_status);

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        return (database.update("Contacts", values, "id_user = ? AND id_user_him = ?", args) > 0);
    }

    /**
     * Sets the selection flag only on type-3 rows, and returns false when the pair has no type-3
     * row. i_selected is stored as given, and getContacts reads it back at index 22.
     */
    public boolean updateSelectedContact(Integer id_user, Integer id_user_him, int i_selected) {
        ContentValues values = new ContentValues();
        values.put("b_selected", i_selected);
        String[] args = {id_user.toString(), id_user_him.toString()};

        return (database.update("Contacts", values, "id_user = ? AND id_user_him = ? AND i_type = 3", args) > 0);
    }

    /**
     * Writes the avatar blob onto every row of the pair, whatever its type. Nothing reports
     * whether any row matched.
     */
    public void updateAvatar(Integer id_user, Integer id_user_him, byte[] o_avatar) {
        ContentValues values = new ContentValues();
        values.put("o_avatar", o_avatar);

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        database.update("Contacts", values, "id_user = ? AND id_user_him = ?", args);
    }

    /**
     * Does the same as updateAvatar for the o_logo column that getLogo reads.
     */
    public void updateLogo(Integer id_user, Integer id_user_him, byte[] o_logo) {
        ContentValues values = new ContentValues();
        values.put("o_logo", o_logo);

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        database.update("Contacts", values, "id_user = ? AND id_user_him = ?", args);
    }

    /**
     * Promotes the pair's type-3 row to type 4, leaving rows of other types untouched. A second
     * call changes nothing, because no type-3 row is left to match.
     */
    public void updateToSLID(Integer id_user, Integer id_user_him) {
        ContentValues values = new ContentValues();
        values.put("i_type", 4);

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        database.update("Contacts", values, "id_user = ? AND id_user_him = ? AND i_type = 3", args);
    }

    /**
     * Moves the pair's type-4 row to type 2, but only while b_slid is 0. A row imported by
     * addContactFromJSON starts with b_slid false, so it qualifies.
     */
    public void updateToNotification(Integer id_user, Integer id_user_him) {
        ContentValues values = new ContentValues();
        values.put("i_type", 2);

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        database.update("Contacts", values, "id_user = ? AND id_user_him = ? AND i_type = 4 AND b_slid = 0", args);
    }

    /**
     * Stores the agenda reference only on the type-4 row; rows of other types keep their previous
     * value.
     */
    public void updateSync(Integer id_user, Integer id_user_him, Integer i_agendaref) {
        ContentValues values = new ContentValues();
        values.put("i_agendaref", i_agendaref);

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        database.update("Contacts", values, "id_user = ? AND id_user_him = ? AND i_type = 4", args);
    }

    /**
     * Writes the note that getNote reads back. Both touch only the type-4 row, so rows of other
     * types never see this note.
     */
    public void updateNote(Integer id_user, Integer id_user_him, String t_note) {
        ContentValues values = new ContentValues();
        values.put("t_note", t_note);

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        database.update("Contacts", values, "id_user = ? AND id_user_him = ? AND i_type = 4", args);
    }

    /**
     * Unlike the other single-field updates, this sets the favorite flag on rows of every type for
     * the pair.
     */
    public void updateFavorite(Integer id_user, Integer id_user_him, Integer favorite_status) {
        ContentValues values = new ContentValues();
        values.put("ti_favorite", favorite_status);

        String[] args = {
                id_user.toString(),
                id_user_him.toString()
        };

        database.update("Contacts", values, "id_user = ? AND id_user_him = ?", args);
    }

    /**
     * Removes only the row of the given type and leaves the pair's other rows in place. All three
     * arguments must be non-null.
     */
    public void deleteContactWithType(Integer id_user, Integer id_user_him, Integer i_type) {
        String[] args = {
                id_user.toString(),
                id_user_him.toString(),
                i_type.toString()
        };
        database.delete("Contacts", "id_user = ? AND id_user_him = ? AND i_type = ?", args);
    }

    /**
     * Deletes every row of one type for an owner, such as all type-3 rows for owner 12, without
     * touching rows of other types.
     */
    public void deleteContactsWithType(Integer user, Integer type) {
        String[] args = {user.toString(), type.toString()};
        database.delete("Contacts", "id_user = ? AND i_type = ?", args);
    }

    /**
     * The status changes on that person's type-4 row under every owner.
     */
    public void setContactLinkedinStatus(Integer id_user_him, Integer linkedin_status) {
        String[] args = {
                id_user_him.toString()
        };

        ContentValues values = new ContentValues();
        values.put("i_linkedin_status", linkedin_status);

        database.update("Contacts", values, "id_user_him = ? and i_type=4", args);
    }
}
