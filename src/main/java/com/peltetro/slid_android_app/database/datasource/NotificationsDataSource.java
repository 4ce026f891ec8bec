/*
 * Reads and writes the Notifications table through the inherited database handle and turns rows
 * into Notifications objects. Caller-supplied ids are passed as ? arguments rather than placed in
 * the SQL text. Methods that touch one notification mostly match on the pair id_notification and
 * i_type. List methods select by id_user and put the largest d_date first. d_new holds 1 for new
 * and 0 for old: the check, count and list methods filter on it, and the set and update methods
 * rewrite it.
 */
package com.peltetro.slid_android_app.database.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.peltetro.slid_android_app.database.entities.Notifications;

import java.util.ArrayList;
import java.util.List;

public class NotificationsDataSource extends ParentDataSource{


    private static final String TAG = "NotificationsDataSource";

    public NotificationsDataSource(Context context) {
        super(context);

    }

    /**
     * Ajoute une notification
     * @param id_notification
     * @param id_user
     * @param id_user_who
     * @param type
     * @param date
     */
    public boolean addNotification(Integer id_notification, Integer id_user, Integer id_user_from, Integer id_user_who, String job, String city, Integer type, long date, Integer isnew, String comments){
        ContentValues values = new ContentValues();
        values.put("id_notification", id_notification);
        values.put("id_user", id_user);
        values.put("id_user_from", id_user_from);
        values.put("id_user_who", id_user_who);
        values.put("i_type", type);
        values.put("d_date", date);
        values.put("d_new", isnew);

        // A null job, city or comments is left out of the values, so that column takes the table's
        // default instead of an explicit value.
        if(job != null){
            values.put("t_job", job);
        }
        if(city != null){
            values.put("t_city", city);
        }

        if(comments != null){
            values.put("t_comments", comments);
        }

        // insert returns the new row id, or -1 when SQLite rejects the row, for example on a
        // constraint; the comparison turns this into false instead of an exception.
        return (database.insert("Notifications",null,values) > 0);
    }

