/*
 * Keeps the downloaded server lists in one SQLite table so that any screen can read them back.
 * init empties the table. loadServers inserts each server element of a parsed XML list under the
 * protocol the caller gives. getServersByProtocol reads one protocol's servers that are not marked
 * failed. markServerFailed flags rows by IP so that later reads leave them out. Callers run init
 * before loading both lists; otherwise rows from earlier loads stay and repeat.
 */
package com.dorlenia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorlenia.Tools.Model.Server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The server store: the downloaded lists, kept in SQLite so that every screen's loader sees them.
 */
public class ServerConfigLoader extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "servers.db";
    private static final String TABLE = "servers";

    public ServerConfigLoader(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // failed defaults to 0 on insert, so new rows are listed until markServerFailed sets 1.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT, name TEXT, location TEXT, ipAddress TEXT,"
                + " protocol INTEGER, configFileName TEXT, failed INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Empties the store before new lists come.
     */
    public void init() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Adds each server of one downloaded list.
     */
    public void loadServers(Document doc, Integer protocol, Context context) {
        SQLiteDatabase db = getWritableDatabase();
        NodeList nodes = doc.getElementsByTagName("server");
        // Each server element needs all five child tags. For a missing tag, item(0) is null and
        // the call on it throws before that row is inserted.
        for (int index = 0; index < nodes.getLength(); index++) {
            Element element = (Element) nodes.item(index);
            ContentValues values = new ContentValues();
            for (String column : new String[]{"id", "name", "location", "ipAddress", "configFileName"}) {
                values.put(column, element.getElementsByTagName(column).item(0).getTextContent().trim());
            }
            // The protocol comes from the caller, not from the XML. The tests pass 1 for the TCP
            // list and 0 for the UDP list.
            values.put("protocol", protocol);
            db.insert(TABLE, null, values);
        }
    }

    /**
     * The servers of one protocol ("1" TCP, "0" UDP), leaving out those marked failed.
     */
    public List<Server> getServersByProtocol(String protocol) {
        List<Server> servers = new ArrayList<>();
        // The protocol column is INTEGER. SQLite's column affinity makes the bound text "1"
        // compare equal to the stored number 1.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name, location, ipAddress, protocol, configFileName FROM "
                + TABLE + " WHERE protocol = ? AND failed = 0", new String[]{protocol});
        while (cursor.moveToNext()) {
            servers.add(new Server(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4), cursor.getString(5)));
        }
        cursor.close();
        return servers;
    }

    public void markServerFailed(String ipAddress) {
        ContentValues values = new ContentValues();
        values.put("failed", 1);
        // Flags every row with that IP, whichever protocol it was loaded under.
        getWritableDatabase().update(TABLE, values, "ipAddress = ?", new String[]{ipAddress});
    }
}
