/*
 * Stores search results in a local SQLite database with two tables that share the same columns,
 * one for downloaded documents and one for browsed ones. The constructor opens the database
 * through the nested OpenHelper, which creates both tables and drops and recreates them when
 * DATABASE_VERSION rises. It then compiles one reusable insert statement per table. insert,
 * deleteRecord and getDocumentPath all match rows on the pair of repository and pdf_name. For the
 * downloaded table, deleting a row also deletes the PDF file that pdf_path names as a URI.
 * getDocumentStatus uses that path to classify a document as saved, available or unavailable.
 */
package uk.ac.obdarix.core.mobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import uk.ac.obdarix.model.SearchResult;

public class DataHelper {


   /**
    * Writable handle opened once in the constructor and closed only in finalize; every method here
    * uses it.
    */
   private SQLiteDatabase db;
   private Context context;
   /**
    * Compiled once and reused by every insert call, so each call overwrites the previous bindings
    * and binds all eight slots.
    */
   private SQLiteStatement insertDownloaded;
   private SQLiteStatement insertBrowsed;
   
   private static final String DATABASE_NAME = "user_data3.db";
   private static final int DATABASE_VERSION = 30;
   public static final String TABLE_DOWNLOADED = "saved_documents";
   public static final String TABLE_BROWSED = "browsed_documents";
   /**
    * This order fixes the bind indexes 1 to 8 in insert and the cursor indexes 0 to 7 in
    * selectAll, so reordering it shifts both.
    */
   private static final String[] TABLE_FIELDS = {"title","pdf_name","repository","author","date","abstr","publisher","pdf_path"};
   private static final String INSERT_DOWNLOADED = "insert into "
	   + TABLE_DOWNLOADED + " (" + TABLE_FIELDS[0] + "," + TABLE_FIELDS[1] + "," + TABLE_FIELDS[2] + "," + TABLE_FIELDS[3] + "," + TABLE_FIELDS[4] + "," + TABLE_FIELDS[5] + "," + TABLE_FIELDS[6] + "," + TABLE_FIELDS[7] + ") values (?,?,?,?,?,?,?,?)";
   private static final String INSERT_BROWSED = "insert into "
	   + TABLE_BROWSED + " (" + TABLE_FIELDS[0] + "," + TABLE_FIELDS[1] + "," + TABLE_FIELDS[2] + "," + TABLE_FIELDS[3] + "," + TABLE_FIELDS[4] + "," + TABLE_FIELDS[5] + "," + TABLE_FIELDS[6] + "," + TABLE_FIELDS[7] + ") values (?,?,?,?,?,?,?,?)";

   /**
    * getDocumentStatus returns one of these three values.
    */
   public static final int STATUS_SAVED = 1;
   public static final int STATUS_AVAILABLE = 2;
   static final int STATUS_UNAVAILABLE = 3;
   
   public interface DataReadyListener {
	   public void onDataReady(ArrayList<SearchResult> result);
   }
   
   /*
    * Constructor
    */
   public DataHelper(Context context) {
      this.context = context;
      OpenHelper openHelper = new OpenHelper(this.context);
      // getWritableDatabase runs OpenHelper.onCreate or onUpgrade first when needed, so both
      // tables exist before the statements below are compiled against them.
      this.db = openHelper.getWritableDatabase();
      this.insertDownloaded = this.db.compileStatement(INSERT_DOWNLOADED);
      this.insertBrowsed = this.db.compileStatement(INSERT_BROWSED);
   }
   
   /*
    * Add new row, delete existing entries if repository and pdf pdf_name already exist
    */
   public long insert(SearchResult sr, String table) {
	  SQLiteStatement insert;
   	  long len; 
	  //Delete records with the same repository and identifier
	  db.delete(table, "repository=? and pdf_name=?", new String[]{sr.repository,sr.identifier});
  	  // Any table name other than TABLE_BROWSED selects the downloaded statement, although the
  	  // delete above uses the name exactly as given.
  	  if(table.equals(TABLE_BROWSED)){
   		  insert = this.insertBrowsed;
   		  insert.bindString(1, sr.title);
   		  insert.bindString(2, sr.identifier);
   		  insert.bindString(3, sr.repository);
	      insert.bindString(4, sr.author);
	      insert.bindString(5, sr.date);
	      insert.bindString(6, sr.articleAbstract);
	      insert.bindString(7, sr.publisher);
	      // bindString rejects null, so a missing path is stored as SQL NULL; the other seven
	      // fields get no such guard.
	      if(sr.pdfPath != null)
	      insert.bindString(8, sr.pdfPath);
	      else
	      insert.bindNull(8);
	      // executeInsert returns the new row id, or -1 if the insert fails.
	      len = insert.executeInsert();
      }else{
    	  insert = this.insertDownloaded;
    	  insert.bindString(1, sr.title);
   		  insert.bindString(2, sr.identifier);
   		  insert.bindString(3, sr.repository);
	      insert.bindString(4, sr.author);
	      insert.bindString(5, sr.date);
	      insert.bindString(6, sr.articleAbstract);
	      insert.bindString(7, sr.publisher);
	      if(sr.pdfPath != null)
	      insert.bindString(8, sr.pdfPath);
	      else
	      insert.bindNull(8);
	      len = insert.executeInsert();
      }	    
	  return len; 
   }

