/*
 * Keeps four tables of pending operations per user, for cards, agenda, notifications and slid
 * entries. Each follows the same cycle. An add method inserts a row, and an exist method tests for
 * a matching row. A pop method reads all of one user's rows into entity objects, and a flush
 * method deletes rows. Pop only reads, so a row stays queued until a flush removes it. Card adds
 * are skipped when the user and operation pair is already queued; the other adds replace matching
 * rows only when verif is true.
 */
package com.peltetro.slid_android_app.database.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.peltetro.slid_android_app.database.entities.QueueAgenda;
import com.peltetro.slid_android_app.database.entities.QueueCard;
import com.peltetro.slid_android_app.database.entities.QueueNotifications;
import com.peltetro.slid_android_app.database.entities.QueueSlid;

import java.util.ArrayList;
import java.util.List;

public class QueueDataSource extends ParentDataSource{

    private static String TAG = "QueueDataSource";

    public QueueDataSource(Context context) {
        super(context);

    }

    /**
     * Ajoute une opération à la queue
     * @param id_user
     * @param operation
     * @param params
     */
    public boolean addCardOperation(Integer id_user, Integer operation, String params){
        // Card operations are unique per user and operation. When the pair is already queued,
        // nothing is inserted and true is returned, so the old params are kept and the new ones
        // are dropped. Example: adding (5, 2, "a") and then (5, 2, "b") leaves one row holding
        // "a".
        if(!existCardOperation(id_user,operation)){
            ContentValues values = new ContentValues();

            values.put("id_user", id_user);
            values.put("operation", operation);
            values.put("params", params);
            return (database.insert("QueueCard",null,values) > 0);
        } else {
            return true;
        }
    }