    /**
     * Test si une notification pour un id_notification existe déjà
     * @param id_notification
     * @return
     */
    public boolean checkNotificationByType(Integer id_notification, Integer type){
        // Only the row count is used, so a single column is fetched. A row with the same
        // id_notification but another i_type does not count. Both arguments must be non-null
        // because toString is called on them.
        String[] columns = new String[] {"id_notification"};
        String[] args = {id_notification.toString(),type.toString()};

        Cursor cursor = database.query("Notifications", columns, "id_notification = ? AND i_type = ?", args, null, null, null);
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Test si un utilisateur a de nouvelles notifications
     * @param id_user
     * @return
     */
    public boolean checkNewNotifications(Integer id_user){
        String[] columns = new String[] {"id_notification"};
        String[] args = {id_user.toString()};

        // True when at least one row of the user still has d_new = 1, whatever its type.
        // getNewNotificationsCount gives the number instead.
        Cursor cursor = database.query("Notifications", columns, "id_user = ? AND d_new = 1", args, null, null, null);
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Lit une notification avec son id
     * @param id_notification
     * @return
     */
    public Notifications getNotification(Integer id_notification){
        // The column indices read below follow this array's order, so adding or moving a name
        // means shifting every getInt and getString index to match.
        String[] columns = new String[] {"id_user", "id_notification", "id_user_from", "id_user_who", "i_type", "d_date", "d_new", "t_city", "t_job", "t_comments"};
        String[] args = {id_notification.toString()};

        // Only id_notification is matched, not i_type. If several rows share the id, the first row
        // the cursor returns is used.
        Cursor cursor = database.query("Notifications", columns, "id_notification = ?", args , null, null, null);
        cursor.moveToFirst();

        // A matching row must exist: values are read straight after moveToFirst without checking
        // its result. checkNotificationByType can confirm the row first.
        Notifications notif = new Notifications();
        notif.setId_user(cursor.getInt(0));
        notif.setId_notification(cursor.getInt(1));
        notif.setId_user_from(cursor.getInt(2));
        notif.setId_user_who(cursor.getInt(3));
        notif.setI_type(cursor.getInt(4));
        notif.setD_date(cursor.getLong(5));
        notif.setB_new(cursor.getInt(6));
        notif.setT_city(cursor.getString(7));
        notif.setT_job(cursor.getString(8));
        notif.setT_comments(cursor.getString(9));


        cursor.close();
        return notif;
    }

    /**
     * Takes the user id as a String, unlike the other methods. count(*) always yields exactly one
     * row, so getInt(0) is valid and returns 0 when the user has nothing new.
     */
    public int getNewNotificationsCount(String id_user){
        String[] args = {id_user};
        Cursor cursor = database.rawQuery("SELECT count(*) FROM Notifications WHERE id_user = ? AND d_new = 1", args);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Lit toutes les notifications d'un utilisateur pour un type
     * @param id_user
     * @return
     */
    public List<Notifications> getNotifications(Integer id_user, Integer type){
        // On an empty result isAfterLast is already true after moveToFirst, so the loop is skipped
        // and an empty list is returned, never null.
        ArrayList<Notifications> list = new ArrayList<>();

        String[] columns = new String[] {"id_user", "id_notification", "id_user_from", "id_user_who", "i_type", "d_date", "d_new", "t_city", "t_job", "t_comments"};
        String[] args = {id_user.toString(), type.toString()};
        // d_date DESC puts the largest value first: dates 300, 100 and 200 come back as 300, 200,
        // 100.
        Cursor cursor = database.query("Notifications", columns, "id_user = ? AND i_type= ?", args , null, null, "d_date DESC");
        cursor.moveToFirst();


        while(!cursor.isAfterLast()){
            Notifications notif = new Notifications();
            notif.setId_user(cursor.getInt(0));
            notif.setId_notification(cursor.getInt(1));
            notif.setId_user_from(cursor.getInt(2));
            notif.setId_user_who(cursor.getInt(3));
            notif.setI_type(cursor.getInt(4));
            notif.setD_date(cursor.getLong(5));
            notif.setB_new(cursor.getInt(6));
            notif.setT_city(cursor.getString(7));
            notif.setT_job(cursor.getString(8));
            notif.setT_comments(cursor.getString(9));

            list.add(notif);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Lit tous les notifications d'un utilisateur
     * @param id_user
     * @return
     */
    public List<Notifications> getNotifications(Integer id_user){
        // Same mapping and order as the typed overload, but returns the user's rows of every type,
        // new and old together.
        ArrayList<Notifications> list = new ArrayList<>();

        String[] columns = new String[] {"id_user", "id_notification", "id_user_from", "id_user_who", "i_type", "d_date", "d_new", "t_city", "t_job", "t_comments"};
        String[] args = {id_user.toString()};
        Cursor cursor = database.query("Notifications", columns, "id_user = ? ", args , null, null, "d_date DESC");
        cursor.moveToFirst();


        while(!cursor.isAfterLast()){
            Notifications notif = new Notifications();
            notif.setId_user(cursor.getInt(0));
            notif.setId_notification(cursor.getInt(1));
            notif.setId_user_from(cursor.getInt(2));
            notif.setId_user_who(cursor.getInt(3));
            notif.setI_type(cursor.getInt(4));
            notif.setD_date(cursor.getLong(5));
            notif.setB_new(cursor.getInt(6));
            notif.setT_city(cursor.getString(7));
            notif.setT_job(cursor.getString(8));
            notif.setT_comments(cursor.getString(9));
            list.add(notif);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Lit les nouvelles notifications d'un utilisateur
     * @param id_user
     * @return
     */
    public List<Notifications> getNewNotifications(Integer id_user){
        // Reading does not mark rows as old. The same list returns until setNotificationsToOld or
        // updateNotificationNew changes d_new.
        ArrayList<Notifications> list = new ArrayList<>();

        String[] columns = new String[] {"id_user", "id_notification", "id_user_from", "id_user_who", "i_type", "d_date", "d_new", "t_city", "t_job", "t_comments"};
        String[] args = {id_user.toString()};
        Cursor cursor = database.query("Notifications", columns, "id_user = ? AND d_new= 1", args , null, null, "d_date DESC");
        cursor.moveToFirst();


        while(!cursor.isAfterLast()){
            Notifications notif = new Notifications();
            notif.setId_user(cursor.getInt(0));
            notif.setId_notification(cursor.getInt(1));
            notif.setId_user_from(cursor.getInt(2));
            notif.setId_user_who(cursor.getInt(3));
            notif.setI_type(cursor.getInt(4));
            notif.setD_date(cursor.getLong(5));
            notif.setB_new(cursor.getInt(6));
            notif.setT_city(cursor.getString(7));
            notif.setT_job(cursor.getString(8));
            notif.setT_comments(cursor.getString(9));
            list.add(notif);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Lit les anciennes notifications d'un utilisateur
     * @param id_user
     * @return
     */
    public List<Notifications> getOldNotifications(Integer id_user){
        // A row whose d_new is neither 1 nor 0, or is NULL, appears in neither this list nor
        // getNewNotifications.
        ArrayList<Notifications> list = new ArrayList<>();

        String[] columns = new String[] {"id_user", "id_notification", "id_user_from", "id_user_who", "i_type", "d_date", "d_new", "t_city", "t_job", "t_comments"};
        String[] args = {id_user.toString()};
        Cursor cursor = database.query("Notifications", columns, "id_user = ? AND d_new= 0", args , null, null, "d_date DESC");
        cursor.moveToFirst();


        while(!cursor.isAfterLast()){
            Notifications notif = new Notifications();
            notif.setId_user(cursor.getInt(0));
            notif.setId_notification(cursor.getInt(1));
            notif.setId_user_from(cursor.getInt(2));
            notif.setId_user_who(cursor.getInt(3));
            notif.setI_type(cursor.getInt(4));
            notif.setD_date(cursor.getLong(5));
            notif.setB_new(cursor.getInt(6));
            notif.setT_city(cursor.getString(7));
            notif.setT_job(cursor.getString(8));
            notif.setT_comments(cursor.getString(9));
            list.add(notif);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * met les notifications d'un utilisateur à "ancienne"
     * @param id_user
     * @return
     */
    public boolean setNotificationsToOld(Integer id_user, Integer type){

        // Only rows still at d_new = 1 match, so the result tells whether anything changed. With
        // two new type-1 rows, the first call updates 2 and returns true; a second call updates 0
        // and returns false.
        ContentValues values = new ContentValues();
        values.put("d_new", 0);

        String[] args = {id_user.toString(), type.toString()};
        return (database.update("Notifications",values,"id_user = ? AND i_type = ? AND d_new = 1", args) > 0);
    }

    /**
     * met la notification d'un utilisateur à "ancienne"
     * @param id_notification
     * @return
     */
    public boolean setNotificationToOld(Integer id_notification, Integer type){
        // There is no d_new filter, so this returns true whenever the id and type pair exists,
        // even if the row was already old.
        ContentValues values = new ContentValues();
        values.put("d_new", 0);

        String[] args = {id_notification.toString(), type.toString()};
        return (database.update("Notifications",values,"id_notification = ? AND i_type = ?", args) > 0);
    }

    /**
     * met à jour l'état "nouvelle" d'une notification
     * @param id_notification
     * @return
     */
    public boolean updateNotificationNew(Integer id_notification, Integer type, Integer i_new){
        // i_new is written as given: 1 marks the row new again, and 0 acts like
        // setNotificationToOld.
        ContentValues values = new ContentValues();
        values.put("d_new", i_new);

        String[] args = {id_notification.toString(), type.toString()};
        return (database.update("Notifications",values,"id_notification = ? AND i_type = ?", args) > 0);
    }

    /**
     * met à jour l'état "nouvelle" des notifications de type 1 et 2
     * @return
     */
    public boolean updateNotificationsNew(Integer i_new){
        ContentValues values = new ContentValues();
        values.put("d_new", i_new);

        // There is no id_user condition, so type 1 and 2 rows of every user in the table change.
        // whereArgs is null because the condition has no placeholders.
        return (database.update("Notifications",values,"i_type = 1 OR i_type = 2", null) > 0);
    }

    /**
     * Supprime toutes les notifications d'un utilisateur
     * @param id_user
     */
    public void deleteNotifications(Integer id_user){
        String[] args = {id_user.toString()};
        // Removes the user's rows of every type, new or old. The deleted-row count from delete is
        // discarded.
        database.delete("Notifications", "id_user = ?", args);
    }

    /**
     * Supprime une notification d'un type donné
     * @param id_notification
     */
    public void deleteNotification(Integer id_notification, Integer type){
        String[] args = {id_notification.toString(),type.toString()};
        // Matches the id and type pair, so rows with the same id_notification and another type
        // stay.
        database.delete("Notifications", "id_notification = ? AND i_type = ?", args);
    }

}
