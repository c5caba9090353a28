/*
 * Keeps a per-login-user list of remote users in one SQLite table and reads back the newest
 * entries. One shared instance, built on first use, opens the database and creates the table if it
 * is missing, so later queries can rely on it. saveRemoteUserToDb inserts or updates a row stamped
 * with the current time, and getRemoteListFromDb returns rows ordered by that stamp, newest first.
 */
package aldaza.remote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ReDbManager
{
    private SQLiteDatabase readableDb, writableDb;
    private static ReDbManager dbManager = null;

    private ReDbManager(Context context)
    {
        ReOpenHelper helper = new ReOpenHelper(context);
        readableDb = helper.getReadableDatabase();
        writableDb = helper.getWritableDatabase();
        // Create the remote list table if it does not exist yet
        String sql = "SELECT COUNT(*) FROM sqlite_master where type='table' and name='bangya_remote_list1'";
        // sqlite_master lists every table in the database, so a count of zero means the table has
        // not been made yet.
        Cursor cursor = readableDb.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            if (count <= 0) {
                String sql1 = "create table [bangya_remote_list1](_id integer primary key autoincrement,loginuserjid varchar(20),remoteid varchar(20),username varchar(20),lastremotetime long,remarks text)";
                readableDb.execSQL(sql1);
            }
        }
        cursor.close();
    }

    /**
     * Only the context passed on the first call opens the database; later calls return the same
     * instance and ignore their argument.
     */
    public static ReDbManager getInstance(Context context)
    {
        if (dbManager == null) {
            dbManager = new ReDbManager(context);
        }
        return dbManager;
    }

    public void saveRemoteUserToDb(String loginUserJid, String remoteId, String userName, String remarks)
    {
        // The pair of login user and remote id acts as the row key: a row for the pair is updated
        // in place, otherwise a new one is added, so saves never duplicate a pair.
        Cursor cursor = readableDb.query("[bangya_remote_list1]",
                null,
                "loginuserjid = ? and remoteid = ?",
                new String[] {loginUserJid, remoteId},
                null,
                null,
                null);
        ContentValues values = new ContentValues();
        values.put("loginuserjid", loginUserJid);
        values.put("remoteid", remoteId);
        values.put("username", userName);
        // Refreshing the time on every save moves the entry to the top of the list returned below.
        values.put("lastremotetime", System.currentTimeMillis());
        values.put("remarks", remarks);
        if (cursor.moveToNext()) {
            writableDb.update("[bangya_remote_list1]",
                    values,
                    "loginuserjid = ? and remoteid = ?",
                    new String[] {loginUserJid, remoteId});
        } else {
            writableDb.insert("[bangya_remote_list1]",
                    null,
                    values);
        }
        cursor.close();
    }

    public ArrayList<RemoteItem> getRemoteListFromDb(String loginUserJid)
    {
        String where = "loginuserjid = ?";
        Cursor cursor = readableDb.query("[bangya_remote_list1]",
                null, where, new String[] {loginUserJid}, null, null, "lastremotetime desc");
        ArrayList<RemoteItem> items = new ArrayList<RemoteItem>();
        // Only the 10 most recent entries are returned
        while (cursor.moveToNext() && items.size() < 10) {
            // Index 0 is the _id column, so the other columns start at index 1 in the order of the
            // create statement.
            String loginUserJid0 = cursor.getString(1);
            String remoteId = cursor.getString(2);
            String userName = cursor.getString(3);
            long lastRemoteTime = cursor.getLong(4);
            String remarks = cursor.getString(5);
            RemoteItem item = new RemoteItem();
            item.setLoginUserJid(loginUserJid0);
            item.setRemoteId(remoteId);
            item.setUserName(userName);
            item.setLastRemoteTime(lastRemoteTime);
            item.setRemarks(remarks);
            items.add(item);
        }
        cursor.close();
        return items;
    }
}