    /**
     * Teste si l'opération existe
     * @param id_user
     * @param operation
     * @return
     */
    public boolean existCardOperation(Integer id_user, Integer operation){
        // params is not compared, and the selected columns are never read; only the row count
        // decides.
        String[] columns = new String[] {"id_user", "operation", "params"};
        String[] args = {id_user.toString(), operation.toString()};
        Cursor cursor = database.query("QueueCard", columns, "id_user = ? AND operation = ?", args, null, null, null);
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
     * Renvoie les opérations de cartes à traiter
     * @param id_user
     * @return
     */
    public List<QueueCard> popCardOperations(Integer id_user){
        // Reads without deleting, so two calls return the same rows until flushCardOperation
        // removes them. There is no ORDER BY, so the list follows whatever order SQLite returns.
        // An empty queue gives an empty list.
        ArrayList<QueueCard> operations = new ArrayList<>();

        String[] columns = new String[] {"id_user", "operation", "params"};
        String[] args = {id_user.toString()};
        Cursor cursor = database.query("QueueCard", columns, "id_user = ? ", args, null, null, null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast()){
            QueueCard op = new QueueCard();
            op.setId_user(cursor.getInt(0));
            op.setOperation(cursor.getInt(1));
            op.setParams(cursor.getString(2));
            operations.add(op);

            cursor.moveToNext();
        }


        cursor.close();
        return operations;
    }

    /**
     * Supprime une opération
     * @param id_user
     * @param operation
     */
    public void flushCardOperation(Integer id_user,Integer operation){
        // Matches the same pair that addCardOperation deduplicates on.
        String[] args = {id_user.toString(), operation.toString()};
        database.delete("QueueCard", "id_user = ? AND operation = ?", args);
    }

    /**
     * Ajoute une opération à la queue
     * @param id_user
     * @param operation
     * @param id_user_him
     * @param params
     */
    public boolean addAgendaOperation(Integer id_user, Integer operation, Integer id_user_him, String params,boolean verif){
        // With verif true, every queued row with the same user, operation and other user is
        // deleted first, so the new params replace the old ones and one row remains. With verif
        // false, the new row is added beside existing ones.
        if(verif){
            if(existAgendaOperation(id_user,operation,id_user_him)){
                flushAgendaOperation(id_user,operation,id_user_him);
            }
        }

        ContentValues values = new ContentValues();

        values.put("id_user", id_user);
        values.put("operation", operation);
        values.put("id_user_him", id_user_him);
        values.put("params", params);
        // code is a random whole number in [0, 99999999). It lets one queued row be deleted later
        // with flushAgendaOperation(id_user, code), even when several rows share the same user,
        // operation and other user. Two rows can get the same code by chance.
        values.put("code", (int) (Math.random()*99999999));
        return (database.insert("QueueAgenda",null,values) > 0);
    }

    /**
     * Teste si l'opération existe
     * @param id_user
     * @param operation
     * @return
     */
    public boolean existAgendaOperation(Integer id_user, Integer operation, Integer id_user_him){
        // Matches the same triple as the three-argument flushAgendaOperation; params and code are
        // not compared.
        String[] columns = new String[] {"id_user", "operation", "id_user_him"};
        String[] args = {id_user.toString(), operation.toString(), id_user_him.toString()};
        Cursor cursor = database.query("QueueAgenda", columns, "id_user = ? AND operation = ? AND id_user_him = ?", args, null, null, null);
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
     * Renvoie les opérations d'agenda à traiter
     * @param id_user
     * @return
     */
    public List<QueueAgenda> popAgendaOperations(Integer id_user){
        // code is read back so each row can be deleted on its own with
        // flushAgendaOperation(id_user, code). Deleting by the triple would also remove other rows
        // added with verif false.
        ArrayList<QueueAgenda> operations = new ArrayList<>();

        String[] columns = new String[] {"id_user", "operation", "id_user_him", "params", "code"};
        String[] args = {id_user.toString()};
        Cursor cursor = database.query("QueueAgenda", columns, "id_user = ? ", args, null, null, null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast()){
            QueueAgenda op = new QueueAgenda();
            op.setId_user(cursor.getInt(0));
            op.setOperation(cursor.getInt(1));
            op.setId_user_him(cursor.getInt(2));
            op.setParams(cursor.getString(3));
            op.setCode(cursor.getInt(4));
            operations.add(op);

            cursor.moveToNext();
        }


        cursor.close();
        return operations;
    }

    /**
     * Supprime une opération
     * @param id_user
     * @param operation
     * @param id_user_him
     */
    public void flushAgendaOperation(Integer id_user, Integer operation, Integer id_user_him){
        // Removes every row of the triple, however many were queued with verif false.
        String[] args = {id_user.toString(), operation.toString(), id_user_him.toString()};
        database.delete("QueueAgenda", "id_user = ? AND operation = ? AND id_user_him = ?", args);
    }

    /**
     * Supprime une opération par son code
     * @param id_user
     * @param code
     */
    public void flushAgendaOperation(Integer id_user, Integer code){
        // Also matches id_user, so another user's row with the same code is untouched. Rows of
        // this user that drew the same code are all removed.
        String[] args = {id_user.toString(), code.toString()};
        database.delete("QueueAgenda", "id_user = ? AND code = ? ", args);
    }

    /**
     * Ajoute une opération à la queue
     * @param id_user
     * @param operation
     * @param id_notification
     * @param params
     */
    public boolean addNotificationOperation(Integer id_user, Integer operation, Integer id_notification, String params, boolean verif){
        // Follows the same replace-when-verif rule as addAgendaOperation, keyed on user, operation
        // and id_notification. This table has no code, so rows added with verif false can only be
        // flushed together.
        if(verif) {
            if (existNotificationOperation(id_user, operation, id_notification)) {
                flushNotificationOperation(id_user, operation, id_notification);
            }
        }

        ContentValues values = new ContentValues();

        values.put("id_user", id_user);
        values.put("operation", operation);
        values.put("id_notification", id_notification);
        values.put("params", params);
        return (database.insert("QueueNotifications",null,values) > 0);
    }

    /**
     * Teste si l'opération existe
     * @param id_user
     * @param operation
     * @return
     */
    public boolean existNotificationOperation(Integer id_user, Integer operation, Integer id_notification){
        // params is not compared; only the row count decides.
        String[] columns = new String[] {"id_user", "operation", "id_notification"};
        String[] args = {id_user.toString(), operation.toString(), id_notification.toString()};
        Cursor cursor = database.query("QueueNotifications", columns, "id_user = ? AND operation = ? AND id_notification = ?", args, null, null, null);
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
     * Renvoie les opérations de notifications à traiter
     * @param id_user
     * @return
     */
    public List<QueueNotifications> popNotificationOperations(Integer id_user){
        ArrayList<QueueNotifications> operations = new ArrayList<>();

        // Read-only like the other pop methods; the four indices read below follow this array's
        // order.
        String[] columns = new String[] {"id_user", "operation", "id_notification", "params"};
        String[] args = {id_user.toString()};
        Cursor cursor = database.query("QueueNotifications", columns, "id_user = ? ", args, null, null, null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast()){
            QueueNotifications op = new QueueNotifications();
            op.setId_user(cursor.getInt(0));
            op.setOperation(cursor.getInt(1));
            op.setId_notification(cursor.getInt(2));
            op.setParams(cursor.getString(3));
            operations.add(op);

            cursor.moveToNext();
        }


        cursor.close();
        return operations;
    }

    /**
     * Supprime une opération
     * @param id_user
     * @param operation
     * @param id_notification
     */
    public void flushNotificationOperation(Integer id_user,Integer operation, Integer id_notification){
        // Deletes every row matching the triple, including duplicates added with verif false.
        String[] args = {id_user.toString(), operation.toString(), id_notification.toString()};
        database.delete("QueueNotifications", "id_user = ? AND operation = ? AND id_notification = ?", args);
    }

    /**
     * Ajoute une opération à la queue
     * @param id_user
     * @param operation
     * @param id_user_him
     * @param params
     */
    public boolean addSlidOperation(Integer id_user, Integer operation, Integer id_user_him, String params, boolean verif){
        // Keyed on user, operation and id_user_him, with the same replace-when-verif rule as the
        // agenda queue. There is no code column, so duplicates added with verif false are only
        // removed together.
        if(verif) {
            if (existSlidOperation(id_user, operation, id_user_him)) {
                flushSlidOperation(id_user, operation, id_user_him);
            }
        }

        ContentValues values = new ContentValues();

        values.put("id_user", id_user);
        values.put("operation", operation);
        values.put("id_user_him", id_user_him);
        values.put("params", params);
        return (database.insert("QueueSlid",null,values) > 0);
    }

    /**
     * Teste si l'opération existe
     * @param id_user
     * @param operation
     * @return
     */
    public boolean existSlidOperation(Integer id_user, Integer operation, Integer id_user_him){
        String[] columns = new String[] {"id_user", "operation", "id_user_him"};
        String[] args = {id_user.toString(), operation.toString(), id_user_him.toString()};
        Cursor cursor = database.query("QueueSlid", columns, "id_user = ? AND operation = ? AND id_user_him = ?", args, null, null, null);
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
     * Renvoie les opérations de slid à traiter
     * @param id_user
     * @return
     */
    public List<QueueSlid> popSlidOperations(Integer id_user){
        ArrayList<QueueSlid> operations = new ArrayList<>();

        // Rows stay in QueueSlid until flushSlidOperation deletes them; the indices follow this
        // array's order.
        String[] columns = new String[] {"id_user", "operation", "id_user_him", "params"};
        String[] args = {id_user.toString()};
        Cursor cursor = database.query("QueueSlid", columns, "id_user = ? ", args, null, null, null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast()){
            QueueSlid op = new QueueSlid();
            op.setId_user(cursor.getInt(0));
            op.setOperation(cursor.getInt(1));
            op.setId_user_him(cursor.getInt(2));
            op.setParams(cursor.getString(3));
            operations.add(op);

            cursor.moveToNext();
        }


        cursor.close();
        return operations;
    }

    /**
     * Supprime une opération
     * @param id_user
     * @param operation
     * @param id_user_him
     */
    public void flushSlidOperation(Integer id_user,Integer operation, Integer id_user_him){
        // Unlike the other flush methods, any exception here is printed and swallowed, including a
        // NullPointerException from a null argument or an SQLite error. The caller carries on
        // without knowing whether the delete happened, and this includes addSlidOperation when
        // verif finds a match.
        try{
        String[] args = {id_user.toString(), operation.toString(), id_user_him.toString()};
        database.delete("QueueSlid", "id_user = ? AND operation = ? AND id_user_him = ?", args);

    } catch (Exception e){
        e.printStackTrace();
    }
    }

}
