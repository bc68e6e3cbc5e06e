/*
 * Creates and upgrades one SQLite table whose name reuses DBConst.DB_NAME. It holds an
 * autoincrement _id, a name text column, a file_no integer and a data column. The caller chooses
 * the database file name and version through the constructor. Any version bump makes onUpgrade
 * drop the table and recreate it, so stored rows are discarded rather than migrated.
 */
package jp.co.evbelio.wol.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class ImgDataDBHelper extends SQLiteOpenHelper {

	public ImgDataDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb= new StringBuilder();
		sb.append("create table "+DBConst.DB_NAME+" (");
		sb.append(BaseColumns._ID+"  integer primary key autoincrement not null, ");
		sb.append(DBConst.FILE_NAME+" text not null, ");
		sb.append(DBConst.FILE_NO+" integer not null, ");
		// SQLite gives a column declared as clob text affinity.
		sb.append(DBConst.BASE64_DATA+" clob not null )");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		StringBuilder sb= new StringBuilder();

		//drop table
		sb.append("drop table "+DBConst.DB_NAME+";");
		db.execSQL(sb.toString());

		//create table
		sb.setLength(0);
		sb.append("create table "+DBConst.DB_NAME+" (");
		sb.append(BaseColumns._ID+"  integer primary key autoincrement not null, ");
		sb.append(DBConst.FILE_NAME+" text not null, ");
		sb.append(DBConst.FILE_NO+" integer not null, ");
		sb.append(DBConst.BASE64_DATA+" clob not null )");
		db.execSQL(sb.toString());
	}
}
