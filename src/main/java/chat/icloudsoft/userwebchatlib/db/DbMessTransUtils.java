/*
 * Stores and queries messages in table messtrans of webchat.db, using the application context from
 * ContextHelper. Every operation opens the database through open(), which creates the table if it
 * is missing, runs one statement and closes the database again. AddMT writes one row per message
 * from the RequestBean fields, judgeRepeatData looks for a row with the same sequence and time,
 * and update rewrites one column in every row with a given msgID. All database work goes through
 * static synchronized methods, so these operations never overlap.
 */
package chat.icloudsoft.userwebchatlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import chat.icloudsoft.userwebchatlib.bean.messBean;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.TimeUtil;

/**
 * The messages in SQLite, table messtrans, one row a message; datetime holds milliseconds.
 */
public class DbMessTransUtils {
    public static final String DB_NAME = "webchat.db";

    /**
     * ContextHelper.init must have run first, or getContext() returns null and opening fails.
     */
    private static SQLiteDatabase open() {
        SQLiteDatabase db = ContextHelper.getContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        // CREATE TABLE IF NOT EXISTS lets every open run this safely again; all columns are TEXT,
        // so datetime holds its milliseconds as a decimal string.
        db.execSQL("CREATE TABLE IF NOT EXISTS messtrans (msgID TEXT, sequence TEXT, hostimnumber TEXT, "
                + "custimnumber TEXT, content TEXT, datetime TEXT, imgPath TEXT, positionFlag TEXT, sendStatus TEXT)");
        return db;
    }

    /**
     * The table has no key, so calling this twice for one message stores two rows; judgeRepeatData
     * is the check against that.
     */
    public static synchronized void AddMT(messBean bean) {
        messBean.ImccBean.RequestBean request = bean.getImcc().getRequest();
        ContentValues values = new ContentValues();
        values.put("msgID", request.getmsgID());
        values.put("sequence", request.getSequence());
        values.put("hostimnumber", request.getHostimnumber());
        values.put("custimnumber", request.getCustimnumber());
        values.put("content", request.getMessage().getContent());
        values.put("datetime", request.getMessage().getDatetime());
        values.put("imgPath", request.getimgPath());
        values.put("positionFlag", request.getpositionFlag());
        values.put("sendStatus", request.getsendStatus());
        SQLiteDatabase db = open();
        db.insert("messtrans", null, values);
        db.close();
    }

    /**
     * False when a message with this sequence and time ("yyyy-MM-dd HH:mm:ss") is stored already.
     */
    public static synchronized boolean judgeRepeatData(String dateTime, String sequence) {
        SQLiteDatabase db = open();
        Cursor cursor = db.rawQuery("SELECT 1 FROM messtrans WHERE datetime = ? AND sequence = ?",
                new String[]{TimeUtil.stringToLong(dateTime, "yyyy-MM-dd HH:mm:ss") + "", sequence});
        // moveToFirst is false when no row matched, which makes the message new and the result
        // true.
        boolean isNew = !cursor.moveToFirst();
        cursor.close();
        db.close();
        return isNew;
    }

    public static void UpdateUserFilePath(String msgID, String path) {
        update(msgID, "imgPath", path);
    }

    public static void UpdateUserSendStatus(String msgID, String status) {
        update(msgID, "sendStatus", status);
    }

    private static synchronized void update(String msgID, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        SQLiteDatabase db = open();
        // Every row with this msgID is changed; if none matches, nothing changes and no error is
        // raised.
        db.update("messtrans", values, "msgID = ?", new String[]{msgID});
        db.close();
    }
}