   /*
    * Delete all data from table specified, delete files if downloaded table
    */
   public void deleteAll(String table) {
	   // Rows are read before the bulk delete so that deleteRecord can still see each pdf_path and
	   // remove the downloaded file.
	   ArrayList<SearchResult> results = selectAll(table);
	   deleteRecords(table, results);
	   db.delete(table, null, null);
   }
   
   public void deleteRecords(String table, ArrayList<SearchResult> results){
	   for(SearchResult sr : results){
		   deleteRecord(table, sr);
	   }
   }
   
   public void deleteRecord(String table, SearchResult result){
	   // This if covers only the try block, so the row delete below runs for both tables.
	   if(table.equals(TABLE_DOWNLOADED))
	   try{
		   // Any failure here, such as a null path or a URI that is not a file URI, is swallowed
		   // so that the row is still deleted.
		   URI fileUri = URI.create(result.pdfPath);
		   File file = new File(fileUri);
		   if(file.exists())
			   file.delete();
	   }catch(Exception e){}
	   // Matches repository and pdf_name, as insert does, so other repositories' rows stay.
	   db.delete(table,"repository=? and pdf_name=?",new String[]{result.repository,result.identifier});
   }
   
   /*
    * Retrieve all data from specified table
    */
   public ArrayList<SearchResult> selectAll(String table) {
      ArrayList<SearchResult> list = new ArrayList<SearchResult>();
      // Rows come back sorted by title in descending order, and the columns follow TABLE_FIELDS
      // order so the cursor indexes below line up.
      Cursor cursor =
         db.query(
            table, 
            new String[] { TABLE_FIELDS[0],TABLE_FIELDS[1],TABLE_FIELDS[2],TABLE_FIELDS[3],
            		TABLE_FIELDS[4],TABLE_FIELDS[5],TABLE_FIELDS[6],TABLE_FIELDS[7]},
            	null, null, null, null, TABLE_FIELDS[0]+" desc");
      // On an empty table moveToFirst returns false and an empty list is returned.
      if (cursor.moveToFirst()) {
         do {
        	 SearchResult r = new SearchResult();
        	 r.title = cursor.getString(0);
        	 r.identifier = cursor.getString(1);
        	 r.repository = cursor.getString(2);
        	 r.author = cursor.getString(3);
        	 r.date = cursor.getString(4);
        	 r.articleAbstract = cursor.getString(5);
        	 r.publisher = cursor.getString(6);
        	 r.pdfPath = cursor.getString(7);
     		list.add(r);
         } while (cursor.moveToNext());
      }      
      if (cursor != null && !cursor.isClosed()) {
         cursor.close();
      }
      return list;
   }

   public String getDocumentPath(SearchResult doc){
	   // If several rows match, the first non-null pdf_path is returned; with no match, or only
	   // NULL paths, the result is null.
	   Cursor cursor = db.query(TABLE_DOWNLOADED, new String[]{TABLE_FIELDS[7]}, "repository=? and pdf_name=?", new String[]{doc.repository,doc.identifier}, null, null, null);
	   String path = null;
	   if(cursor.moveToFirst()){
		   path = cursor.getString(0);
		   while(path == null && cursor.moveToNext()){
			   path = cursor.getString(0);
		   }
	   }
	   if (cursor != null && !cursor.isClosed()) {
		   	cursor.close();
	   }
	   return path;
   }
   
   public int getDocumentStatus(SearchResult doc){
	   String path =  getDocumentPath(doc);
	   // A non-EMPTY pdfPath already carried by the result takes precedence over the stored path.
	   if(doc.pdfPath != null && !doc.pdfPath.equals(SearchResult.EMPTY))
		   path = doc.pdfPath;
	   int status;
	   
	   // Example: with no stored path and no pdfPath, a result with both identifier and repository
	   // set is STATUS_AVAILABLE; if either is null or EMPTY, it is STATUS_UNAVAILABLE.
	   if(path == null){
		   	String id = doc.identifier;
		   	String repo = doc.repository;
			if(id == null || id.equals(SearchResult.EMPTY) || repo == null || repo.equals(SearchResult.EMPTY))
				status = STATUS_UNAVAILABLE;
			else
				status = STATUS_AVAILABLE;
	   }else{
		   status = STATUS_SAVED;
	   }
	   return status;
   }
   
   @Override
   public void finalize(){
	   db.close();
   }
      
   private static class OpenHelper extends SQLiteOpenHelper {

      OpenHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         
    	  // Each table gets an integer primary key id plus one TEXT column per TABLE_FIELDS entry.
    	  String create = "CREATE TABLE "+ TABLE_DOWNLOADED + " (id INTEGER PRIMARY KEY";
    	  for(int i = 0; i < TABLE_FIELDS.length; i++){
    		  create = create + ", "+TABLE_FIELDS[i] +" TEXT";
    	  }
    	  create = create + ");";
    	  db.execSQL(create);

    	  create = "CREATE TABLE "+ TABLE_BROWSED + "(id INTEGER PRIMARY KEY";
    	  for(int i = 0; i < TABLE_FIELDS.length; i++){
    		  create = create + ", "+TABLE_FIELDS[i] +" TEXT";
    	  }
    	  create = create + ");";
    	  db.execSQL(create);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // Any version rise discards all rows in both tables; files that were already downloaded
         // are not touched here.
         Log.w("Upgrade", "Upgrading database, this will drop tables and recreate.");
         db.execSQL("DROP TABLE IF EXISTS "+TABLE_DOWNLOADED);
         db.execSQL("DROP TABLE IF EXISTS "+TABLE_BROWSED);
         onCreate(db);
      }
   }

}
